package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Lists the catalogs, schemas, tables, table columns and procedure parameters of the connection's
 * data context, as DatabaseMetaData gives them, in sys_catalogs, sys_schemas, sys_tables,
 * sys_tablecolumns and sys_spparams. The columns are those that AbstractMetaData, MySqlDataContext,
 * TempTableDialect and ProcedureParameterList read. As in SysProceduresTable, the names that the
 * WHERE clause gives go to the data context; a row is kept when each column that the WHERE clause
 * gives a value for holds that value (OsUtils.q).
 */
class SysMetadataTable extends SystemTable
{
  /** The columns of each table, by table name. */
  static final Map<String, String[]> COLUMNS = new HashMap<String, String[]>();

  static {
    COLUMNS.put("sys_catalogs", new String[] {"CatalogName"});
    COLUMNS.put("sys_schemas", new String[] {"CatalogName", "SchemaName"});
    COLUMNS.put("sys_tables", new String[] {"CatalogName", "SchemaName", "TableName", "TableType", "Description"});
    COLUMNS.put("sys_tablecolumns", new String[] {"CatalogName", "SchemaName", "TableName", "ColumnName", "DataType", "DataTypeName",
        "Length", "NumericPrecision", "NumericScale", "IsNullable", "Description", "Ordinal", "IsAutoIncrement", "IsGeneratedColumn",
        "IsReadOnly", "IsKey", "IsHidden", "InternalType"});
    COLUMNS.put("sys_spparams", new String[] {"CatalogName", "SchemaName", "ProcedureName", "ColumnName", "Direction"});
  }

  private static final List<String> INTEGERS = Arrays.asList("DataType", "Length", "NumericPrecision", "NumericScale", "Ordinal", "Direction");

  public SysMetadataTable(String name)
    throws Exception
  {
    super(name);
  }

  @Override
  public void initColumns() throws Exception
  {
    // Runs from the constructor of SystemTable, so it reads only tableName and the static COLUMNS.
    String[] names = COLUMNS.get(tableName);
    ownColumnCount = names.length;
    extraColumns = new ExtraColumn[0];
    columns = new ColumnInfo3[ownColumnCount];
    for (int i = 0; i < ownColumnCount; i++) {
      // Is... columns are flags, INTEGERS are numbers, the others text.
      columns[i] = createColumn(i, names[i], names[i].startsWith("Is") ? 16 : INTEGERS.contains(names[i]) ? 4 : 12, 255);
    }
    super.initColumns();
  }

  @Override
  public List<ColumnReference> selectRows(DataContext context, InsertNode node, ItemList fromClause) throws Exception {
    String[] requested = new String[columns.length];
    for (int i = 0; i < columns.length; i++) requested[i] = getWhereValue(node, columns[i].getColumnName(), fromClause);
    String catalog = getWhereValue(node, "CatalogName", fromClause);
    String schema = getWhereValue(node, "SchemaName", fromClause);
    String name = getWhereValue(node, tableName.equals("sys_spparams") ? "ProcedureName" : "TableName", fromClause);

    List<Object[]> values = new ArrayList<Object[]>();
    try {
      if (tableName.equals("sys_catalogs")) {
        for (CatalogInfo c : context.getCatalogs()) values.add(new Object[] {c.getName()});
      } else if (tableName.equals("sys_schemas")) {
        for (SchemaInfo s : context.getSchemas(catalog)) values.add(new Object[] {s.getCatalog(), s.getName()});
      } else if (tableName.equals("sys_spparams")) {
        for (ProcedureInfo proc : context.getProcedures(catalog, schema, name)) {
          if (name != null && !OsUtils.valueEqualsIgnoreCase(name, proc.getName())) continue;
          for (ProcedureColumnInfo c : context.getProcedureColumns(proc.getCatalog(), proc.getSchema(), proc.getName())) {
            values.add(new Object[] {proc.getCatalog(), proc.getSchema(), proc.getName(), c.getName(), c.getDirection()});
          }
        }
      } else {
        for (Table t : context.getTables(catalog, schema, name)) {
          if (tableName.equals("sys_tables")) {
            values.add(new Object[] {t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getRemarks()});
          } else if (name == null || OsUtils.valueEqualsIgnoreCase(name, t.getName())) {
            for (ColumnInfo3 c : context.getColumns(t.getCatalog(), t.getSchema(), t.getName())) {
              values.add(new Object[] {t.getCatalog(), t.getSchema(), t.getName(), c.getName(), c.getType(), c.getTypeName(), c.getLength(),
                  c.getPrecision(), c.getScale(), c.isNullable(), c.getDescription(), c.getOrdinal(), c.isAutoIncrement(), c.isComputed(),
                  c.isReadOnly(), c.isKey(), c.isHidden(), c.getTypeName()});
            }
          }
        }
      }
    } catch (Exception ex) {
      // Lookup failures are rethrown as SqlException, keeping the original as the cause.
      throw new SqlException("", OsUtils.getMessage(ex), ex);
    }

    List result = new ArrayList();
    rows:
    for (Object[] row : values) {
      for (int i = 0; i < row.length; i++) {
        if (requested[i] != null && !OsUtils.valueEqualsIgnoreCase(requested[i], row[i])) continue rows;
      }
      result.add(new RowItem(new RowGroup("", new RowData(false, columnIndex, new Vector(Arrays.asList(row)), null)), true));
    }
    return result;
  }
}
