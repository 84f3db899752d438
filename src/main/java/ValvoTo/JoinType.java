package ValvoTo;

/**
 * Kind of a join between two table sources.
 */
public enum JoinType {
    INNER("INNER JOIN"), LEFT("LEFT OUTER JOIN"), RIGHT("RIGHT OUTER JOIN"), FULL("FULL OUTER JOIN"), CROSS("CROSS JOIN"),
    NATURAL("NATURAL JOIN"), LEFT_SEMI("LEFT SEMI JOIN"), LEFT_ANTI("LEFT ANTI JOIN");

    private final String sql;

    JoinType(String sql) { this.sql = sql; }

    /** The SQL keywords of this join. */
    public String getSql() { return sql; }

    public boolean isOuter() { return this == LEFT || this == RIGHT || this == FULL; }
}
