package ValvoTo;

/**
 * Writes the statements of an UPDATE as SQL text: a statement node as it is, or the UPDATE of a
 * select node with other SET columns and filter.
 */
final class SqlGenerator {

    private SqlNode statement;
    private SelectNode select;
    private NodeList<ColumnNode> columns;
    private AbstractRowProcessor filter;
    private boolean filterSet;

    private SqlGenerator() {
    }

    /** A new generator; each holds the parts of one statement. */
    static SqlGenerator getInstance() {
        return new SqlGenerator();
    }

    void setStatement(SqlNode statement) { this.statement = statement; }

    void setSelect(SelectNode select) { this.select = select; }

    void setColumns(NodeList<ColumnNode> columns) { this.columns = columns; }

    /** The filter of the UPDATE that build writes; null writes it without a WHERE clause. */
    void setFilter(AbstractRowProcessor filter) {
        this.filter = filter;
        this.filterSet = true;
    }

    /** The statement set with setStatement, else the UPDATE of the select node with the columns and filter set. */
    String build() throws Exception {
        if (statement != null) return SqlFormatter.format(statement);
        if (select == null) throw new SqlException("SqlGenerator", "There is no statement to write.");
        SelectNode s = (SelectNode) select.clone();
        if (columns != null) s.setColumns(columns);
        if (filterSet) s.setFilter(filter);
        return buildUpdate(s);
    }

    /** The UPDATE of a select node. */
    String buildUpdate(SelectNode node) throws Exception {
        if (node.getColumns() == null || node.getColumns().isEmpty()) {
            throw new SqlException("SqlGenerator", "The UPDATE statement sets no column.");
        }
        return SqlFormatter.format(node);
    }

    /** The names of the columns, quoted where needed and separated by commas. */
    String formatColumnList(NodeList<ColumnNode> cols) {
        StringBuilder sb = new StringBuilder();
        if (cols != null) {
            for (ColumnNode c : cols) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(SqlFormatter.quoteName(c.getName()));
            }
        }
        return sb.toString();
    }

    /** The qualified, quoted name of a table. */
    String formatTable(PropertyPath table) {
        StringBuilder sb = new StringBuilder();
        if (table.getSchema() != null) sb.append(SqlFormatter.quoteName(table.getSchema())).append('.');
        if (table.getTable() != null) sb.append(SqlFormatter.quoteName(table.getTable())).append('.');
        return sb.append(SqlFormatter.quoteName(table.getName())).toString();
    }
}
