/*
 * Serves the sys_procedures system table. initColumns defines five text columns. selectRows reads
 * equality values for catalog, schema, name and type from the query, fetches procedures (functions
 * included) from the data context, narrows them through SearchOptions.select, and turns each one
 * whose type matches into a row. The index constants name both the column positions and the slots
 * of each row's data Vector.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class SysProceduresTable extends SystemTable
{
  public static final int CATALOG_NAME = 0;
  public static final int SCHEMA_NAME = 1;
  public static final int PROCEDURE_NAME = 2;
  public static final int DESCRIPTION = 3;
  public static final int PROCEDURE_TYPE = 4;

  public SysProceduresTable()
    throws Exception
  {
    super("sys_procedures");
  }

  @Override
  public void initColumns() throws Exception
  {
    // There are no extra columns, so columns has exactly ownColumnCount slots, filled before
    // super.initColumns().
    ownColumnCount = 5;
    extraColumns = new ExtraColumn[0];
    columns = new ColumnInfo3[ownColumnCount + extraColumns.length];
    columns[0] = createTextColumn(0, "CatalogName", 255);
    columns[1] = createTextColumn(1, "SchemaName", 255);
    columns[2] = createTextColumn(2, "ProcedureName", 255);
    columns[3] = createTextColumn(3, "Description", 512);
    columns[4] = createTextColumn(4, "ProcedureType", 512);
    super.initColumns();
  }

  @Override
  public List<ColumnReference> selectRows(DataContext context, InsertNode node, ItemList fromClause) throws Exception {
    String requestedCatalog = getWhereValue(node, "CatalogName", fromClause);
    String requestedSchema = getWhereValue(node, "SchemaName", fromClause);
    String requestedName = getWhereValue(node, "ProcedureName", fromClause);
    String requestedProcedureType = getWhereValue(node, "ProcedureType", fromClause);

    // Names are matched literally and case-insensitively; sorting follows the SortProcedures
    // capability, which defaults to true when unset.
    SearchOptions options = new SearchOptions();
    options.usePatterns = false;
    options.caseSensitive = false;
    options.includeFunctions = true;
    options.sorted = MysqlProvider.capabilities.getBoolean(ConfigKey.SortProcedures, true);

    ProcedureInfo[] procedureInfo = null;
    try {
      procedureInfo = options.select(context.getProcedures(requestedCatalog, requestedSchema, requestedName), requestedCatalog, requestedSchema, requestedName);
    } catch (Exception ex) {
      throw new SqlException("", OsUtils.getMessage(ex), ex);
    }

    // A null result from select yields an empty list rather than null.
    if (procedureInfo == null) {
      return new ArrayList();
    }

    List result = new ArrayList();
    for (int i = 0; i < procedureInfo.length; i++)
    {
      ProcedureInfo info = procedureInfo[i];
      Vector data = new Vector(columns.length);
      // setSize fills the Vector with nulls up to columns.length; without it, the set calls below
      // would throw ArrayIndexOutOfBoundsException on an empty Vector.
      data.setSize(columns.length);

      // A null type keeps every row; otherwise only rows passing OsUtils.valueEqualsIgnoreCase
      // against info.getType() are
      // kept.
      if ((requestedProcedureType == null) || (OsUtils.valueEqualsIgnoreCase(requestedProcedureType, info.getType())))
      {
        data.set(0, info.getCatalog());
        data.set(1, info.getSchema());
        data.set(2, info.getName());
        data.set(3, info.getComment());
        data.set(4, info.getType());
        fillExtraColumns(data, info);
        result.add(new RowItem(new RowGroup("", new RowData(false, columnIndex, data, null)), true));
      }
    }
    return result;
  }
}
