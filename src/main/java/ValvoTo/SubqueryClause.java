package ValvoTo;

/**
 * A node that holds a nested query statement, such as a subquery of a select list.
 */
public interface SubqueryClause {

    SelectStatement getStatement();
}
