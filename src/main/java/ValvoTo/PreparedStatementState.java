package ValvoTo;

/** A prepared statement kept by a session: its SQL, its parameter names and the bound values. */
class PreparedStatementState {
    public final int id;
    public final String sql;
    public final String[] parameters;
    public Object[] parameterValues;

    public PreparedStatementState(int id, String sql, String[] parameters) {
        this.id = id;
        this.sql = sql;
        this.parameters = parameters == null ? new String[0] : parameters;
        this.parameterValues = new Object[this.parameters.length];
    }
}
