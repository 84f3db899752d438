/*
 * Provides table, column and key metadata and cache-table operations over a connection whose
 * server describes itself through sys_* system tables. connect first runs the inherited
 * connection, then fills the shared capabilities object from SYS_SQLINFO and sorts sys_tabletypes
 * rows into the tableTypes and viewTypes arrays, which getTables2 later uses, so connect must run
 * before those calls. Table listings build a parameterised WHERE clause over sys_tables and filter
 * rows by type in readTables. Temp-table creation and merging fetch the source columns through
 * getColumns4 and pass them to TempTableCreator. Upserts are prepared as UPSERT INTO statements
 * with positional parameters, which setParameters then binds.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AbstractMetaData extends ReplicatedAccess {

  /**
   * Each key is compared case-insensitively with the NAME column of SYS_SQLINFO in
   * loadCapabilities, and it selects which SqlCapabilities field that row's VALUE fills.
   */
  private static final String KEY_SUPPORT_TRANSACTION = "support_transaction";
  private static final String KEY_SQL_CAP = "sql_cap";
  private static final String KEY_MERGE_ALWAYS = "merge_always";
  private static final String KEY_SUPPORTS_MULTIPLE_CATALOGS = "supports_multiple_catalogs";
  private static final String KEY_SUPPORTS_MULTIPLE_SCHEMAS = "supports_multiple_schemas";
  private static final String KEY_REPLICATION_SKIP_TABLES = "replication_skip_tables";
  private static final String KEY_REPLICATION_MIN_DATE_QUERY = "replication_min_date_query";
  private static final String KEY_REPLICATION_MIN_FUNCTION = "replication_min_function";
  private static final String KEY_REPLICATION_START_DATE = "replication_start_date";
  private static final String KEY_REPLICATION_MAX_DATE_QUERY = "replication_max_date_query";
  private static final String KEY_REPLICATION_MAX_FUNCTION = "replication_max_function";
  private static final String KEY_IGNORE_INTERVALS_ON_INITIAL_REPLICATE = "ignore_intervals_on_initial_replicate";
  private static final String KEY_CHECKCACHE_USE_PARENTID = "checkcache_use_parentid";
  private static final String KEY_REPLICATION_TIMECHECK_COLUMNS = "replication_timecheck_columns";
  private static final String KEY_KEY_PROPERTIES = "key_properties";
    
  /**
   * These hold type names from sys_tabletypes rows whose TYPE is TABLE or VIEW. They stay null
   * until loadTableTypes finds at least one such row, and close sets them back to null. When an
   * array is null, readTables applies no type filter.
   */
  private String[] tableTypes;
  private String[] viewTypes;
  private SchemaHelper dialect;

  // constructors
  public AbstractMetaData(ConnectionProperties4 info) {
    super(info);
  }

  @Override
  public void close() throws Exception {
    super.close();
    viewTypes = null;
    tableTypes = null;
  }

  @Override
  protected void connect(boolean open) throws Exception {
    super.connect(open);
    
    // getCapabilities supplies the object to fill, and loadCapabilities changes it and returns it.
    // That object is marked configured and loaded even when the SYS_SQLINFO query fails.
    capabilities = loadCapabilities(getCapabilities());
    
    // A failure here is logged rather than thrown, so connect still succeeds and the type arrays
    // keep their earlier values.
    loadTableTypes();
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    ensureOpen();
    // The TABLE_CAT alias matches the column that readCatalogName reads.
    return readCatalogs(executeQuery("SELECT CatalogName as TABLE_CAT FROM sys_catalogs", null));
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    ensureOpen();
    // The query has no WHERE clause, so every sys_schemas row is fetched and the catalog argument
    // goes only to readSchemas.
    return readSchemas(executeQuery("SELECT SchemaName as TABLE_SCHEM, CatalogName as TABLE_CAT FROM sys_schemas", null), catalog);
  }

  @Override
  public ColumnInfo3[] getColumns4(String catalog, String schema, String table) throws Exception {
    ensureOpen();
    log(DriverUtils.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
    return queryColumns(catalog, schema, table);
  }


  @Override
  public Table[] getTables2(String catalog, String schema, String table, String[] types) throws Exception 
  {
    // The types list is formatted only when the Verbosity property equals 5, the same level the
    // log call uses. For example, types {TABLE, VIEW} logs as "{TABLE, VIEW}", while null or empty
    // types log as an empty string.
    if( DriverUtils.equalsIgnoreCase(DriverUtils.valueOf(5), properties.getProperty("Verbosity")) )
    {
      StringBuilder str = new StringBuilder();
      if (types != null && types.length > 0) {
        str.append("{").append(types[0]);
        for (int i = 1; i < types.length; i++)
          str.append(", ").append(types[i]);
        str.append("}");
      }

      log(DriverUtils.format("Invoking getTables({0}, {1}, {2})", 
        new String[]{
          catalog, 
          schema, 
          (str==null) ? null : str.toString()
        } 
      ), 5);
    }
    
    // Each non-null argument adds one equality condition, joined with AND after the first one, and
    // adds one ParamInfo in the same order, so placeholders and parameters line up. For example,
    // with a null catalog, schema "dbo" and table "T", the clause is " WHERE  SchemaName = ? AND
    // TableName = ?" with two parameters. An empty string still filters; only null skips a
    // condition.
    StringBuilder whereSb = new StringBuilder();
    ItemList params = new ItemList();
    if (catalog != null)
    {
      if (whereSb.length() == 0)
      {
        whereSb.append(" WHERE ");   
      }

      whereSb.append(" CatalogName = ?");
      params.add(new ParamInfo("catalog", catalog));
    }
    
    if (schema != null)
    {
      if (whereSb.length() == 0)
      {
        whereSb.append(" WHERE ");   
      }
      else
      {
        whereSb.append(" AND ");
      }

      whereSb.append(" SchemaName = ?");
      params.add(new ParamInfo("schema", schema));
    }
    
    if (table != null) {
      if (whereSb.length() == 0)
      {
        whereSb.append(" WHERE ");   
      }
      else
      {
        whereSb.append(" AND ");   
      }

      whereSb.append(" TableName = ?");
      params.add(new ParamInfo("table", table));
      
    }
    // With no types requested, sys_tables is queried twice: once filtered to the server's table
    // types and once to its view types, and the two results go to mergeTables. If loadTableTypes
    // found no types, both arrays are null and each query keeps every row.
    if( types == null )
    {
      Table[] tables = this.queryTables("SELECT * FROM sys_tables " + whereSb, this.tableTypes, params);
      Table[] views = this.queryTables("SELECT * FROM sys_tables " + whereSb, this.viewTypes, params);

      return mergeTables(tables, views);
    }
    else
    {
      // The caller's types are matched case-insensitively against each row's TableType in
      // readTables.
      return this.queryTables("SELECT * FROM sys_tables " + whereSb, types, params);
    }
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String table) throws Exception 
  {
    ensureOpen();

    log(DriverUtils.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
    return queryPrimaryKeys(catalog, schema, table);
  }
  
  @Override
  public ForeignKeyInfo[] getForeignKeys2(String catalog, String schema, String table, int type) throws Exception 
  {
    ensureOpen();
    log(
      DriverUtils.format(
        "Invoking getForeignKeys({0}, {1}, {2}, {3})", 
        new String[]{catalog, schema, table, type+""}), 5);

    return queryForeignKeys(catalog, schema, table, type);
  }
  
  @Override
  protected String getProviderName() 
  {
    // A non-empty providername property replaces the default name. This name is also the first
    // argument of every ErrorFactory.create call in this class.
    if(properties != null)
    {
      String providerName = properties.getProperty("providername");
      if( !DriverUtils.isEmpty(providerName) ) 
      {
        return providerName;
      }
    }

    return "CDataDriver";
  }

  @Override
  protected String buildUrl(HashMap<String, String> props) throws Exception 
  {
    return null;
  }

  @Override
  protected DriverLoader createConnection(String url, String connectionString, HashMap<String, String> props) throws Exception 
  {
    // Only the url reaches DriverLoader.load; connectionString and props are not passed on.
    return DriverLoader.load(url);
  }

  @Override
  protected QueryInterceptor createDialect() {
    return null;
  }

  @Override
  protected String readCatalogName(ResultCursor reader) throws Exception 
  {
    return reader.getString("TABLE_CAT");
  }
  
  @Override
  protected Object convertValue(Object value, int dataType, int providerType) throws Exception 
  {
    // DateCalculator values are converted using the connection's timeZone, and every other value
    // goes through the inherited conversion.
    if (value instanceof DateCalculator) 
    {
      return convertDate((DateCalculator)value, timeZone);
    }
    else 
    {
      return super.convertValue(value, dataType, providerType);
    }
  }


  @Override
  protected List<ColumnInfo> getColumnsFromResultSet(ResultSet resultSet, SqlNode node) throws Exception 
  {
    // Builds one ColumnInfo per result column, in result order, with a 0-based index.
    ResultSetMetaData meta = resultSet.getMetaData();
    int columnCount = resultSet.getMetaData().getColumnCount();
    
    List<ColumnInfo> result = new ArrayList<ColumnInfo>();


    for (int i = 0; i < columnCount; i++) 
    {
      int columnNo = i + 1;

      String catalogName = null;
      // Any Throwable from getCatalogName leaves the catalog null instead of failing the whole
      // read.
      try
      {
        catalogName = meta.getCatalogName(columnNo);
      } 
      catch (Throwable te) 
      {
      }
      String schemaName = meta.getSchemaName(columnNo);
      String tableName = null;
      String tableAlias = null;

      // The table name and alias come from the parsed statement only when its column list has
      // exactly as many entries as the result set, so that index i means the same column in both.
      // Otherwise, or when findTable returns null, the driver's table name is used, with null
      // turned into an empty string and the alias set equal to that name.
      if (node != null && node.getColumns() != null && node.getColumns().size() == columnCount) 
      {
        TableRef tbl = findTable(node, i);
        if (tbl != null) 
        {
          tableName = tbl.getName();
          tableAlias = tbl.getAlias();
        }
      }
      if (tableName == null) 
      {
        tableName = meta.getTableName(columnNo) == null ? "" : meta.getTableName(columnNo);
        tableAlias = tableName;
      }

      // The label is used, so a SQL alias becomes the value of both name arguments of ColumnInfo.
      String columnName = meta.getColumnLabel(columnNo);

      int ordinal = 0;
      int dataType = mapDataType(meta.getColumnType(columnNo));
      String systemType = Quoter.typeName(dataType);
      // A column whose native type name is uniqueidentifier or UUID, in any case, is given the
      // UUID type code that getTypeInfo2 also registers. This overrides the mapped type.
      if (DriverUtils.equalsIgnoreCase("uniqueidentifier", meta.getColumnTypeName(columnNo)) || DriverUtils.equalsIgnoreCase("UUID", meta.getColumnTypeName(columnNo))) 
      {
        systemType = "UUID";
        dataType = 66647;
      }

      // Attributes form a flat name/value list; here it holds one pair, SystemDataType and the
      // type name.
      List<String> attributes = new ArrayList<String>();
      attributes.add("SystemDataType");
      attributes.add(systemType);
      // isNullable returns 0 only for columns that disallow nulls, so both nullable columns and
      // columns with unknown nullability are marked nullable. The ordinal is 0 for every column.
      ColumnInfo col = new ColumnInfo(
        columnNo - 1,
        catalogName,
        schemaName,
        tableName,
        tableAlias,
        columnName,
        columnName,
        dataType,
        ordinal,
        meta.getColumnDisplaySize(columnNo),
        meta.getPrecision(columnNo),
        meta.getScale(columnNo),
        false,
        false,
        false,
        meta.isNullable(columnNo) != 0,
        meta.isReadOnly(columnNo),
        false,
        meta.isAutoIncrement(columnNo),
        null,
        null,
        attributes
      );
      result.add(col);
    }

    return result;
  }
  
  @Override
  public ChangeInfo adjustOptions(DataSet ds, TableRef table, AlterOptions alterOptions) throws Exception 
  {
    // All changes are made on the clone, and the adjusted clone is what the inherited
    // adjustOptions receives.
    AlterOptions adjustedAlterOptions = alterOptions.clone();
	
    if (adjustedAlterOptions.hasOperation(1)) {
      // Backup mode is switched off, with a warning, when SQL capability 6 is missing; the message
      // names the table operations it needs.
      if (adjustedAlterOptions.hasCapability(1) && adjustedAlterOptions.backupMode != 0 && !hasSqlCapability(6)) {
        adjustedAlterOptions.backupMode = 0;
        logPrefixed(2, "[" + getConnectionId() + "|Q-Id]\t[SQL |Cache ] ", "The 'RENAME BACKUP MANAGER' is disabled, because it requires drop table and rename table capabilities.", new String[0]);
      }

      if (adjustedAlterOptions.hasCapability(32)) {
         adjustedAlterOptions.flags &= ~0x20;
         logPrefixed(2, "[" + getConnectionId() + "|Q-Id]\t[SQL |Cache ] ", "The column data type alteration is disabled.", new String[0]);
      }
    }
	
    // The row-backup check and the mirror setting apply only to modes above 1. mirrorMode is taken
    // from the caller's options when transactions are supported and forced to 0 otherwise.
    if (adjustedAlterOptions.mode > 1) {
      if (adjustedAlterOptions.hasOperation(2) && adjustedAlterOptions.isAllowed(1)) {
        if(adjustedAlterOptions.backupMode != 0 && !hasSqlCapability(7)) {
          adjustedAlterOptions.backupMode = 0;
          logPrefixed(2, "[" + getConnectionId() + "|Q-Id]\t[SQL |Cache ] ", "The 'ROWS BACKUP MANAGER' is disabled, because it requires create table, drop table and rename table capabilities.", new String[0]);
        }
      }
      
      if (getCapabilities().supportsTransaction)
      {
        adjustedAlterOptions.mirrorMode = alterOptions.mirrorMode;
      }
      else
      {
        adjustedAlterOptions.mirrorMode = 0;
      }
    }

    return super.adjustOptions(ds, table, adjustedAlterOptions);
  }

  @Override
  public TableRef createTempTable(TableRef source, TableRef dest, boolean dropOnExist, AlterOptions options) throws Exception {
    // Schema, table and name are normalized before use, so the returned TableRef, not dest,
    // carries the form used in the SQL.
    TableRef tableRef = new TableRef(normalizeName(dest.getSchema()), normalizeName(dest.getTable()), normalizeName(dest.getName()));
    // A failed drop is only logged, so creation is still attempted and reports its own error if
    // the table remains.
    if (dropOnExist)
    {
      String bareName = tableRef.getBareName();
      String sql = DriverUtils.formatArg("DROP TABLE IF EXISTS {0}", bareName);
      NameParser parser = new NameParser(sql, null, StatementType.UNKNOWN);
      try
      {
        execute(new ExecutableStatement(parser, 1), null, 0);
      }
      catch(Exception ex)
      {
        logFormat(2, "Unable to drop the temp table[{0}], error: {1}", new String[]{bareName, DriverUtils.errorMessage(ex)});
      }
    }
    // Execute statements
    try 
    {
      // Missing names throw inside the try block, so they are reported through the same wrapped
      // error as a creation failure.
      if (source == null || DriverUtils.isEmpty(source.getName()) || tableRef == null || DriverUtils.isEmpty(tableRef.getName())) 
      {
        throw new Exception("Lack of the original table name or temp table name.");
      }
      // Retrieve schemas
      ColumnInfo3[] columns = getColumns4(source.getSchema(), source.getTable(), source.getName());
      if (columns == null || columns.length < 1) 
      {
        throw new Exception("Lack of the column information.");
      }
      // Create table
      TempTableCreator.createTable((TableOperations) this, tableRef, columns, (String) null, (String) null);
      return tableRef;
    } 
    catch (Exception e) 
    {
      // Every failure in the try block is rethrown as one provider error that holds the temp
      // table's bare name and the original message.
      throw ErrorFactory.create(getProviderName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{(tableRef == null) ? "" : tableRef.getBareName(), DriverUtils.errorMessage(e)});
    }
  }
  
  @Override
  public void mergeTempTable(TableRef src, TableRef dest, AlterOptions alterOptions) throws Exception {
    // A null table or one without a name fails before any query runs, and the error reports
    // UNKNOWN for both names.
    if (src == null || DriverUtils.isEmpty(src.getName()) || dest == null || DriverUtils.isEmpty(dest.getName())) {
      throw ErrorFactory.create(getProviderName(),
          "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
          new Object[]{"UNKNOWN", "UNKNOWN", "Both the source table name and the temp table name are required."});
    }

    ColumnInfo3[] columns = null;
    Exception retrieveE = null;
    // The destination is normalized in the same way as in createTempTable.
    TableRef destRef = new TableRef(normalizeName(dest.getSchema()), normalizeName(dest.getTable()), normalizeName(dest.getName()));

    // Merge
    try {
      // Retrieve schemas
      columns = getColumns4(src.getSchema(), src.getTable(), src.getName());
    }
    catch (Exception e) {
      // A retrieval error is stored instead of thrown so that the finally block can report its
      // message. If there is no error but the columns are null or empty, a fixed message is used
      // instead.
      retrieveE = e;
    }
    finally {
      // The merge runs only when columns were found. Because every other path throws from finally,
      // a retrieval exception never leaves this method unwrapped.
      if (columns != null && columns.length != 0) {
        try {
          TempTableCreator.mergeTable(this, src, columns, destRef, alterOptions);
        }
        catch (Exception e) {
          throw ErrorFactory.create(getProviderName(),
              "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
              new Object[]{src.getBareName(), quoteTable(destRef), DriverUtils.errorMessage(e)});
        }
      }
      else {
        throw ErrorFactory.create(getProviderName(),
            "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
            new Object[]{src.getBareName(), quoteTable(destRef), (retrieveE != null) ? DriverUtils.errorMessage(retrieveE) : "Failed to retrieve the source table schema"});
      }
    }
  }

  @Override
  protected Vector getTypeInfo2() throws SQLException {
    // Starts from the inherited type list and appends a UUID entry, using the same type code as
    // getColumnsFromResultSet, when the driver's own type list includes UUID.
    Vector vector = super.getTypeInfo2();
    ResultSet rs = null;
    try {
      rs = connection.getMetaData().getTypeInfo();
    }
    catch (Exception ex) {
      // If the driver cannot report its types, the inherited list is returned unchanged.
      return vector;
    }
    List<String> types = new ArrayList<String>();
    if (rs != null) {
      try {
        while (rs.next()) {
          // Names are upper-cased so that the UUID check matches any letter case.
          types.add(rs.getString("TYPE_NAME").toUpperCase());
        }
      } finally {
        try {
          rs.close();
        } catch (Exception e) {}
      }
    }
    if (types.contains("UUID")) {
      TypeInfo type = new TypeInfo();
      type.typeName = "UUID";
      type.dataType = 66647;
      type.size = 16;
      type.nativeTypeName = "UUID";
      type.createParams = null;
      type.localTypeName = "UUID";
      type.caseSensitive = false;
      type.unsigned = false;
      type.literalPrefix = null;
      type.literalSuffix = null;
      vector.add(type);
    }

    return vector;
  }

  @Override
  public PreparedStatement prepareUpsert(TableRef table, ColumnInfo3[] columns) throws Exception {
    // UPSERT INTO tbl (c1, c2, c3, c4) VALUES (@p1, @p2, @p3, @p4)
    ParamContext cc = paramContext;
    // Column names and parameter markers are built in the same loop, so the marker @p(i+1) lines
    // up with columns[i]. setParameters later binds values[i] at JDBC index i+1. A comma goes
    // before every entry except the first.
    StringBuilder csb = new StringBuilder();
    StringBuilder p_csb = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo3 col = columns[i];
      if (csb.length() > 0) {
        csb.append(",");
        p_csb.append(",");
      }
      csb.append(cc.quote(col.getName()));
      p_csb.append(new ColumnRef("@p" + (i + 1)).toSql(cc));
    }
    String sql = "UPSERT INTO " + quoteTable(table) + " (" + csb.toString() + ")" +
        " VALUES (" + p_csb.toString() + ")";
    
    return connection.prepareStatement(sql);
  }

  @Override
  public void setParameters(PreparedStatement stmt, Object[] values) throws Exception {
    // The values must follow the column order given to prepareUpsert, because JDBC parameter
    // indexes start at 1.
    for (int i = 0; i < values.length; i++) {
      stmt.setObject(i + 1, values[i]);
    }
  }

  @Override
  protected BulkTransfer createBulkTransfer() {
    // Verbosity is 1 when the property is missing or empty. The same 1 is passed as the fallback
    // to parseInt, and a DataException is ignored, which leaves verbosity at 1.
    String verbosityStr = properties.getProperty("Verbosity");
    int verbosity = 1;
    if (!DriverUtils.isEmpty(verbosityStr)) {
      try {
        verbosity = DriverUtils.parseInt(verbosityStr, verbosity);
      }
      catch (DataException dx) {}
    }
    return new CacheTableWriter(this, properties.getConnectionInfo(), verbosity, getLogLevel());
  }

  @Override
  protected Hashtable loadTypeTable(String typeNamesLine) throws Exception {
    return parseTypeTable(typeNamesLine);
  }

  // helper method to load the server-supported table types
  private void loadTableTypes() {
    ResultCursor rs = null;
    try {
      // Rows whose TYPE is neither TABLE nor VIEW, compared case-insensitively, are ignored.
      rs = executeQuery("SELECT * FROM sys_tabletypes", new ItemList());
      Vector tables = new Vector();
      Vector views = new Vector();
      while (rs.next()) {
        String typeName = rs.getString("NAME");
        String type = rs.getString("TYPE");
        if (DriverUtils.equalsIgnoreCase("TABLE", type)) {
          tables.add(typeName);
        } else if (DriverUtils.equalsIgnoreCase("VIEW", type)) {
          views.add(typeName);
        }
      }
      // Both arrays are replaced only if at least one row matched. Otherwise they keep their
      // previous values, which are null after construction or close.
      if (tables.size() > 0 || views.size() > 0) {
        tableTypes = (String[]) tables.toArray(new String[0]);
        viewTypes = (String[]) views.toArray(new String[0]);
      }
    } catch (Exception ex) {
      // The error is logged at level 2 and not rethrown, so a failed query does not stop connect.
      logFormat(2, "Unable to get the tabletypes from the cdata driver. Error: {0}", new String[]{ex.getMessage()});
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {}
      }
    }
  }

  private int getLogLevel() {
    // Flag 16 is checked before flag 8, so when both are set the level is 1; when neither is set
    // it stays 3.
    int logLevel = 3;
    if (hasLogFlag(16)) {
      logLevel = 1;
    } else if (hasLogFlag(8)) {
      logLevel = 2;
    }
    return logLevel;
  }
  
  private SqlCapabilities loadCapabilities(SqlCapabilities sqlInfo) {
    ResultCursor rs = null;
    // keyProperties starts as an empty string, so splitList still runs when the query fails or has
    // no key_properties row.
    String keyProperties = "";
    try {
      rs = executeQuery("SELECT * FROM SYS_SQLINFO", new ItemList());
      while (rs.next()) {
        String name = rs.getString("NAME");
        String value = rs.getString("VALUE");
        // Rows with a null VALUE and rows with unknown names change nothing, and a repeated name
        // overwrites the earlier value. Transaction, catalog and schema support are true only for
        // YES, while merge_always and checkcache_use_parentid are true only for true, both in any
        // case; any other text gives false. List values are split on commas.
        if (value != null) {
          if (DriverUtils.equalsIgnoreCase(KEY_SUPPORT_TRANSACTION, name))
            sqlInfo.supportsTransaction = DriverUtils.equalsIgnoreCase(value, "YES");
          else if (DriverUtils.equalsIgnoreCase(KEY_SQL_CAP, name))
            sqlInfo.sqlCapabilities = DriverUtils.split(value, true, ',');
          else if (DriverUtils.equalsIgnoreCase(KEY_MERGE_ALWAYS, name))
            sqlInfo.mergeAlways = DriverUtils.equalsIgnoreCase(value, "true");
          else if (DriverUtils.equalsIgnoreCase(KEY_SUPPORTS_MULTIPLE_CATALOGS, name))
            sqlInfo.supportsMultipleCatalogs = DriverUtils.equalsIgnoreCase(value, "YES");
          else if (DriverUtils.equalsIgnoreCase(KEY_SUPPORTS_MULTIPLE_SCHEMAS, name))
            sqlInfo.supportsMultipleSchemas = DriverUtils.equalsIgnoreCase(value, "YES");
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_SKIP_TABLES, name))
            sqlInfo.replicationSkipTables = DriverUtils.split(value, true, ',');
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_MIN_DATE_QUERY, name))
            sqlInfo.replicationMinDateQuery = value;
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_MIN_FUNCTION, name))
            sqlInfo.replicationMinFunction = value;
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_START_DATE, name))
            sqlInfo.replicationStartDate = value;
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_MAX_DATE_QUERY, name))
            sqlInfo.replicationMaxDateQuery = value;
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_MAX_FUNCTION, name))
            sqlInfo.replicationMaxFunction = value;
          else if (DriverUtils.equalsIgnoreCase(KEY_IGNORE_INTERVALS_ON_INITIAL_REPLICATE, name))
            sqlInfo.ignoreIntervalsOnInitialReplicate = DriverUtils.split(value, true, ',');
          else if (DriverUtils.equalsIgnoreCase(KEY_CHECKCACHE_USE_PARENTID, name))
            sqlInfo.checkCacheUseParentId = DriverUtils.equalsIgnoreCase(value, "true");
          else if (DriverUtils.equalsIgnoreCase(KEY_REPLICATION_TIMECHECK_COLUMNS, name))
            sqlInfo.replicationTimecheckColumns = DriverUtils.split(value, true, ',');
          else if (DriverUtils.equalsIgnoreCase(KEY_KEY_PROPERTIES, name))
            keyProperties = value;
        }      
      }
      
    } catch (Exception ex) {
      // The error is only logged; the flags below are still set, and the fields keep whatever the
      // earlier rows or getCapabilities gave them.
      logFormat(2, "Unable to get the capabilities from the cdata driver. Error: {0}", new String[]{ex.getMessage()});
    }
    finally {
      if (rs != null) {
        try
        {
          rs.close();    
        }
        catch(Exception e) {}
      }  
    }
    sqlInfo.configured = true;
    sqlInfo.keyProperties = splitList(keyProperties);
    sqlInfo.loaded = true;
    return sqlInfo;
  }

  private String[] splitList(String listKeys) {
    // A null or empty token array becomes an empty array, so keyProperties is never left null by
    // this path.
    String[] list = DriverUtils.tokenize(DriverUtils.normalize(listKeys), true, ",");
    if (list == null || list.length == 0) {
      return new String[0];
    }

    return list;
  }

  // helper method that fetches the list of tables
  private Table[] queryTables(String sql, String[] types, ItemList params) throws Exception {
    // The cursor is closed in finally whether readTables returns normally or throws.
    ResultCursor rs = null;
    try {
      Table[] tables = null;
      rs = executeQuery(sql, params);
      tables = readTables(rs, types);
      log("Success getTables. tableCount:" + tables.length, 5);
      return tables;
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
  }

  // helper method that extracts tables from the server resultset
  private Table[] readTables(ResultCursor rs, String[] types) throws Exception {
    List tables = new ArrayList();
    if (rs != null) {
    // collect the columns the server returns beyond the standard ones
      List extraColumns = null;
      // Any column other than the five standard names, compared case-insensitively, counts as an
      // extra. Each row stores its extras as alternating name/value entries in customAttr, which
      // stays null when there are none.
      List columnNames = rs.getColumnNames();
      extraColumns = new ArrayList();
      if (columnNames != null) {
        for (int i = 0; i < columnNames.size(); i++) {
          String columnName = (String)columnNames.get(i);
          boolean found = false;
          if (DriverUtils.equalsIgnoreCase("CatalogName", columnName)) found = true;
          else if(DriverUtils.equalsIgnoreCase("SchemaName", columnName)) found = true;
          else if(DriverUtils.equalsIgnoreCase("TableName", columnName)) found = true;
          else if(DriverUtils.equalsIgnoreCase("TableType", columnName)) found = true;
          else if(DriverUtils.equalsIgnoreCase("Description", columnName)) found = true;
          if (!found) {
            extraColumns.add(columnName);
          }
        }
      }

      while (rs.next()) {
        // Each standard column is read with an empty-string fallback.
        String catalog = rs.getStringOrDefault("CatalogName", "");
        String schema = rs.getStringOrDefault("SchemaName", "");
        String table = rs.getStringOrDefault("TableName", "");
        String type = rs.getStringOrDefault("TableType", "");
        String remarks = rs.getStringOrDefault("Description", "");
        // When a types filter is given, a row whose TableType matches none of its entries, in any
        // case, is skipped. An empty array therefore skips every row.
        if (types != null) {
          boolean add = false;
          for (int i = 0; i < types.length; i++) {
            if (DriverUtils.equalsIgnoreCase(type, types[i])) {
              add = true;
              break;
            }
          }
          
          if( !add )
          {
            continue;
          }
        }    
        List customAttr = null;
        if (extraColumns.size() > 0) {
          customAttr = new ArrayList();
          for (int i = 0; i < extraColumns.size(); i++) {
            customAttr.add(extraColumns.get(i));
            customAttr.add(rs.getString((String)extraColumns.get(i)));
          }
        }
        Table t = new Table(catalog, schema, table, type, null, remarks, false, customAttr);
        tables.add(t);
      }
    }
    return (Table[]) tables.toArray(new Table[tables.size()]);
    }
}
