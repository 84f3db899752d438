/*
 * Declares an abstract ProviderService subtype with no members of its own.
 */
package ValvoTo;

public abstract class DefaultMetadataProvider extends ProviderService {
}
