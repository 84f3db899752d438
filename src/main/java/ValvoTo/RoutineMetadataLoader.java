/*
 * Builds a routines metadata table with one row per procedure of each schema in the catalog. load
 * asks each schema's metadata for its procedures and for each procedure's parameters.
 * buildRoutineRow then fills the row from the procedure's name, data type and comment, plus a
 * definition text built from the parameters, and gives fixed values to the other columns. The rows
 * are returned as a ListDataSet over the loader's columns.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

final class RoutineMetadataLoader extends SystemTableLoader {
    /**
     * Reused for every row, so setName and setParameters must be called for a procedure before
     * build.
     */
    private RoutineDefinitionBuilder definitionBuilder = new RoutineDefinitionBuilder();
    public RoutineMetadataLoader(ConnectionInfo connectionInfo, ColumnDefinition[] columnDefinitions)
            throws Exception {
        super(connectionInfo, columnDefinitions);
    }

    @Override
    public DataSet load() throws Exception {
        List list = new ArrayList<>();
        for (SchemaEntry schema : getCatalog().schemas) {
            ProcedureInfo[] procedures = new ProcedureInfo[0];
            // A failure to list procedures is logged at level 0 and leaves the empty array, so
            // that schema adds no rows and loading goes on with the next one.
            try {
                procedures = schema.metadata.getProcedures((String) null, (String) null);
            } catch (Exception e) {
                if (logger != null) logger.logFormatted(0, source, DriverUtils.errorMessage(e));
            }
            for (ProcedureInfo proc : procedures) {
                ProcedureColumnInfo[] parameters = new ProcedureColumnInfo[0];
                // A failed parameter lookup is logged the same way, and the procedure still gets a
                // row, built with no parameters.
                try {
                    parameters = schema.metadata.getProcedureColumns(null, null, proc.getName());
                } catch (Exception e) {
                    if (logger != null) logger.logFormatted(0, source, DriverUtils.errorMessage(e));
                }
                list.add(buildRoutineRow(schema, proc, parameters));
            }
        }

        return new ListDataSet(columns, list, context);
    }

    private ColumnReference buildRoutineRow(SchemaEntry schema, ProcedureInfo proc, ProcedureColumnInfo cols[]) throws DataException {

        ColumnReference result = ColumnReferenceFactory.createDefault();
        // SPECIFIC_NAME and ROUTINE_NAME both take the procedure name, and every routine is
        // reported as a PROCEDURE.
        result.set("SPECIFIC_NAME", proc.getName());
        result.set("ROUTINE_CATALOG", "def");
        result.set("ROUTINE_SCHEMA", schema.name);
        result.set("ROUTINE_NAME", proc.getName());
        result.set("ROUTINE_TYPE", "PROCEDURE");
        result.set("DATA_TYPE", proc.getDataType());
        result.set("ROUTINE_BODY", "SQL");
        definitionBuilder.setName(proc.getName());
        definitionBuilder.setParameters(cols);
        result.set("ROUTINE_DEFINITION", definitionBuilder.build());
        result.set("PARAMETER_STYLE", "SQL");
        result.set("IS_DETERMINISTIC", "YES");
        result.set("SQL_DATA_ACCESS", "CONTAINS SQL");
        result.set("SECURITY_TYPE", "INVOKER");
        result.set("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        result.set("ROUTINE_COMMENT", proc.getComment());
        result.set("CHARACTER_SET_CLIENT", "utf8");
        result.set("COLLATION_CONNECTION", "utf8_general_ci");
        result.set("DATABASE_COLLATION", "utf8_general_ci");
        return result;
    }
}
