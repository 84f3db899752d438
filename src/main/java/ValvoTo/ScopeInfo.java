package ValvoTo;

/**
 * The statement that names are resolved in, and the scope of the statement around it (null at the
 * top), so a correlated subquery can see the outer query's tables.
 */
public class ScopeInfo {

    private final SqlNode statement;
    private final ScopeInfo outer;

    public ScopeInfo(SqlNode statement, ScopeInfo outer) {
        this.statement = statement;
        this.outer = outer;
    }

    public SqlNode getStatement() {
        return statement;
    }

    public ScopeInfo getOuter() {
        return outer;
    }

    /** The table source with the alias or name, searched from this scope outwards; null when none has it. */
    public PropertyPath findTable(String aliasOrName) {
        for (ScopeInfo s = this; s != null; s = s.outer) {
            PropertyPath p = s.statement == null ? null : s.statement.findByName(aliasOrName);
            if (p != null) return p;
        }
        return null;
    }
}
