/*
 * Adapts a shared replicated-access base to MySQL through a JDBC connection. Metadata is read two
 * ways: catalogs and schemas come from JDBC DatabaseMetaData, while columns and foreign keys come
 * from parameterized queries against the sys_tablecolumns and SYS_KEYCOLUMNS views. Table names
 * are shortened with resolveTable or quoteName to maxTableNameLength, which initSettings fills in,
 * before they reach SQL. Writes are built as MySQL-specific statements such as LOCK TABLES, INSERT
 * ... ON DUPLICATE KEY UPDATE, UPDATE ... INNER JOIN and CREATE TABLE copied from SHOW CREATE
 * TABLE, and each runs through executeCommand. The inner query transformer applies the same name
 * shortening to parsed queries and turns INDEXOF calls into INSTR minus one.
 */
package ValvoTo;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Overrides base hooks for connection URLs, type mapping, result reading and schema discovery, and
 * adds the MySQL forms of temp tables, merges and table locks.
 */
public class MySqlDataContext extends ReplicatedAccess
{
  public static final String driverClassName = "cdata.jdbc.mysql.MySQLDriver";
  public static final String connectionClassName = "cdata.jdbc.mysql.MySQLConnection";
  /**
   * Name returned by getProviderName and placed in error and unsupported-feature messages; the
   * public constructor sets it to "MySQL".
   */
  private String providerName;
  private static final int MAX_NAME_LENGTH = 64;
  /**
   * Chooses whether foreign-key lookups and reference strings use the schema name (true) or the
   * catalog name (false); it is static, so every instance shares it.
   */
  private static boolean useSchemaNames = false;
  /**
   * Created lazily by getMetadataHelper and then reused for the life of this instance.
   */
  private SchemaHelper metadataHelper;
  /**
   * Holds the settings object most recently returned by getProperties.
   */
  private ConnectionSettings properties;
  private DriverLoader driver;

  public MySqlDataContext(ConnectionProperties4 p)
  {
    // Passing a null loader makes resolveDriver fall back to DriverLoader.fromSource.
    this(p, "MySQL", null);
  }

  protected MySqlDataContext(ConnectionProperties4 p, String providerName, DriverLoader driver)
  {
    super(p);
    this.providerName = providerName;
    // A non-null loader passed here takes priority in resolveDriver, and buildCreateTableSql reads
    // its quote characters.
    this.driverLoader = driver;
  }

  @Override
  public ConnectionSettings getProperties()
  {
    // The superclass settings are fetched again and changed on each call, so these capability
    // flags always override whatever the base sets.
    this.properties = super.getProperties();
    this.properties.supportsCatalogs = true;
    // buildConnectionUrl throws when server is missing; database is optional when the URL is
    // built.
    this.properties.requiredProperties = new String[] { "database", "server" };
    this.properties.supportsTempTables = true;
    this.properties.supportsTableLocks = true;
    this.properties.supportsUpsert = true;
    this.properties.supportsBatch = true;
    this.properties.supportsSchemas = false;

    return this.properties;
  }

  @Override
  public CatalogInfo[] getCatalogs4()
    throws Exception
  {
    // Each metadata entry point connects first, so it can be called before any query has opened
    // the connection.
    ensureConnected();
    log("Invoking getCatalogs()", 5);
    // The catalog list comes straight from the JDBC driver's DatabaseMetaData rather than from a
    // system view.
    return buildCatalogs(new ResultCursor(this.connection.getMetaData().getCatalogs()));
  }

  @Override
  public SchemaInfo[] getSchemas4(String catalog) throws Exception
  {
    ensureConnected();
    log(OsUtils.format("Invoking getSchemas({0})", new String[] { catalog }), 5);
    // The schema pattern is null, so every schema in the given catalog is returned.
    return buildSchemas(
      new ResultCursor(this.connection.getMetaData().getSchemas(catalog, null)), catalog);
  }

  @Override
  public ColumnInfo3[] getColumns5(String catalog, String schema, String table)
    throws Exception
  {
    // Columns are read from the sys_tablecolumns view instead of DatabaseMetaData, so that its
    // extra fields, such as IsHidden, IsKey and Description, are available.
    ensureConnected();
    log(OsUtils.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
    try
    {
      // The WHERE clause is grown one filter at a time; with catalog "c" and table "t" the final
      // text is "SELECT * FROM sys_tablecolumns WHERE  CatalogName = ? AND  TableName = ?" with
      // two bound parameters. The schema argument does not filter the query.
      StringBuilder where = new StringBuilder();
      ItemList parameters = new ItemList();
      if (catalog != null) {
        // The catalog filter is always the first clause, so it never needs a leading AND.
        if (where.length() == 0)
          where.append(" WHERE ");
        where.append(" CatalogName = ?");
        parameters.add(new ParamInfo("catalog", catalog));
      }

      if (table != null)
      {
        // The table name is shortened to the configured maximum before the lookup, so a long name
        // from the caller still matches the stored table.
        table = quoteName(table, this.maxTableNameLength);
        if (where.length() == 0)
          where.append(" WHERE ");
        else {
          where.append(" AND ");
        }
        where.append(" TableName = ?");
        parameters.add(new ParamInfo("table", table));
      }

      where.insert(0, "SELECT * FROM sys_tablecolumns");
      ResultCursor reader = null;
      try
      {
        // Stays null unless foreign-key lookup is requested, and buildColumnInfo then leaves every
        // reference column null.
        ReplicatedAccess.ForeignKeyColumn[] fkCols = null;

        // Foreign keys are fetched only when bit 0x2 of getFlags() is set and a table was given,
        // because the key lookup filters by that table.
        if (((getFlags() & 0x2) > 0) && (!OsUtils.isNullOrEmpty(table))) {
          fkCols = buildForeignKeyColumns(catalog, schema, table);
        }
        reader = executeQuery(where.toString(), parameters);
        return buildColumnInfo(reader, fkCols);
      }
      finally
      {
        // The cursor is closed even if buildColumnInfo throws, and the outer catch then rewraps
        // the failure.
        if (reader != null)
          reader.close();
      }
    }
    catch (Exception ex) {
      // Every failure, including one from the foreign-key lookup, comes back as a SqlException
      // that carries only the original message text.
      throw new SqlException("MySQLDataContext", ErrorUtil.getMessage(ex));
    }
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys4(String catalog, String schema, String table)
    throws Exception
  {
    ensureConnected();
    log(OsUtils.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);

    // Key discovery is left to the base implementation; this override only makes sure of the
    // connection and the log entry.
    return buildPrimaryKeys(catalog, schema, table);
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys4(String catalog, String schema, String table, int flags)
    throws Exception
  {
    ensureConnected();
    log(
      OsUtils.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] { catalog, schema, table, flags + "" }), 5);

    // flags goes to the base builder unchanged; it is turned into a string only for the log line.
    return buildForeignKeys(catalog, schema, table, flags);
  }

  @Override
  public ChangeInfo prepareAlterColumnOptions(DataSet ds, PropertyPath table, AlterOptions options)
    throws Exception
  {
    // The caller's options are cloned, so clearing a flag here never changes the object the caller
    // holds.
    AlterOptions updatedOptions = options.clone();

    // When operation 1 is requested with flag 32, the flag is cleared: -33 is every bit except 32,
    // so "flags &= -33" removes only that bit, and a warning is logged that column data type
    // changes are disabled.
    if ((updatedOptions.hasOperation(1)) && (updatedOptions.hasFlag(32)))
    {
      updatedOptions.flags &= -33;
      logMessage(2, new StringBuilder().append("[").append(getQueryId()).append("|Q-Id]").append("\t[")
        .append(("SQL " + "|Cache ")).append("] ").toString(), "The column data type alteration is disabled.", null);
    }

    // The table is shortened to the configured length before the base class prepares the change.
    return super.prepareAlterColumnOptions(ds, resolveTable(table, this.maxTableNameLength), updatedOptions);
  }

  @Override
  public void mergeTable(PropertyPath source, PropertyPath target, AlterOptions options)
    throws Exception
  {
    if (!supportsMerge()) {
      throw new UnsupportedFeatureException(
        MessageFormatter2.format("The merge operation is not supported in {0} data base.", new Object[] { getProviderName() }));
    }

    // Each part of the target path is quoted separately so that getColumns5 and the merge
    // statement see the same names.
    PropertyPath targetTable = new PropertyPath(quoteIdentifier(target.getSchema()), 
      quoteIdentifier(target.getTable()), 
      quoteIdentifier(target.getName()));
    ColumnInfo3[] columns = getColumns5(targetTable.getSchema(), targetTable.getTable(), targetTable.getName());
    List columnNames = new ArrayList();
    List keyIndexes = new ArrayList();
    int len = columns.length;
    // Column names are gathered in ordinal order, so the INSERT column list matches the column
    // order of the SELECT from the source.
    for (int i = 0; i < len; i++) {
      ColumnInfo3 column = columns[i];
      columnNames.add(column.getColumnName());
      if (column.isKey())
        keyIndexes.add(Integer.valueOf(i));
    }
    int[] primaryIndexes = new int[keyIndexes.size()];
    for (int i = 0; i < primaryIndexes.length; i++) {
      primaryIndexes[i] = ((Integer)keyIndexes.get(i)).intValue();
    }
    // The merge becomes one INSERT ... SELECT ... ON DUPLICATE KEY UPDATE, so source rows whose
    // key already exists in the target overwrite it and the rest are inserted.
    String sql = buildInsertOnDuplicateSql(
      quoteIdentifier(resolveTable(target, this.maxTableNameLength)), 
      quoteIdentifier(resolveTable(source, this.maxTableNameLength)), columnNames, primaryIndexes);

    Command command = new Command(new NameParser(sql, null, StatementType.UNKNOWN), 1);
    executeCommand(command, null, 0);
  }

  @Override
  public String getTempTableKeyword(boolean global) throws Exception
  {
    // A global request gives "TEMPORARY" and a non-global one gives an empty keyword.
    return global ? "TEMPORARY" : "";
  }

  /**
   * Marks matching rows by joining the target table to a subquery aliased DR on every key column.
   * With pks [id, region], table T and target flag, the result is "UPDATE T INNER JOIN (sub) DR ON
   * T.id = DR.id AND T.region = DR.region SET T.flag = " followed by true as converted for type
   * code 16.
   */
  @Override
  public String buildUpdateJoinSql(PropertyPath updTable, String target, String updSubQuery, ArrayList<String> pks)
    throws Exception
  {
    String table = updTable.getBareName();
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE ").append(table).append(" INNER JOIN (").append(updSubQuery).append(") DR ON ");
    int i = 0; for (int len = pks.size(); i < len; i++) {
      String pk = pks.get(i);
      if (i > 0) {
        sql.append(" AND ");
      }
      sql.append(table).append(".").append(pk).append(" = DR.").append(pk);
    }

    // The assigned value goes through convertValue, so the literal follows the same conversion as
    // other boolean values written by this class.
    sql.append(" SET ").append(table).append(".").append(target).append(" = ").append(convertValue(Boolean.valueOf(true), 16, 0));

    return sql.toString();
  }

  /**
   * Builds the merge statement. For columns id and name it gives "INSERT INTO tgt SELECT id,name
   * FROM src AS B ON DUPLICATE KEY UPDATE id=B.id,name=B.name", with each column passed through
   * quoteColumn. Only columnNames shapes the text.
   */
  private String buildInsertOnDuplicateSql(String targetTab, String sourceTab, List<String> columnNames, int[] primaryIndexes)
    throws Exception
  {
    StringBuilder targetColumnList = new StringBuilder();
    StringBuilder aliasColumnList = new StringBuilder();

    for (int i = 0; i < columnNames.size(); i++) {
      String column = columnNames.get(i);
      // The comma is added before every column except the first; both lists grow together, so
      // checking one length is enough.
      if (aliasColumnList.length() > 0) {
        targetColumnList.append(",");
        aliasColumnList.append(",");
      }
      targetColumnList.append(quoteColumn(column));
      aliasColumnList.append(quoteColumn(column)).append("=").append("B").append(".").append(quoteColumn(column));
    }

    return "INSERT INTO " + targetTab + " SELECT " + targetColumnList.toString() + " FROM " + sourceTab + " AS B " + "ON DUPLICATE KEY UPDATE " + aliasColumnList.toString();
  }

  /**
   * Creates tempTable as a copy of cacheTable's structure: it shortens and quotes the new name,
   * optionally drops an old table of that name, reads the source DDL with SHOW CREATE TABLE, and
   * runs that DDL under the new name.
   */
  @Override
  public PropertyPath createTempTable(PropertyPath cacheTable, PropertyPath tempTable, boolean createMetaTable, AlterOptions options)
    throws Exception
  {
    tempTable = resolveTable(tempTable, this.maxTableNameLength);
    PropertyPath quotedTable = new PropertyPath(
      quoteIdentifier(tempTable.getSchema()), quoteIdentifier(tempTable.getTable()), 
      quoteIdentifier(tempTable.getName()));
    String tableRef = quoteIdentifier(quotedTable);

    // With createMetaTable set, any leftover table of that name is dropped first so the CREATE
    // that follows does not fail on a duplicate.
    if (createMetaTable) {
      String dropSql = "DROP TABLE IF EXISTS " + tableRef;
      Command cmd = new Command(new NameParser(dropSql, null, StatementType.UNKNOWN), 1);
      executeCommand(cmd, null, 0);
    }

    ResultCursor result = null;
    String sql = null;
    try {
      result = executeQuery("SHOW CREATE TABLE " + quoteIdentifier(cacheTable), null);
      // MySQL returns a single row whose "Create Table" column holds the full DDL; an empty value
      // stops the copy with an error naming both tables.
      if (result.next()) {
        String value = result.getString("Create Table");
        if (OsUtils.isNullOrEmpty(value)) {
          throw MessageFormatter2.createException(getProviderName(), "Failed to create the temp table '{0}'. Error message: [{1}].", 
            new Object[] { tableRef, OsUtils.formatMessage("Unable to retrieve the create table information for the original table '{0}'.", 
            cacheTable.getBareName()) });
        }

        sql = buildCreateTableSql(value, tableRef);
      }
    } finally {
      if (result != null) {
        // The cursor is closed before the CREATE statement runs on the same connection.
        result.close();
      }
    }
    Command cmd = new Command(new NameParser(sql, null, StatementType.UNKNOWN), 1);
    executeCommand(cmd, null, 0);

    // The quoted path is returned so callers can use it in later SQL without quoting it again.
    return quotedTable;
  }

  /**
   * Builds one LOCK TABLES statement for the whole list, for example "LOCK TABLES a WRITE,b WRITE"
   * with each name passed through quoteIdentifier. A null or empty list returns without running
   * any SQL.
   */
  @Override
  public void lockTables(List<TableRef> tables, int type)
    throws Exception
  {
    if ((tables == null) || (tables.size() == 0))
      return;
    StringBuilder builder = null;
    String lockType;
    // Bit 0x1 (READ) wins if both bits are set; a type with neither bit throws before any SQL is
    // built.
    if ((type & 0x1) != 0)
      lockType = "READ";
    else if ((type & 0x2) != 0)
      lockType = "WRITE";
    else {
      throw new SqlException("MySQLDataAccess", "The lockType is not supported.");
    }
    for (int i = 0; i < tables.size(); i++) {
      if (builder == null) {
        builder = new StringBuilder();
        builder.append("LOCK TABLES ");
      }
      builder.append(quoteIdentifier(((PropertyPath)tables.get(i)).getBareName())).append(" ").append(lockType);
      // A comma follows every table except the last, which keeps the list valid for any count.
      if (i != tables.size() - 1) {
        builder.append(",");
      }
    }
    if (builder != null) {
      NameParser parser = NameParser.fromSql(builder.toString());
      Command lockCmd = new Command(parser, 1);
      executeCommand(lockCmd, null, 0);
    }
  }

  @Override
  public void unlockTables()
    throws Exception
  {
    // Releases every lock this session holds, whichever lockTables call took them.
    NameParser unlockParser = new NameParser("UNLOCK TABLES", null, StatementType.UNKNOWN);
    Command unlockCmd = new Command(unlockParser, 1);
    executeCommand(unlockCmd, null, 0);
  }

  @Override
  protected void initSettings(boolean reset)
    throws Exception
  {
    // Takes the "tablenamemaxsize" setting and uses 64 when it does not parse. A value of 100 or
    // -1 becomes 64, while 30 stays 30.
    this.maxTableNameLength = OsUtils.parseInt(getSetting("tablenamemaxsize"), 64);
    if ((this.maxTableNameLength > 64) || (this.maxTableNameLength == -1)) {
      this.maxTableNameLength = 64;
    }

    // The length is fixed before the base initialization runs, and createQueryTransformer and all
    // name shortening read it afterwards.
    super.initSettings(reset);
  }

  @Override
  protected String getProviderName()
  {
    return this.providerName;
  }

  @Override
  protected DriverLoader resolveDriver(String source, String driver, HashMap<String, String> p)
    throws Exception
  {
    // A loader passed to the constructor is used as is, and the driver name and property map are
    // then ignored.
    if (this.driverLoader != null) {
      return this.driverLoader;
    }
    return DriverLoader.fromSource(source);
  }

  @Override
  public SchemaHelper getMetadataHelper()
  {
    // Built on first use with the settings known at that point, then reused on every later call.
    if (this.metadataHelper == null) {
      this.metadataHelper = new MySqlSchemaHelper(this, this.settings);
    }
    return this.metadataHelper;
  }

  @Override
  protected QueryInterceptor createQueryTransformer() {
    // A new transformer is made on each call and given the current maximum name length, so a
    // change made by initSettings reaches the next transformer.
    return new MySqlQueryTransformer(this, this.maxTableNameLength, false, true);
  }

  @Override
  protected String getCatalogName(ResultCursor reader)
    throws Exception
  {
    // Catalog names are read from the TABLE_CATALOG column of the cursor.
    return reader.getString("TABLE_CATALOG");
  }

  @Override
  protected String buildConnectionUrl(HashMap<String, String> properties)
    throws Exception
  {
    StringBuffer sb = new StringBuffer();
    String server = properties.get("server");
    // A missing or empty server stops the build, matching the required properties listed in
    // getProperties.
    if ((server != null) && (server.length() > 0))
      sb.append("jdbc:mysql://").append(server);
    else {
      throw new SqlException("MySQL", "You must provide a server to connect.");
    }
    String port = properties.get("port");
    if ((port != null) && (port.length() > 0))
      sb.append(":").append(port).append("/");
    else {
      sb.append("/");
    }
    String db = properties.get("database");
    if ((db != null) && (db.length() > 0)) {
      sb.append(db).append("?");
    }

    String user = properties.get("user");
    // User name and password are URL-encoded as UTF-8, so characters such as spaces or '&' cannot
    // break the query string.
    if ((user != null) && (user.length() > 0))
      sb.append("user=").append(URLEncoder.encode(user, "UTF-8")).append("&");
    String password = properties.get("password");
    if ((password != null) && (password.length() > 0)) {
      sb.append("password=").append(URLEncoder.encode(password, "UTF-8"));
    }
    return sb.toString();
  }

  @Override
  protected String getLastInsertIdQuery(String returnAlias, String catalog, String p2, String table)
    throws Exception
  {
    // Only returnAlias is used, wrapped in backticks; for alias "id" the query is SELECT
    // LAST_INSERT_ID() AS `id`.
    return OsUtils.format("SELECT LAST_INSERT_ID() AS `{0}`", 
      new String[] { returnAlias });
  }

  @Override
  protected Object convertValue(Object value, int type, int length)
    throws Exception
  {
    // DateCalculator values are converted here with the convertTimestamps setting, and every other
    // value goes to the base conversion.
    if ((value instanceof DateCalculator)) {
      return convertDate((DateCalculator)value, this.convertTimestamps);
    }

    return super.convertValue(value, type, length);
  }

  @Override
  protected int mapSqlType(int sqlDataType)
  {
    // LONGVARBINARY (-4) and BINARY (-2) both map to BINARY, VARBINARY and BLOB keep their codes,
    // and BIT (-7) maps to BIGINT (-5). buildColumnInfo handles BIT before this method is reached.
    switch (sqlDataType) {
    case -4:
    case -2:
      return -2;
    case -3:
      return -3;
    case 2004:
      return 2004;
    case -7:
      return -5;
    }

    return super.mapSqlType(sqlDataType);
  }

  private String buildCreateTableSql(String createSql, String newTableName)
    throws Exception
  {
    // skip past "CREATE TABLE <name>" to keep only the column and option part
    SqlFormatter f = new SqlFormatter(createSql);
    // The skips must follow the order of the DDL text, keywords first and then the quoted
    // identifier, so that the position lands right after the original table name.
    f.skipKeyword("CREATE");
    f.skipKeyword("TABLE");
    LiteralCheck.skipIdentifier(f, this.driverLoader.getQuoteChars());
    // Everything after the old name, such as the column list and table options, is kept as is
    // behind the new name.
    return "CREATE TABLE " + newTableName + " " + createSql.substring(f.getPosition());
  }

  @Override
  protected Object getResultValue(ResultSet row, int colIndex, int columnType)
    throws Exception
  {
    // colIndex is zero-based while JDBC column indexes start at 1, hence the +1 in each read.
    // LONGVARBINARY (-4) is returned as a stream and LONGVARCHAR (-1) as a string.
    if (columnType == -4) {
      return row.getBinaryStream(colIndex + 1);
    }if (columnType == -1) {
      return row.getString(colIndex + 1);
    }
    // TIMESTAMP (93) values go through convertTimestamp only when convertTimestamps is set; a SQL
    // NULL stays null either way.
    if (columnType == 93) {
      Timestamp value = row.getTimestamp(colIndex + 1);
      if (this.convertTimestamps) {
        return value != null ? convertTimestamp(value) : null;
      }
      return value;
    }

    return super.getResultValue(row, colIndex, columnType);
  }

  @Override
  protected Vector getTypeInfo()
  {
    // Each entry gives a MySQL type name, its type code, maximum precision and a DDL format whose
    // {0} and {1} placeholders are filled from createParams; preferred marks the entry to pick
    // when several share a type code.
    Vector tis = new Vector();
    TypeInfo ti = null;

    ti = new TypeInfo();
    ti.typeName = "VARCHAR";
    ti.dataType = 12;
    ti.precision = 255;
    // Length goes into the {0} placeholder; 255 is the largest precision listed for this entry.
    ti.createFormat = "VARCHAR({0})";
    ti.createParams = "length";
    ti.systemTypeName = "VARCHAR";
    ti.fixedSize = false;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "LONGTEXT";
    ti.dataType = 12;
    // LONGTEXT shares the VARCHAR code 12 but gives Integer.MAX_VALUE as precision and takes no
    // length parameter.
    ti.precision = 2147483647;
    ti.createFormat = "LONGTEXT";
    ti.createParams = null;
    ti.systemTypeName = "VARCHAR";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "BIT";
    // BIT is listed under code 16 (BOOLEAN), the same category buildColumnInfo gives a BIT column
    // of length 1.
    ti.dataType = 16;
    ti.precision = 5;
    ti.createFormat = "BIT";
    ti.createParams = null;
    ti.systemTypeName = "BIT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "LONGBLOB";
    // LONGBLOB is the binary type, under code -2, which is where mapSqlType sends both BINARY and
    // LONGVARBINARY.
    ti.dataType = -2;
    ti.precision = 2147483647;
    ti.createFormat = "LONGBLOB";
    ti.createParams = null;
    ti.systemTypeName = "BINARY";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "BIGINT";
    ti.dataType = -5;
    ti.precision = 19;
    ti.createFormat = "BIGINT";
    ti.createParams = null;
    ti.systemTypeName = "BIGINT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "INT";
    ti.dataType = 4;
    ti.precision = 10;
    ti.createFormat = "INT";
    ti.createParams = null;
    ti.systemTypeName = "INTEGER";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "SMALLINT";
    ti.dataType = 5;
    ti.precision = 5;
    ti.createFormat = "SMALLINT";
    ti.createParams = null;
    ti.systemTypeName = "SMALLINT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "FLOAT";
    ti.dataType = 6;
    ti.precision = 24;
    ti.createFormat = "FLOAT";
    ti.createParams = null;
    ti.systemTypeName = "FLOAT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "DOUBLE";
    ti.dataType = 8;
    ti.precision = 53;
    ti.createFormat = "DOUBLE";
    ti.createParams = null;
    ti.systemTypeName = "DOUBLE";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "DECIMAL";
    ti.dataType = 3;
    ti.precision = 65;
    ti.createFormat = "DECIMAL({0}, {1})";
    ti.createParams = "precision, scale";
    ti.systemTypeName = "DECIMAL";
    ti.fixedSize = true;
    // DECIMAL is the only numeric entry not marked preferred; when precision and scale are not
    // given, 30 and 0 are used.
    ti.preferred = false;
    ti.defaultPrecision = "30";
    ti.defaultScale = "0";
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "DATE";
    ti.dataType = 91;
    ti.precision = 3;
    ti.createFormat = "DATE";
    ti.createParams = null;
    ti.systemTypeName = "DATE";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "TIME";
    ti.dataType = 92;
    ti.precision = 5;
    ti.createFormat = "TIME";
    ti.createParams = null;
    ti.systemTypeName = "TIME";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "DATETIME";
    ti.dataType = 93;
    ti.precision = 6;
    // DATETIME takes fractional-second precision through {0}, and its system name is TIMESTAMP,
    // which matches code 93 in getResultValue.
    ti.createFormat = "DATETIME({0})";
    ti.createParams = "precision";
    ti.systemTypeName = "TIMESTAMP";
    ti.fixedSize = false;
    ti.preferred = false;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    ti.aliases = new String[] { "DATETIME" };
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "UNSIGNED TINYINT";
    // Type codes 994, 1005, 1004 and 995 lie outside the standard JDBC set and mark the unsigned
    // integer types.
    ti.dataType = 994;
    ti.precision = 3;
    ti.createFormat = "UNSIGNED TINYINT";
    ti.createParams = null;
    ti.systemTypeName = "UNSIGNED TINYINT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "UNSIGNED SMALLINT";
    ti.dataType = 1005;
    ti.precision = 5;
    ti.createFormat = "UNSIGNED SMALLINT";
    ti.createParams = null;
    ti.systemTypeName = "UNSIGNED SMALLINT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "UNSIGNED INT";
    ti.dataType = 1004;
    ti.precision = 10;
    ti.createFormat = "UNSIGNED INT";
    ti.createParams = null;
    ti.systemTypeName = "UNSIGNED INTEGER";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "UNSIGNED BIGINT";
    ti.dataType = 995;
    ti.precision = 19;
    ti.createFormat = "UNSIGNED BIGINT";
    ti.createParams = null;
    ti.systemTypeName = "UNSIGNED BIGINT";
    ti.fixedSize = true;
    ti.preferred = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    ti = new TypeInfo();
    ti.typeName = "VARCHAR(36)";
    // The UUID entry uses code 66647, the same code buildResultColumns gives a column whose driver
    // type name is uniqueidentifier; createParams is null, so its length is fixed at 36.
    ti.dataType = 66647;
    ti.precision = 36;
    ti.createFormat = "VARCHAR({0})";
    ti.createParams = null;
    ti.systemTypeName = "UUID";
    ti.fixedSize = false;
    ti.preferred = false;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    tis.add(ti);

    return tis;
  }

  @Override
  protected Hashtable getTableKeys(String name) throws Exception
  {
    return buildTableKeys(name);
  }

  @Override
  protected List<ColumnInfo> buildResultColumns(ResultSet rs, SqlNode select)
    throws Exception
  {
    // Builds one ColumnInfo per result column from JDBC metadata, using the parsed SELECT to name
    // each column's table when that is possible.
    ResultSetMetaData meta = rs.getMetaData();
    int cc = rs.getMetaData().getColumnCount();
    List cols = new ArrayList();
    for (int i = 0; i < cc; i++) {
      int j = i + 1;

      String catalogName = null;
      try {
        // Any error while reading the catalog name is swallowed and the catalog is left null, so
        // the column is still described.
        catalogName = meta.getCatalogName(j);
      }
      catch (Throwable t)
      {
      }

      String schemaName = meta.getSchemaName(j);
      String tableName = null;
      String tableAlias = null;
      // The parsed SELECT is used only when its column count matches the result, because only then
      // does index i point at the same column in both.
      if ((select != null) && (select.getColumns() != null) && (select.getColumns().size() == cc))
      {
        PropertyPath table = getTableRefAt(select, i);
        if (table != null) {
          tableName = table.getName();
          tableAlias = table.getAlias();
        }
      }

      if (tableName == null) {
        // Without a table from the parsed query, the metadata table name is used and then also
        // serves as the alias; a null name becomes "".
        tableName = meta.getTableName(j) == null ? "" : meta.getTableName(j);
        tableAlias = tableName;
      }
      String colName = meta.getColumnLabel(j);
      String colAlias = colName;
      boolean isKey = false;
      int dataType = mapSqlType(meta.getColumnType(j));
      String typeLabel = Quoter.getTypeName(dataType);
      String realDataType = meta.getColumnTypeName(j);
      // A driver type name of uniqueidentifier, in any case, overrides the mapped type with the
      // UUID code and label.
      if (OsUtils.equalsIgnoreCase("uniqueidentifier", realDataType)) {
        typeLabel = "UUID";
        dataType = 66647;
      }
      // The attribute list holds name and value pairs in turn: the system type label, then whether
      // the column is unsigned.
      List attrs = new ArrayList();
      attrs.add("SystemDataType");
      attrs.add(typeLabel);
      attrs.add("IsUnsigned");
      attrs.add(OsUtils.formatBoolean(!meta.isSigned(j)));
      cols.add(new ColumnInfo(j - 1, catalogName, schemaName, tableName, tableAlias, colName, colAlias, 
        dataType, 0, meta.getColumnDisplaySize(j), meta.getPrecision(j), meta.getScale(j), false, false, false, 
        meta.isNullable(j) != 0, meta.isReadOnly(j), isKey, meta.isAutoIncrement(j), null, 
        null, attrs));
    }

    return cols;
  }

  /**
   * Turns sys_tablecolumns rows into ColumnInfo3 objects and, when foreign-key columns are given,
   * fills in each column's reference.
   */
  private ColumnInfo3[] buildColumnInfo(ResultCursor dr, ReplicatedAccess.ForeignKeyColumn[] fkCols)
    throws Exception
  {
    List cols = new ArrayList();
    ParamContext context = ParamContext.DEFAULT;
    while (dr.next()) {
      String catalogName = dr.getString("CatalogName");
      String schemaName = dr.getString("SchemaName");
      String tableName = dr.getString("TableName");
      String name = dr.getString("ColumnName");
      // A missing Length counts as 2000 and a missing DataType as -99.
      int size = dr.getIntOrDefault("Length", 2000);
      int dataType = dr.getIntOrDefault("DataType", -99);
      int category;
      // BIT length decides the category: length 1 becomes BOOLEAN (16), any other length becomes
      // BINARY (-2).
      if (dataType == java.sql.Types.BIT) {
        int len = size;
        if (len == 1)
          category = 16;
        else
          category = -2;
      }
      else {
        category = mapSqlType(dataType);
      }
      String reftable = null;
      if (fkCols != null) {
        for (ReplicatedAccess.ForeignKeyColumn fk : fkCols) {
          // Column names match ignoring case, and the first match is used; a second key on the
          // same column is ignored.
          if (OsUtils.equalsIgnoreCase(fk.columnName, name))
          {
            // The reference string is qualifier.table.column, each part quoted, and the qualifier
            // is the catalog or schema according to useSchemaNames.
            StringBuilder refBuilder = new StringBuilder();
            if (!useSchemaNames)
              refBuilder.append(context.quote(fk.catalogName));
            else {
              refBuilder.append(context.quote(fk.schemaName));
            }
            refBuilder.append(".").append(context.quote(fk.tableName));
            refBuilder.append(".").append(context.quote(fk.referencedColumn));
            reftable = refBuilder.toString();
            break;
          }
        }
      }

      List attrs = new ArrayList();
      attrs.add("SystemDataType");
      attrs.add(getDataTypeName(category));
      attrs.add("IsUnsigned");
      // The column counts as unsigned when its DataTypeName text contains "UNSIGNED".
      attrs.add(OsUtils.formatBoolean(OsUtils.contains(dr.getString("DataTypeName"), "UNSIGNED", true)));
      cols.add(new ColumnInfo3(dr.getInt("Ordinal"), catalogName, schemaName, tableName, name, category, 0, size, dr.getInt("NumericPrecision"), dr.getInt("NumericScale"), dr
        .getBoolean("IsGeneratedColumn"), true, 
        dr.getBoolean("IsHidden"), OsUtils.parseBoolean(dr.getString("IsNullable"), false), dr.getBoolean("IsReadOnly"), dr.getBoolean("IsKey"), 
        dr.getBoolean("IsAutoIncrement"), dr.getString("Description"), reftable, attrs));
    }

    log("Success buildColumnInfo. Count:" + cols.size(), 5);

    ColumnInfo3[] columns = (ColumnInfo3[])cols.toArray(new ColumnInfo3[cols.size()]);

    return columns;
  }

  /**
   * Reads the foreign-key columns of one table from SYS_KEYCOLUMNS, limited to rows with
   * IsForeignKey = TRUE.
   */
  private ReplicatedAccess.ForeignKeyColumn[] buildForeignKeyColumns(String catalog, String schema, String table)
    throws Exception
  {
    StringBuilder where = new StringBuilder();
    ItemList parameters = new ItemList();
    where.append("SELECT * FROM SYS_KEYCOLUMNS WHERE IsForeignKey = TRUE");
    // Only one qualifier filters the query, the catalog or the schema as useSchemaNames chooses,
    // which matches the qualifier buildColumnInfo later writes.
    if (!useSchemaNames) {
      if (catalog != null) {
        where.append(" AND CatalogName = ?");
        parameters.add(new ParamInfo("catalog", catalog));
      }
    }
    else if (schema != null) {
      where.append(" AND SchemaName = ?");
      parameters.add(new ParamInfo("schema", schema));
    }
    if (table != null) {
      where.append(" AND TableName = ?");
      parameters.add(new ParamInfo("table", table));
    }
    ResultCursor fkReader = null;
    try {
      fkReader = executeQuery(where.toString(), parameters);
      ArrayList fkcols = new ArrayList();
      while (fkReader.next()) {
        String column = fkReader.getString("ColumnName");
        // Only the referenced qualifier that useSchemaNames selects is read; the other stays null
        // in each ForeignKeyColumn.
        String tempCatalog = useSchemaNames ? null : fkReader.getString("ReferencedCatalogName");
        String tempSchema = useSchemaNames ? fkReader.getString("ReferencedSchemaName") : null;
        String tempTable = fkReader.getString("ReferencedTableName");
        String referencedColumn = fkReader.getString("ReferencedColumnName");

        fkcols.add(new ReplicatedAccess.ForeignKeyColumn(column, tempCatalog, tempSchema, tempTable, referencedColumn));
      }

      log("Success getForeignColumns. Count:" + fkcols.size(), 5);
      return (ReplicatedAccess.ForeignKeyColumn[])fkcols.toArray(new ReplicatedAccess.ForeignKeyColumn[0]);
    }
    finally
    {
      if (fkReader != null) {
        // The cursor is closed after the array has been built or after a failure, so callers never
        // get an open reader.
        fkReader.close();
      }
    }
  }

  public static boolean isMySqlDriver(String driverClassName)
  {
    // True for any non-empty class name containing "mysql" ignoring case, which includes the
    // driverClassName constant.
    return (!OsUtils.isNullOrEmpty(driverClassName)) && ((OsUtils.containsIgnoreCase(driverClassName, "mysql")) || 
      (OsUtils.containsIgnoreCase(driverClassName, "cdata.jdbc.mysql.MySQLDriver")));
  }

  /**
   * Rewrites parsed queries before they run, shortening table names to the MySQL limit and mapping
   * INDEXOF to INSTR.
   */
  private class MySqlQueryTransformer extends QueryInterceptor
  {
    /**
     * Maximum table name length passed to resolveTable; it is fixed when the transformer is built.
     */
    private int maxNameLength = -1;

    public MySqlQueryTransformer(ReplicatedAccess p, int maxNameLength, boolean useDbo, boolean forceExecute)
    {
      super(p, useDbo, forceExecute);
      this.maxNameLength = maxNameLength;
    }

    @Override
    protected ColumnNode rewriteExpression(ColumnNode expression)
      throws Exception
    {
      // Column expressions that carry a table get the shortened table. A new object is built only
      // when resolveTable returns a different path, and it keeps the name, value and alias.
      if ((expression instanceof ExpressionColumn) && (expression.getTable() != null)) {
        PropertyPath newTable = ReplicatedAccess.resolveTable(expression.getTable(), this.maxNameLength);
        if (newTable != expression.getTable())
          if ((expression instanceof StarColumnRef)) {
            expression = new StarColumnRef(newTable);
          }
          else if (expression.hasValue()) {
            expression = new ExpressionColumn(newTable, expression.getName(), expression.getValue(), expression.getAlias());
          }
          else
            expression = new ExpressionColumn(newTable, expression.getName(), expression.getAlias());
      }
      else if ((expression instanceof FunctionCall)) {
        FunctionCall funcCall = (FunctionCall)expression;
        // INDEXOF(x) becomes INSTR(x) - 1: a match at the first character gives INSTR 1 and so 0,
        // and no match gives INSTR 0 and so -1.
        if (OsUtils.equalsIgnoreCase(funcCall.getName(), "INDEXOF")) {
          // INDEXOF is zero-based, INSTR is one-based
          FunctionCall newFunc = new FunctionCall("INSTR", funcCall.getValue(), funcCall.getParameters(), funcCall.hasValue(), 
            funcCall.getOptions());
          // Unlike rewriteIndexOfCall, this result is wrapped in WrappedExpression before it is
          // returned.
          return new WrappedExpression(new PairExpression(Operator.MINUS, newFunc, new ColumnRef(DataType.NUMBER, "1")));
        }
      }
      return super.rewriteExpression(expression);
    }

    @Override
    protected PropertyPath rewriteTableName(PropertyPath table)
      throws Exception
    {
      // The path is compared by reference, so only a path that resolveTable actually replaced
      // reaches the base rewrite in its shortened form.
      PropertyPath newTable = ReplicatedAccess.resolveTable(table, this.maxNameLength);

      if (newTable != table) {
        return super.rewriteTableName(newTable);
      }

      return super.rewriteTableName(table);
    }

    @Override
    protected Expression rewriteIndexOfCall(Expression expression)
      throws Exception
    {
      if ((expression instanceof FunctionCall)) {
        FunctionCall funcCall = (FunctionCall)expression;
        if (OsUtils.equalsIgnoreCase(funcCall.getName(), "INDEXOF")) {
          FunctionCall newFunc = new FunctionCall("INSTR", funcCall.getValue(), funcCall.getParameters(), funcCall.hasValue(), 
            funcCall.getOptions());
          // The same INSTR minus one rewrite as in rewriteExpression, but returned without the
          // wrapper.
          return new PairExpression(Operator.MINUS, newFunc, new ColumnRef(DataType.NUMBER, "1"));
        }
      }
      return super.rewriteIndexOfCall(expression);
    }
  }
}
