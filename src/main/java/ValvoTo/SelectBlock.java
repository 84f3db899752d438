package ValvoTo;

/**
 * A SELECT built around another query's select list and filter, that records the key columns
 * added to it, for queries sliced into joined parts.
 */
public class SelectBlock extends SelectQuery {
    private final NodeList<ColumnNode> keyColumns = new NodeList<ColumnNode>();

    /** Copies the query's select list, tables and WHERE; distinct and grouped say what else to keep. */
    public SelectBlock(SelectQuery source, boolean distinct, boolean grouped) {
        super((DialectDef) null);
        setSelectList(source.getSelectList() == null ? new NodeList<ColumnNode>() : new NodeList<ColumnNode>(source.getSelectList()));
        setTable(source.getMainTable());
        setWhere(source.getWhere());
        if (source.getTables() != null) setTables(new NodeList<PropertyPath>(source.getTables()));
        if (distinct) setDistinct(source.isDistinct());
        if (grouped && source.getGroupBy() != null) setGroupBy(new NodeList<Expression>(source.getGroupBy()), false);
    }

    public NodeList<ColumnNode> getKeyColumns() { return keyColumns; }

    /** Makes the table the only source of the block. */
    public void setFrom(TableRef table) {
        setTable(table);
        NodeList<PropertyPath> one = new NodeList<PropertyPath>();
        one.add(table);
        setTables(one);
    }
}
