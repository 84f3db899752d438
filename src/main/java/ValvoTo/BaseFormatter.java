package ValvoTo;

/**
 * The formatters of one value that also stand as functions (SHA2HASH, SNOWFLAKE): a FormatterBase.
 */
public abstract class BaseFormatter extends FormatterBase {
}
