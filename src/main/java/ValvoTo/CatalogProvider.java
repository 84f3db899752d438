package ValvoTo;

/** The source of the table and column metadata that a plan rewriter resolves names against. */
public interface CatalogProvider extends Context {
}
