package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/** State of one client session: its statements, its transaction flag and named attributes. */
class SessionContext {
    private final StatementCache statements = new StatementCache();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private boolean inTransaction;

    public StatementCache getStatements() {
        return statements;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void setInTransaction(boolean value) {
        inTransaction = value;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    private ConnectionWrapper store;

    /** The store that keeps the session's in-memory tables. */
    public ConnectionWrapper getStore() {
        return store;
    }

    public void setStore(ConnectionWrapper store) {
        this.store = store;
    }
}
