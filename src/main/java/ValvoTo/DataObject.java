package ValvoTo;

/**
 * Common base of small value objects such as PrefixedNameValue.
 */
public abstract class DataObject {
}
