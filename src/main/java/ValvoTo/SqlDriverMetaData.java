package ValvoTo;

import java.util.ArrayList;

/**
 * A destination reached through another driver of this family (whose statements are written as
 * the SQL model renders them): statement text from the model, and the tables that mark deleted rows.
 */
public abstract class SqlDriverMetaData extends ReplicatedAccess {

    protected SqlDriverMetaData(ConnectionProperties4 properties) {
        super(properties);
    }

    /** The destination's text of a statement. */
    public String toSql(SqlNode node) throws Exception {
        SqlBuilder builder = SqlBuilder.create(getDialectDef());
        builder.setFormatter(identifierFormatter != null ? identifierFormatter : buildParamContext());
        return builder.build(node);
    }

    /** A suffix that tells the tables of one source table apart: a hash of its qualified name. */
    protected String buildTableSuffix(String catalog, String schema, String name) {
        return Integer.toHexString((catalog + "." + schema + "." + name).hashCode());
    }

    protected void dropTable(PropertyPath table, boolean ifExists) throws Exception {
        execute("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + fullName(TableRef.of(table)));
    }

    /** CREATE [TEMPORARY] TABLE table (column type); type null is VARCHAR(255). */
    protected void createTable(PropertyPath table, String column, String type, boolean temporary) throws Exception {
        execute("CREATE " + (temporary ? "TEMPORARY " : "") + "TABLE " + fullName(TableRef.of(table)) + " ("
                + quoteIdentifier(column) + " " + (type == null ? "VARCHAR(255)" : type) + ")");
    }

    /**
     * The table next to table that collects the keys of deleted rows: the key columns of the table
     * (none of its rows), and the column marked when a row is found.
     */
    public PropertyPath createDeleteTable(PropertyPath table, String markColumn, ArrayList<String> indexColumns) throws Exception {
        PropertyPath temp = new PropertyPath(table.getSchema(), table.getTable(),
                "t_temp_delete_" + buildTableSuffix(table.getSchema(), table.getTable(), table.getName()));
        dropTable(temp, true);
        StringBuilder cols = new StringBuilder();
        for (String c : indexColumns) cols.append(cols.length() > 0 ? ", " : "").append(quoteIdentifier(c));
        cols.append(cols.length() > 0 ? ", " : "").append(convertValue(Boolean.FALSE, java.sql.Types.BOOLEAN, 0)).append(" AS ").append(quoteIdentifier(markColumn));
        execute("CREATE TABLE " + fullName(TableRef.of(temp)) + " AS SELECT " + cols + " FROM " + fullName(TableRef.of(table)) + " WHERE 1 = 0");
        return temp;
    }

    /** UPDATE table SET markColumn = true for the rows whose columns match a row of referencedTable. */
    public String buildMarkUpdateSql(PropertyPath table, String markColumn, String referencedTable, ArrayList<String> columns) throws Exception {
        String target = fullName(TableRef.of(table));
        StringBuilder on = new StringBuilder();
        for (String c : columns) {
            String q = quoteIdentifier(c);
            on.append(on.length() > 0 ? " AND " : "").append(target).append('.').append(q).append(" = S.").append(q);
        }
        return "UPDATE " + target + " SET " + quoteIdentifier(markColumn) + " = " + convertValue(Boolean.TRUE, java.sql.Types.BOOLEAN, 0)
                + " WHERE EXISTS (SELECT 1 FROM " + referencedTable + " S WHERE " + on + ")";
    }
}
