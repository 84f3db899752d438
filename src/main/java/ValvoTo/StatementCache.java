package ValvoTo;

import java.util.concurrent.ConcurrentHashMap;

/** The prepared statements of a session by id. */
class StatementCache {
    private final ConcurrentHashMap<Integer, PreparedStatementState> statements = new ConcurrentHashMap<Integer, PreparedStatementState>();

    public void add(PreparedStatementState statement) {
        statements.put(statement.id, statement);
    }

    /** The statement, or null when the id is unknown. */
    public PreparedStatementState find(int id) {
        return statements.get(id);
    }

    public PreparedStatementState remove(int id) {
        return statements.remove(id);
    }
}
