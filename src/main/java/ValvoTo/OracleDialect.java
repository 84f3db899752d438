/*
 * Adapts the replication access layer to Oracle: it builds thin-driver URLs, answers metadata
 * requests through JDBC metadata and Oracle dictionary views, and writes cached data with MERGE,
 * global temporary tables and index toggling. Lookups first normalize names, truncating table
 * names to maxTableNameLength and upper-casing them when the metadata config asks for it.
 * getColumns3 stores the table's first primary-key column in a field that readColumn reads to flag
 * identity columns. It falls back to synonym targets when a table has no columns.
 * disableConstraints records what it turns off in a list that enableConstraints walks back, and
 * createTempTable records names that mergeTable later truncates.
 */
package ValvoTo;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class OracleDialect extends ReplicatedAccess {
  /**
   * Driver and connection class names. The LEGACY_ entries use the older oracle.jdbc.driver
   * package, and isOracleUrl matches text against several of these.
   */
  public final static String CONNECTION_CLASS = "oracle.jdbc.OracleConnection";
  public final static String CONNECTION_CLASS_JDBC = "oracle.jdbc.OracleConnection";
  public final static String LEGACY_CONNECTION_CLASS = "oracle.jdbc.driver.OracleConnection";
  public final static String CONNECTION_CLASS_PUBLIC = "oracle.jdbc.OracleConnection";
  public final static String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  public final static String DRIVER_CLASS_PUBLIC = "oracle.jdbc.OracleDriver";
  public final static String LEGACY_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
  public final static String DRIVER_CLASS_DEFAULT = "oracle.jdbc.OracleDriver";

  /**
   * Keys under which findSynonyms stores a synonym's target table name and owner in a Table's info
   * list; getColumnsViaSynonym reads them back with getInfo.
   */
  private static final String SYNONYM_TABLE_NAME_KEY     = "SynonymTableName";
  private static final String SYNONYM_TABLE_SCHEMA_KEY   = "SynonymTableSchema";

  /**
   * Upper bound for maxTableNameLength: applyConfig uses it as the default and caps larger
   * configured values to it.
   */
  private static final int MAX_TABLE_NAME_LENGTH = 30;
  /**
   * Precision given to the VARCHAR2 entry in getTypeInfo; orderColumnIndexes uses its own literal
   * 4000 for its size test.
   */
  private static final int MAX_VARCHAR_LENGTH = 4000;

  /**
   * First primary-key column of the table most recently passed to getColumns3. readColumn compares
   * each column name against it to set the identity flag, so its value only fits the table that
   * the current getColumns3 call is reading.
   */
  private String primaryKeyColumn;
  /**
   * Driver class that createDriverFactory loads; set once by the constructor.
   */
  private String driverClassName;
  /**
   * Indexes and constraints turned off by disableConstraints and still waiting to be turned back
   * on. enableConstraints removes an entry only after its re-enable statement has run without an
   * exception.
   */
  private Vector<IndexInfo> disabledConstraints = new Vector();
  /**
   * Names of the global temporary tables made by createTempTable. It stays null until the first
   * one is made, and mergeTable truncates a delta table only when its name is listed here.
   */
  private List<String> tempTableNames = null;
  /**
   * Accepted URL prefixes; parseConnectionUrl checks the URL against them before splitting it.
   */
  private final static String URL_PREFIXES[] = new String[] {
    "jdbc:oracle:thin:"
  };

  /**
   * Created lazily by getSqlHelper and reused afterwards.
   */
  private SchemaHelper sqlHelper;

  /**
   * Uses DRIVER_CLASS_DEFAULT as the driver class to load.
   */
  public OracleDialect(ConnectionProperties4 ps) {
    this(ps, DRIVER_CLASS_DEFAULT);
  }

  public OracleDialect(ConnectionProperties4 properties, String driverClassName) {
    super(properties);
    this.driverClassName = driverClassName;
  }

  /**
   * Adds server and sid as connection keys on top of the base defaults. The result is also stored
   * in the inherited defaultOptions field before it is returned.
   */
  @Override
  public Options getDefaultOptions() {
    defaultOptions = super.getDefaultOptions();
    defaultOptions.connectionKeys = new String[] { "server", "sid" };
    defaultOptions.useConnectionKeys = true;
    return defaultOptions;
  }

  /**
   * Reports exactly one catalog with a fixed name. It is the same constant that getCatalogName,
   * getSchemaForRow and getTypeSchema return for every row.
   */
  @Override
  public CatalogInfo[] getCatalogs2() throws Exception {
    ensureConnected();
    log("Invoking getCatalogs()", 5);
    log("Single Catalog:CData", 5);
    return new CatalogInfo[] {
      new CatalogInfo("CData", null)
    };
  }

  /**
   * Upper-cases the given value when the metadata config uses upper case. It is then passed as the
   * catalog argument of the JDBC getSchemas call and to readSchemas, while the schema pattern sent
   * to the driver is null.
   */
  @Override
  public SchemaInfo[] getSchemas2(String catalog) throws Exception {
    ensureConnected();
    String schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalog) : catalog;
    log(OsUtils.format("Invoking getSchemas({0})", new String[] {
      schemaPattern
    }), 5);
    ResultSet rs = connection.getMetaData().getSchemas(
        schemaPattern, null);
    return readSchemas(new ResultCursor(rs), schemaPattern);
  }

  /**
   * Normalizes all three patterns before the base lookup. The table pattern is shortened to
   * maxTableNameLength and then upper-cased, while the catalog and schema are only upper-cased.
   */
  @Override
  public IndexInfo2[] getTables(
      String catalog,
      String schemaPattern,
      String tableNamePattern) throws Exception {
    catalog = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalog) : catalog;
    schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schemaPattern) : schemaPattern;
    tableNamePattern = truncateName(tableNamePattern, maxTableNameLength);
    tableNamePattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(tableNamePattern) : tableNamePattern;
    return super.getTables(catalog, schemaPattern, tableNamePattern);
  }

  /**
   * The order of steps matters. After the names are normalized, the primary-key column is looked
   * up and stored in primaryKeyColumn before readColumns runs, because readColumn reads that field
   * for every row. The JDBC getColumns call gets a null catalog, so only the schema and table
   * patterns filter its result.
   */
  @Override
  public ColumnInfo3[] getColumns3(String catalogPattern,
      String schemaPattern, String tableNamePattern)
      throws Exception {
    ensureConnected();
    catalogPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalogPattern) : catalogPattern;
    schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schemaPattern) : schemaPattern;
    tableNamePattern = truncateName(tableNamePattern, maxTableNameLength);
    tableNamePattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(tableNamePattern) : tableNamePattern;
    primaryKeyColumn = findPrimaryKeyColumn(tableNamePattern);
    // Cuts the name with substring only when maxTableNameLength is positive; a zero or negative
    // limit leaves the name as it is here.
    if (maxTableNameLength > 0 && tableNamePattern != null && tableNamePattern.length() > maxTableNameLength)
      tableNamePattern = tableNamePattern.substring(0, maxTableNameLength);
    log(OsUtils.format("Invoking getColumns({0}, {1}, {2})", new String[] {
      catalogPattern,
      schemaPattern,
      tableNamePattern }), 5);
    // Key columns are fetched first so that readColumns can mark each column through
    // keyColumns.contains.
    List<String> keyColumns = getKeyColumns(catalogPattern, schemaPattern, tableNamePattern);
    ResultSet rs = connection.getMetaData().getColumns(null,
        schemaPattern, tableNamePattern, null);
    ColumnInfo3[] columns = readColumns(
        new ResultCursor(rs),
        keyColumns,
        catalogPattern,
        schemaPattern,
        tableNamePattern);
    // A null or empty result sends the name to getColumnsViaSynonym. That method resolves it as a
    // synonym and returns the target's columns relabeled to the requested schema and table, or an
    // empty array.
    if (columns == null || columns.length == 0) {
      columns = getColumnsViaSynonym(catalogPattern, schemaPattern, tableNamePattern);
    }
    return columns;
  }

  /**
   * Queries the dictionary views directly instead of JDBC metadata. The table name is bound
   * exactly to :1. The schema goes to :2 with LIKE and '/' as the escape character, so a null
   * schema binds '%' and matches every owner. Rows come back ordered by column name, not by key
   * position.
   */
  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema,
      String table) throws Exception {
    catalog = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalog) : catalog;
    schema = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schema) : schema;
    table = truncateName(table, maxTableNameLength);
    table = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(table) : table;
    String sql =
      "SELECT NULL AS table_cat,\n" +
        "       c.owner AS table_schem,\n" +
        "       c.table_name,\n" +
        "       c.column_name,\n" +
        "       c.position AS key_seq,\n" +
        "       c.constraint_name AS pk_name\n" +
        "FROM all_cons_columns c, all_constraints k\n" +
        "WHERE k.constraint_type = 'P'\n" +
        "  AND k.table_name = :1\n" +
        "  AND k.owner like :2 escape '/'\n" +
        "  AND k.constraint_name = c.constraint_name \n" +
        "  AND k.table_name = c.table_name \n" +
        "  AND k.owner = c.owner \n" +
        "ORDER BY column_name\n";
    ItemList params = new ItemList();
    params.add(new ParamInfo("1", table));
    params.add(new ParamInfo("2", (schema == null) ? "%" : schema));
    ResultCursor cursor = executeQuery(sql, params);
    return readPrimaryKeys(cursor, catalog, schema);
  }

  /**
   * A foreignKeyMask of 2 treats the given table as the referenced, primary-key side; any other
   * value treats it as the referencing side. Only the chosen side gets table and owner filters. So
   * with mask 2 the query lists other tables' foreign keys that point at this table.
   */
  @Override
  public ForeignKeyInfo[] getCrossReference(
      String catalog, String schema, String table,
                             int foreignKeyMask
      ) throws Exception {
    catalog = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalog) : catalog;
    schema = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schema) : schema;
    table = truncateName(table, maxTableNameLength);
    table = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(table) : table;
    String pkSchema = null;
    String pkTable = null;
    String fkSchema = null;
    String fkTable = null;
    if (foreignKeyMask == 2) {
      pkSchema = schema;
      pkTable = table;
    } else {
      fkSchema = schema;
      fkTable = table;
    }
    // The DECODE calls turn the dictionary's delete rule and deferrable text into numeric codes in
    // the delete_rule and deferrability columns. readForeignKeyRow reads the latter as
    // DEFERRABILITY, and update_rule is NULL in every row.
    String sql =
        "SELECT NULL AS pktable_cat," +
         "       p.owner as pktable_schem," +
         "       p.table_name as pktable_name," +
         "       pc.column_name as pkcolumn_name," +
         "       NULL as fktable_cat," +
         "       f.owner as fktable_schem," +
         "       f.table_name as fktable_name," +
         "       fc.column_name as fkcolumn_name," +
         "       fc.position as key_seq," +
         "       NULL as update_rule," +
         "       decode (f.delete_rule, 'CASCADE', 0, 'SET NULL', 2, 1) as delete_rule," +
         "       f.constraint_name as fk_name," +
         "       p.constraint_name as pk_name," +
         "       decode(f.deferrable," +
         "       'DEFERRABLE',5" +
         "      ,'NOT DEFERRABLE',7" +
         "      , 'DEFERRED', 6" +
         "      ) deferrability" +
         "       FROM all_cons_columns pc, all_constraints p," +
         "      all_cons_columns fc, all_constraints f" +
         " WHERE 1 = 1";
    // Each optional filter and its parameter are added under the same condition, so the
    // placeholders in the text match the bound parameters. With mask 2 at most :1 and :3 appear;
    // otherwise at most :2 and :4.
    sql += (pkTable != null ? "  AND p.table_name = :1" : "");
    sql += (fkTable != null ? "  AND f.table_name = :2" : "");
    sql += (pkSchema != null ? "  AND p.owner = :3" : "");
    sql += (fkSchema != null ? "  AND f.owner = :4" : "");
    // Joins each referencing constraint to the primary key it references and pairs their columns
    // by position, so a composite key yields one row per column pair.
    sql += "  AND f.constraint_type = 'R'" +
        "  AND p.owner = f.r_owner" +
        "  AND p.constraint_name = f.r_constraint_name" +
        "  AND p.constraint_type = 'P'" +
        "  AND pc.owner = p.owner" +
        "  AND pc.constraint_name = p.constraint_name" +
        "  AND pc.table_name = p.table_name" +
        "  AND fc.owner = f.owner" +
        "  AND fc.constraint_name = f.constraint_name" +
        "  AND fc.table_name = f.table_name" +
        "  AND fc.position = pc.position";
    // When the referencing side is unfiltered, rows are ordered by the referencing tables;
    // otherwise they are ordered by the referenced table.
    sql += (fkTable == null
        ? " ORDER BY fktable_schem, fktable_name, key_seq"
        : " ORDER BY pktable_schem, pktable_name, key_seq");
    ItemList params = new ItemList();
    if (pkTable != null)
      params.add(new ParamInfo("1", pkTable));
    if (fkTable != null)
      params.add(new ParamInfo("2", fkTable));
    if (pkSchema != null)
      params.add(new ParamInfo("3", pkSchema));
    if (fkSchema != null)
      params.add(new ParamInfo("4", fkSchema));
    ResultCursor cursor = executeQuery(sql, params);
    return readForeignKeys(cursor, catalog, schema);
  }

  /**
   * procedureNamePattern is neither upper-cased nor sent to the driver, which is asked for every
   * procedure in the schema. The pattern goes to readProcedures together with the fixed catalog
   * name.
   */
  @Override
  public ProcedureInfo[] getProcedures2(String catalogPattern,
      String schemaPattern, String procedureNamePattern)
      throws Exception {
    ensureConnected();
    catalogPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalogPattern) : catalogPattern;
    schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schemaPattern) : schemaPattern;
    log(OsUtils.format("Invoking getProcedures({0}, {1})", new String[] {
      catalogPattern, schemaPattern }), 5);
    ResultSet rs = connection.getMetaData().getProcedures(null,
        schemaPattern, null);
    return readProcedures(new ResultCursor(rs), "CData",
        schemaPattern, procedureNamePattern);
  }

  /**
   * Unlike getProcedures2, this method upper-cases the procedure name pattern and passes it to the
   * driver. The catalog sent is null, and rows are read under the fixed catalog name.
   */
  @Override
  public ColumnMeta2[] getProcedureColumns2(String catalogPattern,
      String schemaPattern, String procedureNamePattern)
      throws Exception {
    ensureConnected();
    catalogPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalogPattern) : catalogPattern;
    schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schemaPattern) : schemaPattern;
    procedureNamePattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(procedureNamePattern) : procedureNamePattern;
    log(OsUtils.format("Invoking getProcedureParameters({0}, {1}, {2})",
        new String[] {
      catalogPattern,
      schemaPattern,
      procedureNamePattern
        }),
        5);
    ResultSet rs = connection.getMetaData().getProcedureColumns(
        null, schemaPattern, procedureNamePattern, null);
    return readProcedureColumns(new ResultCursor(rs),
        "CData",
        schemaPattern,
        procedureNamePattern);
  }

  /**
   * Works on a clone, so the caller's AlterOptions are left untouched. When option 1 is set
   * together with option 32, bit 0x20 is cleared and a detail line reports that column data type
   * alteration is disabled. The base class then receives the reduced flags.
   */
  @Override
  public ChangeInfo adjustOptions(
      DataSet data,
      TableRef tableRef,
          AlterOptions alterOptions) throws Exception {
    AlterOptions ao = alterOptions.clone();
    if (ao.hasOption(1) && ao.hasAnyOption(32)) {
      ao.flags &= ~0x20;
      logDetail(2, new StringBuilder().append("[").append(getLogId()).append("|Q-Id]\t[").append("SQL ").append("|")
          .append("Cache ").append("] ").toString(),
          "The column data type alteration is disabled.", null);
    }
    return super.adjustOptions(data, tableRef, ao);
  }

  /**
   * Builds one MERGE from the target's current columns. Key columns form the match condition, the
   * remaining columns are updated on a match, and every column is inserted otherwise. The
   * TableRef's getTable() is passed in the schema position of getColumns3, as elsewhere in this
   * class.
   */
  @Override
  public void mergeTable(
      TableRef deltaTable,
      TableRef targetTable,
      AlterOptions alterOptions) throws Exception {
    if (!supportsMerge()) {
      throw new UnsupportedFeatureException(MessageFormatter2.
          format("The merge operation is not supported in {0} data base.",
          new Object[] {
          getDatabaseName() }));
    }
    ColumnInfo3[] columns = getColumns3(targetTable.getCatalog(),
                                                 targetTable.getTable(),
                                                 targetTable.getName());
    // columnNames keeps the target's column order, and matchingColumns holds the positions of the
    // key columns in that list. buildMergeStatement depends on both describing the same ordering.
    List<String> columnNames = new ArrayList<String> ();
    List<Integer> matchingColumnList = new ArrayList<Integer> ();
    for (int i = 0, cnt = columns.length; i < cnt; ++i) {
      ColumnInfo3 cc = columns[i];
      columnNames.add(cc.getName());
      if (cc.isKey()) {
        matchingColumnList.add(i);
      }
    }
    int[] matchingColumns = new int[matchingColumnList.size()];
    for (int i = 0; i < matchingColumns.length; ++i) {
      matchingColumns[i] = matchingColumnList.get(i);
    }
    // Target and delta names are normalized with the same length limit as the metadata lookups,
    // then quoted.
    String tableName = quoteTableName(normalizeTable(targetTable, maxTableNameLength));
    String deltaName = quoteTableName(
        normalizeTable(deltaTable, maxTableNameLength));
    String sql0 = buildMergeStatement(tableName, deltaName, columnNames,
        matchingColumns);

    // Indexes are disabled before the MERGE and re-enabled once it finishes, even when it fails.
    disableConstraints(targetTable);
    // Both toggles catch and log their own failures inside their query and ALTER steps. An
    // exception from the MERGE still propagates, and only after enableConstraints has run.
    try {
      execute(new Command(new NameParser(sql0, null, StatementType.UNKNOWN), 1),
             null,
             0);
    } finally {
      enableConstraints(targetTable);
    }
    // Only deltas created by createTempTable are emptied. A truncate failure is logged and not
    // rethrown, because the merge has already completed by then.
    if (tempTableNames != null && tempTableNames.contains(deltaTable.getName())) {
      try {
        String sql = "TRUNCATE TABLE " + deltaName;
        execute(new Command(new NameParser(sql, null, StatementType.UNKNOWN), 1),
               null,
               0);
      } catch (Exception ex) {
        logMessage(1,
                    "Truncating table is failed, ERROR: {0}",
                    new String[] {
                    OsUtils.getMessage(ex)});
      }
    }
  }

  /**
   * The ifExists flag is not consulted: every drop goes through the PL/SQL block in
   * dropTableIfExists.
   */
  @Override
  public void dropTable(TableRef tr, boolean ifExists) throws Exception {
    dropTableIfExists(tr);
  }

  /**
   * Returns an empty suffix for both target and non-target names.
   */
  @Override
  public String getIdentifierSuffix(boolean targetTable) throws Exception {
    return "";
  }

  /**
   * Builds an UPDATE over an inline join view, so only target rows that have a match in srcTable
   * (alias DR) get indexColumnName set to 1. For full name N, index column F, source SRC and keys
   * K1, K2 the text is UPDATE (SELECT N.F FROM N, SRC DR WHERE N.K1 = DR.K1 AND N.K2 = DR.K2) SET
   * F = 1. Names are inserted as given, without quoting.
   */
  @Override
  public String buildUpdateStatement(TableRef targetTable,
                                                   String indexColumnName,
                                                   String srcTable,
                                                   ArrayList<String> keyColumns) throws
      Exception {
    String tableName = targetTable.getFullName();
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE (SELECT ").append(tableName).append(".").append(indexColumnName).append(" FROM ").append(tableName);
    sb.append(", ").append(srcTable).append(" DR");

    sb.append(" WHERE ");
    for (int i = 0; i < keyColumns.size(); i++) {
      String key = keyColumns.get(i);
      if (i > 0) sb.append(" AND ");
      sb.append(tableName).append(".").append(key).append(" = DR.").append(key);
    }
    sb.append(") SET ").append(indexColumnName).append(" = 1");
    return sb.toString();
  }

  /**
   * Creates a fresh helper table named t_temp_delete_ plus the id from getTableId, dropping any
   * earlier copy first. It then puts a unique index on the key columns. The index name reuses the
   * same id with the t_temp_index_ prefix, so each target table gets its own pair of table and
   * index names.
   */
  @Override
  public TableRef createTempIndexTable(TableRef targetTable,
                                                    String indexColumnName,
                                                    ArrayList<String> keyColumns) throws Exception {

    String tableName = "t_temp_delete_" + getTableId(targetTable.getCatalog(),
      targetTable.getTable(), targetTable.getName());

    TableRef indexTable = new TableRef(targetTable.getCatalog(), targetTable.getTable(), tableName);
    // dropTable routes through dropTableIfExists, whose block swallows an exception with SQLCODE
    // -942 and re-raises any other.
    dropTable(indexTable, true);

    createIndexTable(indexTable, indexColumnName, null, true);

    StringBuilder sb = new StringBuilder();
    sb.append("CREATE UNIQUE INDEX ");
    sb.append(quoteIdentifier("t_temp_index_" + tableName.substring("t_temp_delete_".length())));
    sb.append(" ON ");
    sb.append(quoteTableName(indexTable));
    sb.append("(");
    for (int i = 0;i < keyColumns.size();i++) {
      String key = keyColumns.get(i);
      if (i > 0) sb.append(",");
      sb.append(key);
    }
    sb.append(")");
    execute(new Command(new NameParser(sb.toString(), null, StatementType.UNKNOWN), 1),
           null,
           0);

    return indexTable;
  }

  /**
   * Walks the list from the end, so removing entry i does not shift entries still to be visited.
   * Only entries recorded under this table name (compared case-insensitively) are touched: primary
   * keys are re-enabled with ALTER TABLE, and other indexes are rebuilt. On a failure the error is
   * logged and the entry stays in the list, so a later call tries it again.
   */
  @Override
  public void enableConstraints(TableRef targetTable) {
      // The name must be normalized the same way disableConstraints did it, or it would not match
      // the table names recorded there.
      targetTable = normalizeTable(targetTable, maxTableNameLength);
      for (int i = disabledConstraints.size() - 1; i >= 0; i--) {
        try {
          IndexInfo indexInfo = disabledConstraints.get(i);
          if (OsUtils.equalsIgnoreCase(indexInfo.tableName,
              targetTable.getName())) {
            if (OsUtils.equalsIgnoreCase("P", indexInfo.constraintType)) {
              logMessage(5,
                  "Enable the '{0}' primary key. ",
                  new String[] {indexInfo.indexName});
              String sql = "ALTER TABLE " + quoteTableName(targetTable) +
                " ENABLE CONSTRAINT " + indexInfo.indexName;
              execute(new Command(new NameParser(sql, null, StatementType.UNKNOWN), 1),
                     null,
                     0);
            } else {
              logMessage(5,
                  "Enable the '{0}' index.",
                  new String[] {indexInfo.indexName});
              StringBuilder sb = new StringBuilder();
              sb.append("ALTER INDEX ");
              sb.append(indexInfo.indexName).append(" REBUILD");
              execute(new Command(new NameParser(sb.toString(), null, StatementType.UNKNOWN), 1),
                     null,
                     0);
            }
            disabledConstraints.remove(i);
          }
        } catch (Exception ex) {
          logMessage(1,
                      "Invoking postWrite is failed, ERROR: {0}",
                      new String[] {
                      OsUtils.getMessage(ex)});
        }
      }

  }

  /**
   * Looks up the table's indexes in ALL_INDEXES, left-joined to USER_CONSTRAINTS to tell primary
   * keys apart, and records each one. It then disables them: primary-key constraints with DISABLE
   * CONSTRAINT, other indexes by marking them UNUSABLE. Errors from the query and the ALTER
   * statements are logged rather than thrown, so the caller's write still goes ahead.
   */
  @Override
  public void disableConstraints(TableRef tableRef) {
      tableRef = normalizeTable(tableRef, maxTableNameLength);
      ItemList params = new ItemList();
      StringBuilder sb = new StringBuilder();
      // Conditions are added for whichever of owner (taken from getTable()) and table name are
      // non-empty, joined with AND when both are present.
      if (!OsUtils.isEmpty(tableRef.getTable())) {
        sb.append(" i.TABLE_OWNER=:INDEX_OWNER");
        params.add(new ParamInfo("INDEX_OWNER", tableRef.getTable()));
      }
      if (!OsUtils.isEmpty(tableRef.getName()) && sb.length() > 0) {
        sb.append(" AND ");
        sb.append(" i.TABLE_NAME=:TABLE_NAME");
        params.add(new ParamInfo("TABLE_NAME", tableRef.getName()));
      } else
      if (!OsUtils.isEmpty(tableRef.getName()) && sb.length() == 0) {
        sb.append(" i.TABLE_NAME=:TABLE_NAME");
        params.add(new ParamInfo("TABLE_NAME", tableRef.getName()));
      }
      // The SELECT prefix is inserted at position 0 once the conditions are known. With both
      // values set the query ends in WHERE i.TABLE_OWNER=:INDEX_OWNER AND
      // i.TABLE_NAME=:TABLE_NAME.
      sb.insert(
        0, "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.CONSTRAINT_NAME AND i.TABLE_OWNER=c.OWNER WHERE ");
      ResultCursor cursor = null;
      try {
        try {
          cursor = executeQuery(sb.toString(), params);
          while (cursor.next()) {
            IndexInfo indexInfo = new IndexInfo();
            indexInfo.tableName = tableRef.getName();
            indexInfo.indexName = cursor.getStringOrDefault("INDEX_NAME",
                                                   "");
            // CONSTRAINT_TYPE is empty when the LEFT JOIN found no constraint for the index, which
            // sends that index down the UNUSABLE branch.
            indexInfo.constraintType = cursor.getStringOrDefault("CONSTRAINT_TYPE",
                                                    "");
            disabledConstraints.add(indexInfo);
          }
        } finally {
          if (cursor != null) cursor.close();
        }
        // Iterates over all recorded entries with this table name, including any that earlier
        // calls left in the list.
        for (int i = 0; i < disabledConstraints.size();i++) {
          IndexInfo indexInfo = disabledConstraints.get(i);
          if (OsUtils.equalsIgnoreCase(indexInfo.tableName, tableRef.getName())) {
            if (OsUtils.equalsIgnoreCase("P", indexInfo.constraintType)) {
              logMessage(5,
                          "Disable the '{0}' primary key. ",
                          new String[] {indexInfo.indexName});
              String sql = "ALTER TABLE " + quoteTableName(tableRef) +
                " DISABLE CONSTRAINT " + indexInfo.indexName;
              execute(new Command(new NameParser(sql, null, StatementType.UNKNOWN), 1),
                     null,
                     0);
            } else {
              logMessage(5,
                          "Disable the '{0}' index.",
                          new String[] {indexInfo.indexName});
              StringBuilder isb = new StringBuilder();
              isb.append("ALTER INDEX ");
              isb.append(indexInfo.indexName).append(" UNUSABLE");
              execute(new Command(new NameParser(isb.toString(), null, StatementType.UNKNOWN), 1),
                     null,
                     0);
            }
          }
        }
      } catch (Exception ex) {
        logMessage(1,
                    "Invoking preWrite is failed. ERROR: {0}",
                    new String[] {
                    OsUtils.getMessage(ex)});
      }
  }

  /**
   * Names pass through IdentifierConverter, truncation (table names only) and optional
   * upper-casing. The temp table is placed in the source's schema and built from the source's
   * columns as GLOBAL TEMPORARY with the PRESERVE option. It is then remembered in tempTableNames,
   * so that mergeTable can truncate it after use.
   */
  @Override
  public TableRef createTempTable(TableRef sourceTable,
                                               TableRef targetTable,
                                               boolean tempTableIfExists,
                                               AlterOptions options) throws Exception {
    String sourceTableName = IdentifierConverter.convert(sourceTable.getName(),
        metaDataConfig);
    sourceTableName = truncateName(sourceTableName, maxTableNameLength);
    sourceTableName = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(sourceTableName) :
        sourceTableName;
    String sourceSchemaName =
        IdentifierConverter.convert(sourceTable.getTable(), metaDataConfig);
    sourceSchemaName = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(sourceSchemaName) :
        sourceSchemaName;

    String tempTableName = IdentifierConverter.convert(targetTable.getName(),
        metaDataConfig);
    tempTableName = truncateName(tempTableName, maxTableNameLength);
    tempTableName = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(tempTableName) :
        tempTableName;
    TableRef tempTable = new TableRef(null, sourceSchemaName, tempTableName,
        tempTableName);
    if (tempTableIfExists) {
      dropTableIfExists(tempTable);
    }
    try {
      ColumnInfo3[] columns = getColumns3(sourceTable.getCatalog(),
          sourceTable.getTable(),
          sourceTableName);
      // A source with no readable columns counts as a failure, which the catch below rewraps like
      // any other.
      if (columns == null || columns.length < 1) {
        throw new Exception("Lack of the column information.");
      }
      SqlTableOps.createTable(this, tempTable, columns,
                                 "GLOBAL TEMPORARY", "PRESERVE");
    } catch (Exception ex) {
      // Every failure, including the missing-columns case, is replaced by an exception that names
      // the temp table and carries the original message.
      Exception ex2 = MessageFormatter2.createException(getDatabaseName(),
          "Failed to create the temp table '{0}'. Error message: [{1}].",
          new Object[] {
          tempTable == null ? "" : tempTable.getFullName(), OsUtils.getMessage(ex)});
      throw ex2;
    }
    if (tempTableNames == null) {
      tempTableNames = new ArrayList<String> ();
    }
    tempTableNames.add(tempTable.getName());
    return tempTable;
  }

  /**
   * Parses the query and lets the IndexOfRewriter from createSqlBuilder rewrite it. The result is
   * then rendered with a SqlTemplate set up from the metadata config, and row-number paging is
   * added when the parsed query carries a limit or offset.
   */
  @Override
  public String translateQuery(SqlNode query) throws Exception {
    NameParser p = new NameParser(query);
    QueryInterceptor queryInterceptor = createSqlBuilder();
    if (queryInterceptor != null) queryInterceptor.intercept(p);
    SqlTemplate dialect = new SqlTemplate();
    dialect.useConfig(metaDataConfig);
    return buildPagedQuery(p, metaDataConfig, dialect);
  }

  @Override
  public SchemaHelper getSqlHelper() {
      if (sqlHelper == null) {
          sqlHelper = new DefaultSchemaHelper(this);
      }
      return sqlHelper;
  }

  /**
   * Returns the base tables followed by the synonyms of the same schema, so synonyms are listed as
   * tables. If either list is null or empty, the other is returned unchanged.
   */
  @Override
  protected Table[] getTableDescriptors(String catalog, String scheme,
                                                    boolean metaData) throws Exception {
    catalog = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalog) : catalog;
    scheme = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(scheme) : scheme;
    Table tables[] = null;
    tables = super.getTableDescriptors(catalog, scheme, metaData);
    Table synonyms[] = findSynonyms(catalog, scheme, null);
    if (tables == null || tables.length <= 0) {
      return synonyms;
    }

    if (synonyms == null || synonyms.length <= 0) {
      return tables;
    }

    ArrayList allTables = new ArrayList();
    Table table[] = tables;
    for (int i = 0; i < table.length; i++) {
      Table t = table[i];
      allTables.add(t);
    }
    table = synonyms;
    for (int i = 0; i < table.length; i++) {
      Table t = table[i];
      allTables.add(t);
    }

    return (Table[]) allTables.
        toArray(new Table[allTables.size()]);
  }

  /**
   * Reads tablenamemaxsize with 30 passed as the default. Values above 30, and -1, become 30: a
   * setting of 50 gives 30, while 20 stays 20. Zero and other negative values are kept, and
   * getColumns3's own substring step skips them because it requires a positive limit.
   */
  @Override
  protected void applyConfig(boolean force) throws Exception {
    super.applyConfig(force);
    maxTableNameLength = OsUtils.parseInt(getProperty("tablenamemaxsize"), MAX_TABLE_NAME_LENGTH);
    if (maxTableNameLength > MAX_TABLE_NAME_LENGTH || maxTableNameLength == -1) maxTableNameLength = MAX_TABLE_NAME_LENGTH;
  }

  @Override
  protected String getDatabaseName() {
    return "Oracle";
  }

  /**
   * The server, database name and connection map are not used; the method loads the driver class
   * set by the constructor.
   */
  @Override
  protected DriverLoader createDriverFactory(String server,
                                                          String dbName,
                                                          HashMap<String,
                                                          String> connectionString) throws Exception {
      return DriverLoader.load(driverClassName);
  }

  /**
   * A new rewriter is made on every call, carrying the current maxTableNameLength.
   */
  @Override
  protected QueryInterceptor createSqlBuilder() {
    return new IndexOfRewriter(this, maxTableNameLength, false, true);
  }

  /**
   * getCatalogName, getSchemaForRow and getTypeSchema all return the same fixed name for every
   * row, whatever the cursor holds.
   */
  @Override
  protected String getCatalogName(ResultCursor cursor) throws
      Exception {
    return "CData";
  }

  @Override
  protected String getSchemaForRow(ResultCursor cursor) throws
      Exception {
    return "CData";
  }

  @Override
  protected String getTypeSchema(ResultCursor cursor) throws
      Exception {
    return "CData";
  }

  /**
   * When datasource is set it is appended after an @. Otherwise server, protocol, port and either
   * servicename or sid are all required, and they form a DESCRIPTION string.
   */
  @Override
  protected String buildConnectionUrl(HashMap<String, String> props)
      throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("jdbc:oracle:thin:");
    // user takes precedence, and userid is used only when user is missing or empty. The user and
    // an optional /password come before the @ part, so user=u, password=p and datasource=d give
    // jdbc:oracle:thin:u/p@d.
    String userName = props.get("user");
    if (userName == null || userName.length() <= 0) {
      userName = props.get("userid");
    }
    if (userName != null && userName.length() > 0)
      sb.append(userName);
    String password = props.get("password");
    if (password != null && password.length() > 0) {
      sb.append("/").append(password);
    }
    String ds = props.get("datasource");
    if (ds != null && ds.length() > 0) {
      sb.append("@").append(ds);
    } else {
      String host = props.get("server");
      if (host == null || host.length() <= 0) {
        throw new SqlException("Oracle",
                                    "To connect please provide a value for host.");
      }
      String protocol = props.get("protocol");
      if (protocol == null || protocol.length() <= 0) {
        throw new SqlException("Oracle",
                                    "To connect please provide a value for protocol.");
      }
      String port = props.get("port");
      if (port == null || port.length() <= 0) {
        throw new SqlException("Oracle",
                                    "To connect please provide a value for port.");
      }
      // Either key is enough, and when both are set SERVICE_NAME wins. For protocol TCP, server h,
      // port 1521 and servicename s the URL ends in
      // @(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s))).
      String serviceName = props.get("servicename");
      String sid = props.get("sid");
      if ((serviceName == null || serviceName.length() <= 0) &&
          (sid == null || sid.length() <= 0)) {
        throw new SqlException("Oracle",
                                    "To connect please provide a value for ServiceName or SID.");
      }
      final String descriptor =
          "(DESCRIPTION=(ADDRESS=(PROTOCOL={0})(HOST={1})(PORT={2}))(CONNECT_DATA=({3})))";
      String serverOrInstance = "";
      if (serviceName != null && serviceName.length() > 0) {
        serverOrInstance = "SERVICE_NAME=" + serviceName;
      } else {
        serverOrInstance = "SID=" + sid;
      }
      sb.append("@");
      String serverPart = OsUtils.format(descriptor, new String[] {
                                                      protocol, host, port, serverOrInstance
      });
      sb.append(serverPart);
    }
    String integrated = props.get("integratedsecurity");
    if (integrated != null && integrated.length() >= 0) {
      boolean integratedSecurity = OsUtils.parseBoolean(integrated,
          false);
      if (integratedSecurity) {
        // integrated security adds nothing to the URL
      }
    }
    return sb.toString();
  }

  /**
   * Builds one column from a JDBC getColumns row. DATA_TYPE defaults to -99 and goes through
   * mapDataType, so DATE columns come out as TIMESTAMP. COLUMN_SIZE defaults to 2000. The identity
   * flag is true only for the name that the enclosing getColumns3 call stored in primaryKeyColumn.
   */
  @Override
  protected ColumnInfo3 readColumn(
      ResultCursor cursor,
      List<String> keyColumns,
      String defaultCatalog, String defaultSchema, String tableName) throws
      Exception {
    String catalogName = cursor.getStringOrDefault("TABLE_CAT",
                                                   defaultCatalog);
    String schemaName = cursor.getStringOrDefault("TABLE_SCHEM",
                                                  defaultSchema);
    String tableFullName = cursor.getStringOrDefault("TABLE_NAME", tableName);
    String columnName = cursor.getString("COLUMN_NAME");
    int type = cursor.getIntOrDefault("DATA_TYPE", -99);
    int javaSqlType = mapDataType(type);
    int size = cursor.getIntOrDefault("COLUMN_SIZE", 2000);
    // The CLOB test uses the raw DATA_TYPE, before mapping, and sets the size to
    // Integer.MAX_VALUE.
    if (type == Types.CLOB) {
      size = Integer.MAX_VALUE;
    }

    String sysTypeName = getNativeTypeName(type, "");
    List<String> info = new ArrayList<String> ();
    info.add("SystemDataType");
    info.add(getTypeName(javaSqlType));
    info.add("isSearchable");
    info.add(sysTypeName);
    // Nullability is parsed from the IS_NULLABLE text, with NULLABLE == 1 passed as the fallback
    // value.
    boolean isComputed = OsUtils.parseBoolean(cursor.getString(
        "IS_GENERATEDCOLUMN"), false);
    Boolean isIdentity = OsUtils.equalsIgnoreCase(columnName,
        primaryKeyColumn);
    ColumnInfo3 column = new ColumnInfo3(cursor.getInt(
        "ORDINAL_POSITION"), catalogName, schemaName, tableFullName,
                                                            columnName,
                                                            javaSqlType,
                                                            0,
                                                            size,
                                                            SqlTypeUtil.toLength(javaSqlType, size),
                                                            cursor.getInt("DECIMAL_DIGITS"),
                                                            isComputed,
                                                            true, false,
                                                            OsUtils.parseBoolean(cursor.getString("IS_NULLABLE"),
        cursor.getInt("NULLABLE") == 1),
                                                            cursor.getBoolean("ISREADONLY"),
                                                            keyColumns.contains(columnName),
                                                            isIdentity.booleanValue(),
                                                            cursor.getString("REMARKS"), null, info);
    return column;
  }

  /**
   * Returns the lowest-position column of a primary-key constraint on a table with this name in
   * any owner, or null when there is none. For a composite key only that first column is returned.
   * Errors are rethrown as a SqlException tagged GetIdentityColumn, and the cursor is closed on
   * every path.
   */
  private String findPrimaryKeyColumn(String table) throws Exception {
    String sql =
      "SELECT cols.column_name, cols.position\n" +
      "FROM all_constraints cons, all_cons_columns cols\n" +
      "WHERE cols.table_name = :1\n" +
      "AND cons.constraint_type = 'P'\n" +
      "AND cons.constraint_name = cols.constraint_name\n" +
      "AND cons.owner = cols.owner\n" +
      "ORDER BY cols.table_name, cols.position";
    ItemList params = new ItemList();
    params.add(new ParamInfo("1", table));
    ResultCursor cursor = null;
    try {
      cursor = executeQuery(sql, params);
      if (!cursor.next())
        return null;
      return cursor.getString("column_name");
    } catch (Exception ex) {
      throw new SqlException("GetIdentityColumn",
          ErrorUtil.describe(ex), ex);
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * DATE maps to TIMESTAMP. readValue and convertValue then handle such columns through their
   * TIMESTAMP branches, using the connection time zone.
   */
  @Override
  protected int mapDataType(int sqlType) {
    switch (sqlType) {
      case Types.DATE:
        return Types.TIMESTAMP;
    }
    return super.mapDataType(sqlType);
  }

  /**
   * BOOLEAN is reported as INTEGER, matching the NUMBER entry registered for BOOLEAN in
   * getTypeInfo and convertValue's conversion to 1 or 0.
   */
  @Override
  protected int mapBooleanType(int sqlType) {
    switch (sqlType) {
      case Types.BOOLEAN:
        return Types.INTEGER;
    }
    return sqlType;
  }

  /**
   * Cases are checked in this order. A DateCalculator value is converted with the connection time
   * zone, whatever the target type. A String bound for TIMESTAMP is parsed, and a Boolean bound
   * for BOOLEAN becomes 1 or 0. Any value for the UUID type code 66647 is sent as its string.
   * Every other combination, including a non-String TIMESTAMP value, falls to the base conversion.
   */
  @Override
  protected Object convertValue(Object value, int type, int length) throws
      Exception {
    if (value instanceof DateCalculator) {
      return convertDate((DateCalculator) value, timeZone);
    }
    if (type == Types.TIMESTAMP) {
      if (value instanceof String) {
        return DateCalculator.parse((String) value).toTimestamp();
      }
    }
    else
    if (type == Types.BOOLEAN) {
      if (value instanceof Boolean)
        return ( (Boolean) value).booleanValue() ? 1 : 0;
    } else
    if (type == 66647) {
      return value.toString();
    }
    return super.convertValue(value, type, length);
  }

  /**
   * TIMESTAMP columns, mapped DATE columns among them, are read with the connection time zone; all
   * other types use the base reader.
   */
  @Override
  protected Object readValue(ResultSet rs, int pos, int type) throws
      Exception {
    if (type == Types.TIMESTAMP) {
      return readTimestamp(rs, pos, timeZone);
    }
    try {
      return super.readValue(rs, pos, type);
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Identifier case flags come from storeslowercaseidentifiers (default false) and
   * storesuppercaseidentifiers (default true).
   */
  @Override
  protected ParamContext getMetaDataConfig() throws Exception {
    ParamContext ps = super.getMetaDataConfig();
    ps.setStoresLowerCaseIdentifiers(OsUtils.parseBoolean(
                                     getProperty(
        "storeslowercaseidentifiers"), false));
    ps.setStoresUpperCaseIdentifiers(OsUtils.parseBoolean(
                                     getProperty(
        "storesuppercaseidentifiers"), true));
    return ps;
  }

  /**
   * Returns the writer defined by VarcharLimitMapper below, built on the current execution
   * context.
   */
  @Override
protected BulkTransfer createColumnMapper() {
    return new VarcharLimitMapper(this, settings.getExecutionContext());
  }

  /**
   * Upper-casing is applied to the already quoted table text and to the column name, which is then
   * wrapped in double quotes. For column id on an upper-case config this gives SELECT MAX("ID") AS
   * "ID" FROM followed by the quoted, upper-cased table.
   */
  @Override
  protected String buildMaxQuery(String columnName, String catalog,
                                             String schema, String table) throws
      Exception {
    String source = quoteTableName(new TableRef(catalog, schema, table));
    source = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(source) : source;
    columnName = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(columnName) : columnName;
    String sql0 = OsUtils.format(
      "SELECT MAX(\"{0}\") AS \"{1}\" FROM {2}",
      new String[] { columnName, columnName, source });
    return sql0;
  }

  /**
   * Lists the types used to create columns. Several sqlType codes share NUMBER with precision 38,
   * BOOLEAN among them. VARCHAR is served both by VARCHAR2 with a length parameter and by CLOB,
   * and TIMESTAMP backs both TIME and TIMESTAMP.
   */
  @Override
  protected java.util.Vector getTypeInfo() {
    java.util.Vector vec = new java.util.Vector();
    {
      // Only this entry takes a length parameter, which fills the {0} of VARCHAR2({0}) up to
      // MAX_VARCHAR_LENGTH.
      TypeInfo t = new TypeInfo();
      t.name = "VARCHAR2";
      t.sqlType = Types.VARCHAR;
      t.precision = MAX_VARCHAR_LENGTH;
      t.createFormat = "VARCHAR2({0})";
      t.createParams = "length";
      t.genericType = "VARCHAR";
      t.fixedSize = false;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "CLOB";
      t.sqlType = Types.VARCHAR;
      t.precision = Integer.MAX_VALUE;
      t.createFormat = "CLOB";
      t.createParams = null;
      t.genericType = "VARCHAR";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      // BOOLEAN is created as NUMBER, which fits mapBooleanType and the 1 or 0 values that
      // convertValue produces.
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.BOOLEAN;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "BIT";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "BLOB";
      t.sqlType = Types.BINARY;
      t.precision = Integer.MAX_VALUE;
      t.createFormat = "BLOB";
      t.createParams = null;
      t.genericType = "BINARY";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.BIGINT;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "BIGINT";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.INTEGER;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "INTEGER";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.SMALLINT;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "SMALLINT";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.FLOAT;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "FLOAT";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.DOUBLE;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "DOUBLE";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "NUMBER";
      t.sqlType = Types.DECIMAL;
      t.precision = 38;
      t.createFormat = "NUMBER";
      t.createParams = null;
      t.genericType = "DECIMAL";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "DATE";
      t.sqlType = Types.DATE;
      t.precision = 7;
      t.createFormat = "DATE";
      t.createParams = null;
      t.genericType = "DATE";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      // TIME columns are created as TIMESTAMP, the same native type as the next entry.
      t.name = "TIMESTAMP";
      t.sqlType = Types.TIME;
      t.precision = 11;
      t.createFormat = "TIMESTAMP";
      t.createParams = null;
      t.genericType = "TIME";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
      TypeInfo t = new TypeInfo();
      t.name = "TIMESTAMP";
      t.sqlType = Types.TIMESTAMP;
      t.precision = 11;
      t.createFormat = "TIMESTAMP";
      t.createParams = null;
      t.genericType = "TIMESTAMP";
      t.fixedSize = true;
      t.creatable = true;
      t.literalPrefix = null;
      t.literalSuffix = null;
      vec.add(t);
    }
    {
        // Not creatable, and pairs with convertValue, which sends values of type 66647 as strings.
        TypeInfo t = new TypeInfo();
        t.name = "VARCHAR2(36)";
        t.sqlType = 66647;
        t.precision = 36;
        t.createFormat = "VARCHAR2({0})";
        t.createParams = null;
        t.genericType = "UUID";
        t.fixedSize = false;
        t.creatable = false;
        t.literalPrefix = null;
        t.literalSuffix = null;
        vec.add(t);
    }
    return vec;
  }

  /**
   * Servers with a major version above 11 use the base ordering. Otherwise delta columns are
   * ordered with ordinary columns first and large ones last, where large means an existing VARCHAR
   * over 4000 or a BINARY. Delta columns missing from the target are left out, option 4 leaves out
   * the large ones as well, and unused slots are filled with -1.
   */
  @Override
  protected Integer[] orderColumnIndexes(ColumnInfo3[] existingColumns,
                                                      ColumnInfo3[] deltaColumns,
                                                      AlterOptions alterOptions) throws
      Exception {
    if (getServerVersion().major > 11)
    {
      return super.orderColumnIndexes(existingColumns, deltaColumns,
                                      alterOptions);
    }
    // Example: delta columns A (VARCHAR 100), B (BINARY), C (not in the target) and D (INTEGER)
    // give [0, 3, 1, -1]; with option 4 set they give [0, 3, -1, -1].
    Integer[] indexValues = new Integer[deltaColumns.length];
    Vector blobIdx = new Vector();
    Vector clobIdx = new Vector();
    for (int i = 0; i < deltaColumns.length; i++) {
      int idx = SqlTableOps.indexOfColumn(existingColumns,
                                             deltaColumns[i].getName(),
                                             alterOptions.nameMatchMode);
      if (idx == -1) {
        continue;
      }
      ColumnInfo3 column = existingColumns[idx];
      // Type and size are taken from the existing target column, not from the delta column.
      if ( ( (column.getDataType() == Types.VARCHAR) &&
            (column.getSize() > 4000))
          ||
          column.getDataType() == Types.BINARY) {
        blobIdx.add(i);
      } else {
        clobIdx.add(i);
      }
    }
    int ix = 0;
    for (int i = 0; i < clobIdx.size(); i++) {
      indexValues[ix] = (Integer) clobIdx.get(i);
      ix++;
    }
    if (!alterOptions.hasOption(4)) {
      for (int i = 0; i < blobIdx.size(); i++) {
        indexValues[ix] = (Integer) blobIdx.get(i);
        ix++;
      }
    }
    while (ix < indexValues.length) {
      indexValues[ix] = -1;
      ix++;
    }
    return indexValues;
  }

  @Override
  protected Hashtable parseConnectionUrl(String url) throws Exception {
    checkUrlPrefix(url, URL_PREFIXES);
    Hashtable props = new Hashtable();
    int pos = url.indexOf('@');
    if (pos != -1 && pos + 1 < url.length()) {
      String descInfo = url.substring(pos + 1);
      String parts[] = OsUtils.split(descInfo, true, ":");
      if (parts.length >= 1) {
        props.put("server", parts[0]);
      }
      if (parts.length >= 2) {
        int portPos = parts[1].indexOf("/");
        if (portPos == -1) {
          props.put("port", parts[1]);
        } else {
          String port = parts[1].substring(0, portPos);
          String sid = (portPos + 1 < parts[1].length()) ?
              parts[1].substring(portPos + 1) : "";
          props.put("port", port);
          props.put("sid", sid);
        }
      }
      if (parts.length >= 3) {
        if (!props.containsKey("sid")) {
          props.put("sid", parts[2]);
        }
      }
    }
    return props;
  }

  /**
   * Reads the upper-case forms of the aliases from getPrimaryKeys' query. The catalog is the fixed
   * name from getCatalogName, and the catalog and schema arguments are unused.
   */
  @Override
  protected PrimaryKeyInfo readPrimaryKeyRow(ResultCursor cursor,
                                                          String catalog,
                                                          String schema) throws
      Exception {
    return new PrimaryKeyInfo(cursor.getShort("KEY_SEQ"),
                                             cursor.getString("PK_NAME"),
                                             getCatalogName(cursor),
                                             cursor.getString(
        "TABLE_SCHEM"),
                                             cursor.getString(
        "TABLE_NAME"),
                                             cursor.getString(
        "COLUMN_NAME"), null);
  }

  /**
   * Foreign keys follow the same pattern: both catalog slots come from getCatalogName, and
   * DEFERRABILITY is the DECODE result from getCrossReference.
   */
  @Override
  protected ForeignKeyInfo readForeignKeyRow(ResultCursor cursor,
                                                          String catalog,
                                                          String schema) throws
      Exception {
    return new ForeignKeyInfo(cursor.getShort("KEY_SEQ"),
                                  getCatalogName(cursor),
                                  cursor.getString(
        "PKTABLE_SCHEM"),
                                  cursor.getString(
        "PKTABLE_NAME"),
                                  cursor.getString(
        "PKCOLUMN_NAME"),
                                  getCatalogName(cursor),
                                  cursor.getString(
        "FKTABLE_SCHEM"),
                                  cursor.getString(
        "FKTABLE_NAME"),
                                  cursor.getString(
        "FKCOLUMN_NAME"),
                                  cursor.getString(
        "PK_NAME"), cursor.getString(
        "FK_NAME"), cursor.
                                  getInt(
        "DEFERRABILITY"), null);
  }

  /**
   * Runs one anonymous PL/SQL block that deletes the table's rows and then drops it. An exception
   * with SQLCODE -942 is swallowed; any other is re-raised to the caller.
   */
  private void dropTableIfExists(TableRef tableRef) throws
      Exception {
    String temTable = quoteTableName(tableRef);
    String sck_delete = OsUtils.format(
                           "BEGIN\n" +
                           "  EXECUTE IMMEDIATE 'DELETE FROM {0}';" +
                           "  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n" +
                           "  EXCEPTION\n" +
                           "  WHEN OTHERS THEN\n" +
                           "  IF SQLCODE != -942 THEN\n" +
                           "    RAISE;\n" +
                           "  END IF;\n" +
                           "END;",
        new String[] {
        temTable});
    execute(new Command(new NameParser(sck_delete, null, StatementType.UNKNOWN), 1), new ItemList(), 0);
  }

  private String buildMergeStatement(String targetTable, String sourceTable,
      List<String> columnNames, int[] matchingColumns) throws Exception {
    String mergeSource = "B";
    String mergeTarget = "A";
    StringBuilder on = new StringBuilder();
    StringBuilder update = new StringBuilder();
    StringBuilder insertColumns = new StringBuilder();
    StringBuilder insertValues = new StringBuilder();
    for (int i = 0; i < columnNames.size(); i++) {
      String columnName = columnNames.get(i);
      if (insertColumns.length() > 0)
        insertColumns.append(",");
      insertColumns.append(quoteIdentifier(columnName));
      boolean noTarget = true;
      // A column counts as a key when its index appears anywhere in matchingColumns; it then goes
      // into ON and never into SET.
      for (int j = 0; j < matchingColumns.length; j++) {
        if (matchingColumns[j] != i) {
          continue;
        }
        noTarget = false;
        if (on.length() > 0)
          on.append(" AND ");
        on.append(mergeTarget).append(".");
        on.append(quoteIdentifier(columnName));
        on.append("=");
        on.append(mergeSource).append(".");
        on.append(quoteIdentifier(columnName));
        break;
      }
      if (noTarget) {
        if (update.length() > 0)
          update.append(",");
        update.append(mergeTarget).append(".");
        update.append(quoteIdentifier(columnName));
        update.append("=");
        update.append(mergeSource).append(".");
        update.append(quoteIdentifier(columnName));
      }
      if (insertValues.length() > 0)
        insertValues.append(",");
      insertValues.append(mergeSource).append(".");
      insertValues.append(quoteIdentifier(columnName));
    }
    String sql =
        "MERGE /*+ APPEND */ INTO " + targetTable + " " + mergeTarget +
        " USING " + sourceTable + " " + mergeSource + " ON (" + on.toString() +
        ")";
    if (update.length() > 0) {
      sql += " WHEN MATCHED THEN UPDATE SET " + update.toString();
    }
    sql += " WHEN NOT MATCHED THEN INSERT (" + insertColumns.toString() +
        ") VALUES (" + insertValues.toString() + ")";
    return sql;
  }

  /**
   * When p.getInsertNode() is null, the query is built unchanged. Otherwise the limit and offset
   * are applied by wrapping the query in a ROWNUM subquery. Limit 10 with offset 20 gives WHERE
   * row_number > 20 and row_number <= 30, offset 20 alone gives > 20, limit 10 alone gives <= 10,
   * and neither leaves the query unwrapped.
   */
  private String buildPagedQuery(NameParser p, ParamContext connectionString,
      DialectDef dialect) throws Exception {
    InsertNode insertNode = p.getInsertNode();
    SqlBuilder sqlBuilder = SqlBuilder.create(dialect);
    sqlBuilder.setContext(connectionString);
    if (insertNode == null) {
      return sqlBuilder.build(p.getSql());
    }
    {
      // rownum is assigned inside the inner select and aliased row_number, so the outer WHERE
      // filters on numbers that already exist.
      String sql0 = "SELECT * FROM ( SELECT sql.*, rownum row_number FROM ({0}) sql ) WHERE row_number {1}";
      if (intValue(insertNode.getLimit()) > 0 &&
          intValue(insertNode.getOffset()) > 0) {
        String predicate = "> " + intValue(insertNode.getOffset()) +
            " and row_number <= " +
            (intValue(insertNode.getLimit()) + intValue(insertNode.getOffset()));
        return OsUtils.format(sql0, new String[] {
                                     sqlBuilder.build(p.getSql()),
                                     predicate});
      }
      if (intValue(insertNode.getLimit()) <= 0 && intValue(insertNode.getOffset()) <= 0) {
        return sqlBuilder.build(p.getSql());
      }
      if (intValue(insertNode.getOffset()) > 0) {
        String predicate = "> " + intValue(insertNode.getOffset());
        return OsUtils.format(sql0, new String[] {
                                     sqlBuilder.build(p.getSql()),
                                     predicate});
      }
      if (intValue(insertNode.getLimit()) > 0) {
        String predicate = "<= " + intValue(insertNode.getLimit());
        sql0 = OsUtils.format(sql0, new String[] {
                                     sqlBuilder.build(p.getSql()),
                                     predicate});
        return sql0;
      }
      return sqlBuilder.build(p.getSql());
    }
  }

  /**
   * The catalog is used only for logging. Filters on owner and synonym name are added for
   * whichever is non-empty; with neither, every row of ALL_SYNONYMS is read. Rows with a null
   * TABLE_OWNER are skipped. Each remaining row becomes a Table of type TABLE named after the
   * synonym, whose info list records the target table and owner under the two synonym keys.
   */
  private Table[] findSynonyms(String catalog, String schema, String synonym) throws
      Exception {
    ensureConnected();
    schema = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schema) : schema;
    if (!OsUtils.isEmpty(synonym)) {
      synonym = truncateName(synonym, maxTableNameLength);
      synonym = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(synonym) : synonym;
    }
    log(OsUtils.format("Invoking getSynonyms({0}, {1})", new String[] {
      catalog, schema
    }), 5);

    ItemList params = new ItemList();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM ALL_SYNONYMS");
    if (!OsUtils.isEmpty(synonym) && !OsUtils.isEmpty(schema)) {
    sql.append(" WHERE OWNER = :OWNER AND SYNONYM_NAME = :SYNONYM_NAME");
    params.add(new ParamInfo("OWNER", schema));
    params.add(new ParamInfo("SYNONYM_NAME", synonym));
    } else if (!OsUtils.isEmpty(schema)) {
      sql.append(" WHERE OWNER = :OWNER");
      params.add(new ParamInfo("OWNER", schema));
    } else if (!OsUtils.isEmpty(synonym)) {
      sql.append(" WHERE SYNONYM_NAME = :SYNONYM_NAME");
      params.add(new ParamInfo("SYNONYM_NAME", synonym));
    }

    ResultCursor cursor = executeQuery(sql.toString(), params);
    ArrayList tables = new ArrayList();
    try {
    while (cursor.next()) {
      String synonymName = cursor.getString("SYNONYM_NAME");
      String databaseName = cursor.getString("OWNER");
      String tableNamePattern = cursor.getString(
          "TABLE_NAME");
      String tableSchema = cursor.getString("TABLE_OWNER");
      if (tableSchema != null) {
        List<String> info = new ArrayList<String> (4);
        info.add(SYNONYM_TABLE_NAME_KEY);
        info.add(tableNamePattern);
        info.add(SYNONYM_TABLE_SCHEMA_KEY);
        info.add(tableSchema);
        tables.add(new Table(getCatalogName(cursor), databaseName,
                                  synonymName, "TABLE", null, null, false, info));
      }
    }
    } finally {
      // The cursor is closed even when reading a row throws.
      cursor.close();
    }
    return (Table[]) tables.toArray(new Table[tables.size()]);
  }

  /**
   * Resolves the first synonym with this name in the schema and reads its target's columns through
   * getColumns3. Each column is then copied with schema and table replaced by the requested ones,
   * so callers see it under the synonym. Returns an empty array, never null, when there is no
   * synonym or no columns. Since getColumns3 falls back here again, a target that also has no
   * columns triggers another synonym lookup under the target's name.
   */
  private ColumnInfo3[] getColumnsViaSynonym(String catalogPattern,
      String schemaPattern, String tableNamePattern)
      throws Exception {
    ensureConnected();
    catalogPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(catalogPattern) : catalogPattern;
    schemaPattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(schemaPattern) : schemaPattern;
    tableNamePattern = truncateName(tableNamePattern, maxTableNameLength);
    tableNamePattern = metaDataConfig.usesUpperCase() ? OsUtils.toUpper(tableNamePattern) : tableNamePattern;

    ColumnInfo3[] columns = null;
    Table synonym = null;
    if (!OsUtils.isEmpty(tableNamePattern)) {
      Table[] synonyms = findSynonyms(catalogPattern, schemaPattern, tableNamePattern);
      if (synonyms != null && synonyms.length > 0)
        synonym = synonyms[0];
    }

    if (synonym != null) {
      String tableName = synonym.getInfo(SYNONYM_TABLE_NAME_KEY);
      // The nested getColumns3 resets primaryKeyColumn to the target table's key column, and the
      // copied identity flags come from that.
      columns = getColumns3(null, synonym.getInfo(SYNONYM_TABLE_SCHEMA_KEY), tableName);
    }
    ArrayList allColumns = new ArrayList();
    if (columns != null && columns.length > 0) {
      for (int i = 0; i < columns.length; i++) {
        ColumnInfo3 column = columns[i];
        ColumnInfo3 c = ColumnInfo3.copyOf(column,
                        column.getOrdinalPosition(),
                        column.getCatalog(),
                        schemaPattern,
                        tableNamePattern,
                        column.getLabel(),
                        column.getName(),
                        column.getSystemTypeName(),
                        column.getDataType(),
                        0,
                        column.getSize(),
                        column.getFormattedLength(),
                        column.getScale(),
                        column.isComputed(),
                        column.isSearchable(),
                        column.isCaseSensitive(),
                        column.isNullable(),
                        column.isReadOnly(),
                        column.isKey(),
                        column.isIdentity(),
                        column.getDescription(),
                        column.getExtraInfo());
        allColumns.add(c);
      }
    }
    return (ColumnInfo3[]) allColumns.toArray(new ColumnInfo3[allColumns.size()]);
  }

  /**
   * Writer whose size check is changed for long VARCHAR output columns; all other columns keep the
   * base behavior.
   */
  private class VarcharLimitMapper extends CacheTableWriter {
    public VarcharLimitMapper(
        ReplicatedAccess AccessB,
        ExecutionContext saveParams) {
      super(AccessB, saveParams,
            1);
    }

    @Override
    protected int compareColumnSizes(
        ColumnInfo3 sourceColumn, ColumnInfo3 outputColumn,
        int diff) {
      // Returning 0 bypasses the base comparison for VARCHAR output columns with a size over 255,
      // and the source column and diff are then ignored.
      if (
          (outputColumn.getDataType() == Types.VARCHAR) &&
          (outputColumn.getSize() > 255)) {
        return 0;
      }
      return super.compareColumnSizes(sourceColumn, outputColumn, diff);
    }
  }

  /**
   * Case-insensitive check that is true when the text contains "oracle database" or one of the
   * driver class names, or equals DRIVER_CLASS_DEFAULT. Null or empty text gives false.
   */
  public static boolean isOracleUrl(String url) {
    return !OsUtils.isEmpty(url) &&
        (OsUtils.containsIgnoreCase(url, "oracle database") ||
         OsUtils.containsIgnoreCase(url, "oracle.jdbc.OracleDriver") ||
         OsUtils.containsIgnoreCase(url, DRIVER_CLASS_PUBLIC) ||
         OsUtils.containsIgnoreCase(url, LEGACY_DRIVER_CLASS) ||
         OsUtils.equalsIgnoreCase(url, DRIVER_CLASS_DEFAULT)
            )
        ;
  }

  /**
   * Turns the raw NUMBER bytes at offset into a three-element array: [0] a Boolean sign, [1] an
   * Integer count and [2] the digit string. Lengths from 1 to 21 are accepted, and the array must
   * hold at least length bytes. The sign comes from the top bit of the first byte.
   */
  public static Object[] decodeOracleNumber(byte[] oraBytes, int offset, int length) throws Exception {
    final int positive = 0xff;
    final int negative = 0x65;
    final boolean checkSignBit = true;
    final boolean zeroHandled = true;
    final int negativeNumberSuffix = 0x66;
    final int positivePrefix = 0xc1;
    final int negativePrefix = 0x3e;
    final int positiveDigitDelta = 1;
    final int negativeDigitSubtract = 101;
    final String specialZeroValue = "99999999999999999999999999999999999999";
    int idxSign = 0;
    int idxExp = 1;
    int idxMant = 2;
    Object[] deVal = new Object[3];
    if (oraBytes == null || oraBytes.length < length || 0 >= length || length >= 22) {
      throw new Exception("Invalid Oracle Decimal internal format was found.");
    }
    boolean bPositive = ((oraBytes[0 + offset] & positive) & 0x80) > 0 ? true : false;
    // A one-byte 0x80 yields mantissa "0". A one-byte zero, and the two-byte pair matching
    // positive then negative, yield specialZeroValue, in each case with a count of 0.
    if(length == 1 && zeroHandled && (oraBytes[0 + offset] & positive) == 0x80) {
      deVal[idxSign] = bPositive;
      deVal[idxExp] = 0;
      deVal[idxMant] = "0";
      return deVal;
    }
    if(length == 1 && (oraBytes[0 + offset] & positive) == 0) {
      deVal[idxSign] = bPositive;
      deVal[idxExp] = 0;
      deVal[idxMant] = specialZeroValue;
      return deVal;
    }
    if(length == 2 && (oraBytes[0 + offset] & positive) == positive
       && (oraBytes[1 + offset] & positive) == negative) {
      deVal[idxSign] = bPositive;
      deVal[idxExp] = 0;
      deVal[idxMant] = specialZeroValue;
      return deVal;
    }
    // The exponent comes from the first byte: for positive numbers it is the byte minus
    // positivePrefix, for negative ones negativePrefix minus the byte.
    int iExp = ((bPositive) ? ((oraBytes[0 + offset] & positive) - positivePrefix) :
                (negativePrefix - ((oraBytes[0 + offset] & positive))));
    // For negative numbers, a final byte equal to negativeNumberSuffix is not part of the
    // mantissa, and the boundary stops before it.
    int iMantBoundary = (((bPositive) || !checkSignBit) ? (length + offset) :
                         (((oraBytes[(length + offset - 1)] & positive) == negativeNumberSuffix) ?
                          (length + offset - 1) : (length + offset)));
    StringBuilder strMant = new StringBuilder();
    for (int i = offset + 1; i < iMantBoundary; i++) {
      // Each mantissa byte becomes two decimal digits: the byte minus 1 for positive numbers, and
      // 101 minus the byte for negative ones. Only the first pair loses a leading zero, so 05
      // becomes 5 there but stays 05 later.
      int iByte = ((bPositive) ? ((oraBytes[i] & positive) - positiveDigitDelta) :
                   (negativeDigitSubtract - (oraBytes[i] & positive)));
      String strByte = String.format("%02d", iByte);
      if (i == offset + 1 && strByte.indexOf('0') == 0) {
        strByte = strByte.substring(1);
      }
      strMant.append(strByte);
    }
    // With n mantissa bytes (iMantBoundary - offset - 1), every branch works out to 2 * (iExp + 1
    // - n). iExp 0 with n 2 gives -2, iExp 2 with n 1 gives 4, and iExp + 1 equal to n gives 0.
    int iOfPointMoves;
    if (iExp < 0) {
      iOfPointMoves = -( ( (iMantBoundary - offset - 1) + -(iExp + 1) ) * 2);
    } else if ( (iMantBoundary - offset - 1) - (iExp + 1) > 0) {
      iOfPointMoves = -( ( (iMantBoundary - offset - 1) - (iExp + 1) ) * 2);
    } else if ( (iMantBoundary - offset - 1) - (iExp + 1) < 0) {
      iOfPointMoves = -( (iMantBoundary - offset - 1) - (iExp + 1) ) * 2;
    } else {
      iOfPointMoves = 0;
    }
    deVal[idxSign] = bPositive;
    deVal[idxExp] = iOfPointMoves;
    deVal[idxMant] = strMant.toString();
    return deVal;
  }

}
