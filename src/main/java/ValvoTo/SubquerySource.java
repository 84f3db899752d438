package ValvoTo;

/**
 * A subquery used as a source of values, as a scalar subquery of a select list is.
 */
public interface SubquerySource extends SubqueryClause {
}
