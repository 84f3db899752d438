package ValvoTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lists procedures as five columns, ordered as in the index constants below.
 */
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
  public void a() throws Exception
  {
    // There are no extra columns, so n has exactly o slots, filled before super.a().
    o = 5;
    p = new ExtraColumn[0];
    n = new ColumnInfo3[o + p.length];
    n[0] = b(0, "CatalogName", 255);
    n[1] = b(1, "SchemaName", 255);
    n[2] = b(2, "ProcedureName", 255);
    n[3] = b(3, "Description", 512);
    n[4] = b(4, "ProcedureType", 512);
    super.a();
  }

  @Override
  public List<ColumnReference> a(DataContext context, InsertNode node, ItemList fromClause) throws Exception {
    String requestedCatalog = b(node, "CatalogName", fromClause);
    String requestedSchema = b(node, "SchemaName", fromClause);
    String requestedName = b(node, "ProcedureName", fromClause);
    // The procedure type is filtered here, row by row, and not passed to config.a.
    String requestedProcedureType = b(node, "ProcedureType", fromClause);

    SearchOptions options = new SearchOptions();
    options.a = false;
    options.b = false;
    options.d = true;
    options.c = MysqlProvider.capabilities.getBoolean(ConfigKey.SortProcedures, true);

    ProcedureInfo[] procedureInfo = null;
    try {
      procedureInfo = options.select(context.getProcedures(requestedCatalog, requestedSchema, requestedName), requestedCatalog, requestedSchema, requestedName);
    } catch (Exception ex) {
      // Lookup failures are rethrown as SqlException, keeping the original as the cause.
      throw new SqlException("", OsUtils.getMessage(ex), ex);
    }

    if (procedureInfo == null) {
      return new ArrayList();
    }

    List result = new ArrayList();
    for (int i = 0; i < procedureInfo.length; i++)
    {
      ProcedureInfo info = procedureInfo[i];
      // setSize pads with nulls so that set(i) works for every column.
      Vector data = new Vector(n.length);
      data.setSize(n.length);

      // A null type keeps every row; otherwise only rows passing OsUtils.q against info.e() are
      // kept.
      if ((requestedProcedureType == null) || (OsUtils.valueEqualsIgnoreCase(requestedProcedureType, info.getType())))
      {
        data.set(0, info.getCatalog());
        data.set(1, info.getSchema());
        data.set(2, info.getName());
        data.set(3, info.getComment());
        data.set(4, info.getType());
        a(data, info);
        result.add(new RowItem(new RowGroup("", new RowData(false, q, data, null)), true));
      }
    }
    return result;
  }
}
