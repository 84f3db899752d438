/*
 * The constructor puts the keyword "REPLICATE" first in names, and setTable keeps at most one
 * further entry there: the destination table's name. The visitor sees the node and then its query.
 * clone rebuilds names through setTable, deep-copies only the query and copies list contents into
 * the copy's own lists.
 */
package ValvoTo;

/**
 * What a REPLICATE statement asks for: the destination table (the node's parent) or all tables,
 * the source tables, a query instead of a table, tables and columns left out or kept, and the
 * statement's parameters and settings.
 */
public class ReplicateCommand extends SqlNode {
    private boolean allTables;
    private SqlNode query;
    private final NodeList<PropertyPath> tables = new NodeList<PropertyPath>();
    private final NodeList<PropertyPath> excludedTables = new NodeList<PropertyPath>();
    private final NodeList<ColumnNode> includedColumns = new NodeList<ColumnNode>();
    /**
     * Never null while set through the setters, which replace null with an empty list; this lets
     * clone call addAll without checks.
     */
    private NodeList<ParameterEntry> parameters = new NodeList<ParameterEntry>();
    private NodeList<ParameterEntry> settings = new NodeList<ParameterEntry>();

    public ReplicateCommand(DialectDef database) {
        super(database);
        names.add("REPLICATE");
    }

    public void setTable(PropertyPath table) {
        this.parent = table;
        while (names.size() > 1) names.remove(names.size() - 1);
        if (table != null) names.add(table.getName());
        // The label follows the table name and becomes null when the table is cleared.
        setLabel(table == null ? null : table.getName());
    }

    /** The destination table's name. */
    public String getName() { return parent == null ? null : parent.getName(); }

    public boolean isAllTables() { return allTables; }

    public void setAllTables(boolean allTables) { this.allTables = allTables; }

    public SqlNode getQuery() { return query; }

    public void setQuery(SqlNode query) { this.query = query; }

    public NodeList<PropertyPath> getTables() { return tables; }

    public NodeList<PropertyPath> getExcludedTables() { return excludedTables; }

    public NodeList<ColumnNode> getIncludedColumns() { return includedColumns; }

    public NodeList<ParameterEntry> getParameters() { return parameters; }

    public void setParameters(NodeList<ParameterEntry> parameters) {
        this.parameters = parameters == null ? new NodeList<ParameterEntry>() : parameters;
    }

    public NodeList<ParameterEntry> getSettings() { return settings; }

    public void setSettings(NodeList<ParameterEntry> settings) {
        this.settings = settings == null ? new NodeList<ParameterEntry>() : settings;
    }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
        // The query is visited after the node, and only when one is present.
        if (query != null) query.accept(visitor);
    }

    @Override
    public Object clone() {
        ReplicateCommand c = new ReplicateCommand(database);
        // Going through setTable rebuilds names and the label in the copy instead of copying them
        // directly.
        c.setTable(parent);
        c.allTables = allTables;
        c.query = query == null ? null : (SqlNode) query.clone();
        // The copy gets new lists, but their elements are the same objects as in the original.
        c.tables.addAll(tables);
        c.excludedTables.addAll(excludedTables);
        c.includedColumns.addAll(includedColumns);
        c.parameters.addAll(parameters);
        c.settings.addAll(settings);
        return c;
    }

    /** REPLICATE table [query]. */
    @Override
    public String toString() {
        // Example: table T and no query give "REPLICATE " plus the formatted T; with neither a
        // table nor a query the text is "REPLICATE ".
        return "REPLICATE " + (parent == null ? "" : SqlFormatter.format(parent)) + (query == null ? "" : " " + SqlFormatter.format(query));
    }
}
