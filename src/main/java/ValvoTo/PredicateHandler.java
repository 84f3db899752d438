package ValvoTo;

/**
 * Receives each comparison a QueryAnalyzer finds in a filter.
 */
public interface PredicateHandler {

    void handle(ExpressionContext context, BinaryPredicate predicate) throws Exception;
}
