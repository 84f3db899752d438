package ValvoTo;

/**
 * Marks a query that changes the rows it reads although it is written as a SELECT (e.g. a locking
 * or data-changing read); a CACHE statement does not copy its rows.
 */
public interface UpdateNode {
}
