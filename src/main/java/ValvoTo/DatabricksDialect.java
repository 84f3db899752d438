/*
 * Adapts the generic SQL driver metadata to a Databricks target. After connecting, it turns on a
 * global Databricks mode flag. When rendering statements, it rewrites the shapes the target
 * handles differently and otherwise falls back to the base renderer. It also builds the helper
 * table and the UPDATE used to mark rows that appear in another table.
 */
package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;

public class DatabricksDialect extends SqlDriverMetaData {

    public static final String
            DRIVER_CLASS_NAME = "cdata.jdbc.databricks.DatabricksDriver",
            CONNECTION_CLASS_NAME = "cdata.jdbc.databricks.DatabricksConnection";

    public DatabricksDialect(ConnectionProperties4 connectionProperties) {

        super(connectionProperties);
    }

    @Override
    protected void connect(boolean drop) throws Exception {
        super.connect(drop);

        // The flag is static, so it affects all code that reads it, and nothing here resets it.
        DialectFlags.databricksMode = true ;
    }

    @Override
    public String toSql(SqlNode node) throws Exception{
        if (node instanceof CreateTableStatement) {
            CreateTableStatement create = (CreateTableStatement) node;
            String type = create.getTableType();
            // Clearing the type mutates the caller's node, so the change persists after this call
            // returns.
            if (OsUtils.equalsIgnoreCase(type,"TEMP")||
                OsUtils.equalsIgnoreCase(type,"TEMPORARY")){
                //drop the TEMP/TEMPORARY table type for databricks
                create.setTableType("");
            }
        }else if (node instanceof RenameStatement) {
            RenameStatement alter = (RenameStatement) node;
            if (alter.getOperation().getType() == StatementType.ADD_COLUMN){
                String sql = alter.toString();
                String upperSql = sql.toUpperCase();
                // Only the first ' ADD ' is rewritten, and the uppercase copy is used just to find
                // it. Example: in ALTER TABLE t ADD c INT, ' ADD ' starts at index 13, so the
                // result is ALTER TABLE t ADD COLUMN (c INT).
                if (upperSql.indexOf(" ADD ")>0){
                    //databricks expects "ADD COLUMN (...)" instead of "ADD ..."
                    int index = upperSql.indexOf(" ADD ");
                    sql = sql.substring(0,index+5) + "COLUMN (" +
                            sql.substring(index+5)+")";
                    return sql;
                }
            }
        }

        // Create statements fall through to here after their type is cleared, as do add-column
        // statements that contain no ' ADD '.
        return super.toSql(node);
    }

    @Override
    public PropertyPath createDeleteTable(PropertyPath table, String whereCulumn, ArrayList<String> indexColumns)
            throws Exception {

        //recreate a temp table next to the source table
        String teampTableName = "t_temp_delete_" + buildTableSuffix(table.getSchema(),
                table.getTable(),table.getName());
        // The helper table keeps the source table's first two path parts. It is dropped first, so
        // any existing table of that name is replaced.
        PropertyPath propertyPath = new PropertyPath(table.getSchema(), table.getTable(),
                teampTableName);

        dropTable(propertyPath,true);

        createTable(propertyPath, whereCulumn ,null ,false);
        return propertyPath;
    }

    /**
     * True only for non-empty text that contains 'databricks' or the driver class name, ignoring
     * case.
     */
    public static boolean splitList(String statement) {
        return !OsUtils.isNullOrEmpty(statement) && (OsUtils.containsIgnoreCase(statement, "databricks") || OsUtils.containsIgnoreCase(statement, DRIVER_CLASS_NAME));
    }

    @Override
    public String buildMarkUpdateSql(PropertyPath table, String whereCulumn,  String referencedTable,
                      ArrayList<String>Culumns)
        throws Exception {

        // Example: table orders, mark column flag, referenced table tmp and columns id, region
        // give UPDATE orders AS D SET flag = <true literal> WHERE EXISTS (SELECT id, region FROM
        // tmp AS S WHERE D.id = S.id AND D.region = S.region).
        StringBuilder shortColumns = new StringBuilder();
        StringBuilder intersectColumns = new StringBuilder();

        // Separators go only between entries, so with a single column there is neither a comma nor
        // an AND.
        for (int i=0; i<Culumns.size(); i++) {
            String column = Culumns.get(i);
            if (i>0){
                shortColumns.append(", ");
                intersectColumns.append(" AND ");
            }
            shortColumns.append(column);
            intersectColumns.append("D.").append(column)
                    .append(" = S.").append(column);
        }
        return "UPDATE "+table.getBareName()+" AS D SET "
            + whereCulumn + " = "
            + convertValue(Boolean.valueOf(true), Types.BOOLEAN, 0)+" WHERE EXISTS (SELECT "
                +shortColumns.toString()+" FROM "
            + referencedTable +" AS S WHERE "
            + intersectColumns+")";
    }
}
