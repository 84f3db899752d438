package ValvoTo;

/**
 * CHECKCACHE cacheTable AGAINST table [source select] [WITH REPAIR] [START date] [END date]: the
 * cache table to compare, the live table (or a select over it), the date window and whether to
 * repair, and which repairs (refresh, delete) to skip.
 */
public class CheckCacheStatement extends SqlNode {
    private PropertyPath table;
    private PropertyPath cacheTable;
    private PropertyPath sourceSelect;
    private Expression fromDate;
    private Expression toDate;
    private boolean repair;
    private boolean skipRefresh;
    private boolean skipDelete;

    public CheckCacheStatement(DialectDef database) {
        super(database);
        names.add("CHECKCACHE");
    }

    /** The live table the cache is compared with. */
    public PropertyPath getTable() { return table; }

    public void setTable(PropertyPath table) { this.table = table; }

    public PropertyPath getCacheTable() { return cacheTable; }

    public void setCacheTable(PropertyPath cacheTable) { this.cacheTable = cacheTable; }

    /** The live source as a table path carrying a select, null when the whole table is read. */
    public PropertyPath getSourceSelect() { return sourceSelect; }

    public void setSourceSelect(PropertyPath sourceSelect) { this.sourceSelect = sourceSelect; }

    public Expression getFromDate() { return fromDate; }

    public Expression getToDate() { return toDate; }

    public void setDateRange(Expression fromDate, Expression toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public boolean isRepair() { return repair; }

    public void setRepair(boolean repair) { this.repair = repair; }

    public boolean skipRefresh() { return skipRefresh; }

    public boolean skipDelete() { return skipDelete; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }

    @Override
    public Object clone() {
        CheckCacheStatement c = new CheckCacheStatement(database);
        c.table = table;
        c.cacheTable = cacheTable;
        c.sourceSelect = sourceSelect;
        c.fromDate = fromDate;
        c.toDate = toDate;
        c.repair = repair;
        c.skipRefresh = skipRefresh;
        c.skipDelete = skipDelete;
        return c;
    }

    @Override
    public String toString() {
        return "CHECKCACHE " + (cacheTable == null ? "" : SqlFormatter.format(cacheTable))
                + " AGAINST " + (table == null ? "" : SqlFormatter.format(table)) + (repair ? " WITH REPAIR" : "");
    }
}
