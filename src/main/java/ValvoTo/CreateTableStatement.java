/*
 * Holds a CREATE TABLE statement: its column definitions as ChangeFilter nodes, its options and an
 * optional AS SELECT query, with the target table kept in the inherited parent field. clone starts
 * a new statement and copyFrom deep-copies the definitions and the query, so the copy shares none
 * of these nodes with the source. setColumns splits the parsed column list into definitions and
 * plain columns.
 */
package ValvoTo;

/**
 * CREATE [TEMPORARY] TABLE [IF NOT EXISTS] name (column definitions [, PRIMARY KEY (...)]) [options].
 */
public class CreateTableStatement extends SelectStatement {

    private NodeList<ChangeFilter> columnDefs = new NodeList<ChangeFilter>();
    private boolean ifNotExists;
    private String tableType;
    private String encoding;
    private String rowFormat;
    private InsertNode select;

    public CreateTableStatement(DialectDef dialect) { super(dialect); }

    public NodeList<ChangeFilter> getColumnDefs() { return columnDefs; }

    public void addColumn(ChangeFilter column) { columnDefs.add(column); }

    public boolean isIfNotExists() { return ifNotExists; }

    public void setIfNotExists(boolean v) { ifNotExists = v; }

    /** TEMPORARY, or null. */
    public String getTableType() { return tableType; }

    public void setTableType(String tableType) { this.tableType = tableType; }

    public String getEncoding() { return encoding; }

    public void setEncoding(String encoding) { this.encoding = encoding; }

    public String getRowFormat() { return rowFormat; }

    public void setRowFormat(String rowFormat) { this.rowFormat = rowFormat; }

    /** The query of CREATE TABLE ... AS SELECT, or null. */
    public InsertNode getSelect() { return select; }

    public void setSelect(InsertNode select) { this.select = select; }

    /**
     * Built from parent, which setTable sets; it reflects whatever table was set last.
     */
    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        // The statement is visited before its AS SELECT query, whose nodes follow.
        visitor.visitNode(this);
        if (select != null) select.accept(visitor);
    }

    @Override
    public Object clone() {
        CreateTableStatement s = new CreateTableStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        CreateTableStatement o = (CreateTableStatement) src;
        // A new list, so the copy neither shares nor appends to the list it held before.
        columnDefs = new NodeList<ChangeFilter>();
        for (ChangeFilter c : o.columnDefs) columnDefs.add((ChangeFilter) c.clone());
        ifNotExists = o.ifNotExists;
        tableType = o.tableType;
        encoding = o.encoding;
        rowFormat = o.rowFormat;
        select = o.select == null ? null : (InsertNode) o.select.clone();
    }

    /** Column definitions (ColumnDef) become the table's columns; other nodes are kept as columns. */
    @Override
    public void setColumns(NodeList<ColumnNode> columns) {
        // Definitions are appended to columnDefs, so a second call adds to those already present.
        NodeList<ColumnNode> rest = new NodeList<ColumnNode>();
        for (Object o : (java.util.List<?>) columns) {
            if (o instanceof ColumnDef) addColumn(ColumnDefFactory.toChangeFilter((ColumnDef) o));
            else if (o instanceof ChangeFilter) addColumn((ChangeFilter) o);
            else rest.add((ColumnNode) o);
        }
        // For example, [ColumnDef a, ChangeFilter b, column x] adds a and b as definitions and
        // passes only [x] to the base class.
        super.setColumns(rest);
    }
}
