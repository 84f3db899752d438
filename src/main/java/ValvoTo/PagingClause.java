package ValvoTo;

/** The standard paging of a query: OFFSET n ROWS FETCH NEXT m ROWS ONLY (Derby, DB2, SQL:2008). */
public class PagingClause {
    private final SqlExpr offset;
    private final boolean offsetPercent;
    private SqlExpr limit;
    private boolean limitPercent, withTies;

    public PagingClause(SqlExpr offset, boolean offsetPercent) {
        this.offset = offset;
        this.offsetPercent = offsetPercent;
    }

    /** The row count; percent counts it as a percentage, withTies keeps rows equal to the last one. */
    public void setLimit(SqlExpr limit, boolean percent, boolean withTies) {
        this.limit = limit;
        this.limitPercent = percent;
        this.withTies = withTies;
    }

    public SqlExpr getOffset() { return offset; }

    public SqlExpr getLimit() { return limit; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (offset != null) sb.append("OFFSET ").append(SqlFormatter.format(offset)).append(offsetPercent ? " PERCENT" : "").append(" ROWS");
        if (limit != null) {
            sb.append(sb.length() > 0 ? " " : "").append("FETCH NEXT ").append(SqlFormatter.format(limit))
              .append(limitPercent ? " PERCENT" : "").append(" ROWS ").append(withTies ? "WITH TIES" : "ONLY");
        }
        return sb.toString();
    }
}
