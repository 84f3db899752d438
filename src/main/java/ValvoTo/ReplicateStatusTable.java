/*
 * Serves a replication status table with five columns (TableName, LastModTime, LastRunTime, Status
 * and Info) as a virtual table. createFor binds a fresh instance to settings, a data connection
 * and a table. fetchStatusRow reads one row by table name, and getFieldValue returns stored
 * columns from the row plus fields derived from the settings, the row's values or its query.
 */
package ValvoTo;

class ReplicateStatusTable extends VirtualTable {
  /**
   * Positions in a row's values, matching the order of columns.
   */
  private static final int ROW_ID_INDEX = 0;
  private static final int LAST_MOD_TIME_INDEX = 1;
  private static final int LAST_RUN_TIME_INDEX = 2;
  private static final int STATUS_INDEX = 3;
  private static final int INFO_INDEX = 4;

  private static ColumnInfo3[] columns = new ColumnInfo3[] {
    new ColumnInfo3(1, "", "", "", "", "TableName", null, 12, 250, -1, -1, false, false, false, true, true, false, false, null, null, null),
    new ColumnInfo3(2, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
    new ColumnInfo3(3, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
    new ColumnInfo3(4, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
    new ColumnInfo3(5, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null)
  };

  private Config settings;
  private DataContext connection;
  private PropertyPath table;
  private TableInfo context;

  @Override
  public boolean matchesCurrentContext() {
    // True only when the current context object is an instance of this class.
    return ContextHolder.current() instanceof ReplicateStatusTable;
  }

  @Override
  public boolean hasColumns(ColumnInfo3[] columns) {
    return matchesColumns(ReplicateStatusTable.columns, columns);
  }

  @Override
  public VirtualTable createFor(Config settings, DataContext connection, PropertyPath table, TableInfo context) {
    // Returns a new bound instance and leaves the instance it is called on unchanged.
    ReplicateStatusTable info = new ReplicateStatusTable();
    info.settings = settings;
    info.connection = connection;
    info.table = table;
    info.context = context;
    return info;
  }

  @Override
  public void ensureTable() throws Exception {
    ColumnDefFactory.createTable(connection, table, false);
  }

  @Override
  public StatusRow fetchStatusRow(SelectQuery query, String schema, String name) throws Exception {
    // Selects the five columns from the table's bare name, filtering TableName by @p1, which takes
    // the query's WHERE value with type 12, the type the TableName column uses.
    String sql = OsUtils.format("SELECT {0} FROM {1} WHERE TableName = @p1", new String[]{columnList(columns), table.getBareName()});
    ItemList parameters = new ItemList();
    parameters.add(new ParamInfo("@p1", 12, query.getWhere().getValue()));
    Object[] values = queryRow(connection, sql, parameters);
    // No matching row gives null; a found row keeps this table and the query for later
    // getFieldValue calls.
    if (values != null) {
      StatusRow row = new StatusRow(columns, values);
      row.setSource(this);
      row.setQuery(query);
      return row;
    } else {
      return null;
    }
  }

  @Override
  public Object getFieldValue(String name, StatusRow row) throws Exception {
    // _id joins the replicate id from the row values with the source and destination read from the
    // settings.
    if (name.equals("_id")) {
      String publicId = ReplicateUtils.getSource(settings);
      String privateId = ReplicateUtils.getDestination(settings);
      return ReplicateUtils.buildId(ReplicateUtils.replicateId(row.getValues()), publicId, privateId);

    } else if (name.equals("ReplicateId")) {
      return ReplicateUtils.replicateId(row.getValues());

    } else if (name.equals("Source")) {
      return ReplicateUtils.getSource(settings);

    } else if (name.equals("Destination")) {
      return ReplicateUtils.getDestination(settings);

    } else if (name.equals("Query")) {
      return serializeQuery(row.getQuery());

    } else if (name.equals("LastModTime")) {
      return row.values[LAST_MOD_TIME_INDEX];

    } else if (name.equals("LastRunTime")) {
      return row.values[LAST_RUN_TIME_INDEX];

    } else if (name.equals("Status")) {
      return row.values[STATUS_INDEX];


    } else if (name.equals("Info")) {
      return row.values[INFO_INDEX];

    } else if (name.equals("AffectedRows")) {
      return parseAffectedRows((String) row.values[INFO_INDEX]);

    } else if (name.equals("Other")) {
      return null;

    } else {
      // Names outside these branches throw, so any new field needs its own branch.
      throw new Exception("Unknown status table field.");
    }
  }

  /**
   * Returns the number after "Records affected: " in the Info text, parsed by parseIntOr with 0 as
   * the fallback. A null text, or one without the tag, gives 0; "Records affected: 42" gives 42.
   */
  private static int parseAffectedRows(String info) throws Exception {
    int affectedRows = 0;
    if (info != null) {
      String tag = "Records affected: ";
      int tagIndex = info.indexOf(tag);
      if (tagIndex > -1) {
        affectedRows = OsUtils.parseIntOr(info.substring(tagIndex + tag.length()), 0);
      }
    }
    return affectedRows;
  }

  private static String serializeQuery(SelectQuery query) throws Exception {
    // The clone's parameters are cleared, which leaves the row's own query untouched.
    SelectQuery copy = (SelectQuery)query.clone();
    copy.setParameters(new NodeList<ParameterEntry>());
    return ReplicateUtils.quote(ReplicateUtils.toText(copy));
  }
}
