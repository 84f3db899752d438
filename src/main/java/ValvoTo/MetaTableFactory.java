package ValvoTo;

/**
 * Makes the metadata (sys_) tables by name, ignoring case.
 */
public class MetaTableFactory {

    /** The table with the name; catalog and schema are not part of a metadata table's name. */
    public SystemTable createTable(String catalog, String schema, String table, ChangeFlags flags) throws Exception {
        if (OsUtils.equalsIgnoreCase("sys_procedures", table)) return new SysProceduresTable();
        if (table != null && SysMetadataTable.COLUMNS.containsKey(table.toLowerCase())) return new SysMetadataTable(table.toLowerCase());
        throw ErrorFactory.create("MetaTableFactory", "The metadata table '{0}' does not exist.", new Object[] {table});
    }
}
