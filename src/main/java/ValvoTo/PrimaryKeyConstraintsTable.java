/*
 * Builds the TABLE_CONSTRAINTS pseudo table. It walks each schema in scope and each table in it,
 * reads that table's column metadata, and emits one row when any column is a primary key. A schema
 * pattern narrows the scan to the one schema it finds. A table pattern replaces the table listing
 * with that single name. Metadata failures go to the listener if one is set and count as empty
 * results, so the scan continues.
 */
package ValvoTo;

import java.util.ArrayList;

/**
 * The TABLE_CONSTRAINTS pseudo table, listing the primary key constraints.
 */
final class PrimaryKeyConstraintsTable extends TableMetadataBase {
    public static final String TABLE_NAME = "TABLE_CONSTRAINTS";

    public PrimaryKeyConstraintsTable(SchemaEntries entries, ColumnInfo3[] columns) throws Exception {
        super(entries, columns);
    }

    /**
     * Returns a primary key constraint row for each matching table that has a primary key.
     */
    @Override
    public DataSet queryRows() throws Exception {
        ArrayList rows = new ArrayList();

        // identify schemas which should be scanned
        boolean hasSchema = !DriverUtils.isEmpty(schemaPattern);
        // If the schema pattern matches nothing, this stays empty and the result has no rows.
        SchemaEntries useEntries = new SchemaEntries();
        if (hasSchema) {
            SchemaEntry entry = schemas.findSchema(schemaPattern);
            if (entry != null) {
                useEntries.entries.add(entry);
            }
        } else {
            useEntries = schemas;
        }

        // identify the tables which should be scanned
        boolean hasTable = !DriverUtils.isEmpty(tablePattern);
        ArrayList tables = new ArrayList();
        for (SchemaEntry entry : useEntries.entries) {
            // The list is reused across schemas, so it is cleared for each one.
            tables.clear();

            if (hasTable) {
                // The pattern is used as a literal table name and is not matched against listed
                // tables.
                tables.add(tablePattern);
            } else {
                Table tableMetadata[] = new Table[0];
                try {
                    tableMetadata = entry.metadata.getTables(null, null, null);
                } catch (Exception ex) {
                    if (listener != null) {
                        listener.warn(0, source, DriverUtils.messageOf(ex));
                    }
                }
                for (Table table : tableMetadata) {
                    tables.add(table.getName());
                }
            }

            // add the tables
            for (String table : (ArrayList<String>) tables) {
                // check if the table has any primary keys
                ColumnInfo3[] columns = new ColumnInfo3[0];
                try {
                    // If this lookup fails, the empty array remains, so that table produces no
                    // row.
                    columns = entry.metadata.getColumns(null, null, table);
                } catch (Exception ex) {
                    if (listener != null) {
                        listener.warn(0, source, DriverUtils.messageOf(ex));
                    }
                }
                boolean hasPK = false;
                for (ColumnInfo3 column : columns) {
                    if (column.isPrimaryKey()) {
                        hasPK = true;
                        break;
                    }
                }

                // generate a PK entry
                if (hasPK) {
                    ColumnReference row = DvcFactory.createDefault();
                    row.put("CONSTRAINT_SCHEMA", entry.schemaName);
                    // Every row uses the constraint name PRIMARY, whatever the table is.
                    row.put("CONSTRAINT_NAME", "PRIMARY");
                    row.put("CONSTRAINT_TYPE", "PRIMARY KEY");
                    row.put("TABLE_SCHEMA", entry.schemaName);
                    row.put("TABLE_NAME", table);
                    rows.add(row);
                }
            }
        }
        return new ListCursor(context, rows, options);
    }
}
