/*
 * MariaDB flavour of ReplicatedAccess: it names the driver class, builds and parses jdbc:mariadb
 * URLs, and overrides type mapping and value reading for this server. Metadata calls first run
 * checkConnection, then use the JDBC DatabaseMetaData of the open connection. Merge and temp-table
 * operations quote each table part first, then build SQL text and run it through executeStatement.
 * createTempTable copies a table's structure by reading SHOW CREATE TABLE and putting the new name
 * into the returned DDL. getColumnTypes lists the native types offered for column creation, each
 * tied to a java.sql.Types code or to 66647 for UUID.
 */
package ValvoTo;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MariaDbAdapter extends ReplicatedAccess {
   /**
    * getDriver and isMariaDb repeat this same literal instead of using the constant, so changing
    * it here alone does not change them.
    */
   public static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
   public static final String CONNECTION_CLASS = "org.mariadb.jdbc.MariaDbConnection";
   /**
    * Prefixes that parseProperties strips before it applies the URL template.
    */
   private static final String[] URL_PREFIXES = new String[]{"jdbc:mariadb:"};
   /**
    * parseProperties passes the same template as a literal, so editing this constant alone does
    * not change parsing.
    */
   private static final String URL_TEMPLATE = "${Server}:${Port}/${Database}";

   public MariaDbAdapter(ConnectionProperties4 pd) {
      super(pd);
   }

   /**
    * Extends the inherited settings so that database and server are required and the driver is
    * marked enabled. The result is also stored in this.settings.
    */
   @Override
   public DriverSettings createProperties() {
      this.settings = super.createProperties();
      this.settings.requiredProperties = new String[]{"database", "server"};
      this.settings.enabled = true;
      return this.settings;
   }

   /**
    * Catalogs come from DatabaseMetaData.getCatalogs on the live connection, wrapped in a
    * ResultCursor and converted by readCatalogs. The call is traced at log level 5.
    */
   @Override
   public CatalogInfo[] getCatalogs5() throws Exception {
      this.checkConnection();
      this.log("Invoking getCatalogs()", 5);
      return this.readCatalogs(new ResultCursor(this.connection.getMetaData().getCatalogs()));
   }

   /**
    * Schemas are fetched for the given catalog with a null schema pattern, which in JDBC means the
    * schema name does not narrow the search.
    */
   @Override
   public SchemaInfo[] getSchemas5(String catalog) throws Exception {
      this.checkConnection();
      this.log(OsUtils.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
      return this.readSchemas(new ResultCursor(this.connection.getMetaData().getSchemas(catalog, null)), catalog);
   }

   /**
    * Only the options handed to super are changed. For example, when operation 1 is present and
    * flags are 0x21, the flags become 0x01, so every other requested change still runs.
    */
   @Override
   public ChangeInfo alterColumn(DataSet ds, TableRef table, AlterOptions ao) throws Exception {
      AlterOptions ap = ao.clone();
      if (ap.hasOperation(1) && ap.hasFlag(32)) {
         // the data type change is dropped and only a warning is logged
         ap.flags &= ~0x20;
         // Logged at level 2 with a prefix of the form "[<logId>|Q-Id]\t[SQL |Cache ] ".
         this.logMessage(2, new StringBuilder().append("[").append(this.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Cache ").append("] ").toString(), "The column data type alteration is disabled.", null);
      }

      return super.alterColumn(ds, table, ap);
   }

   /**
    * Builds one merge statement from source into target through the dialect. Databases without
    * merge support get UnsupportedFeatureException before any query runs.
    */
   @Override
   public void mergeTable(TableRef source, TableRef target, AlterOptions options) throws Exception {
      if (!this.supportsMerge()) {
         throw new UnsupportedFeatureException(MessageFormatter2.format("The merge operation is not supported in {0} data base.", new Object[]{this.getName()}));
      } else {
         // Each part of the source reference is quoted before the column lookup, so getColumns
         // receives the quoted schema, table and name values.
         source = new TableRef(this.quoteIdentifier(source.getSchema()), this.quoteIdentifier(source.getTable()), this.quoteIdentifier(source.getName()));
         ColumnInfo3[] items = this.getColumns(source.getSchema(), source.getTable(), source.getName());
         List names = new ArrayList();
         List positions = new ArrayList();

         // Collects every column name in order, plus the zero-based positions of the key columns.
         // For columns id (key), name and ts, this gives names [id, name, ts] and keys [0].
         for(int o = 0; o < items.length; ++o) {
            ColumnInfo3 item = items[o];
            names.add(item.getColumnName());
            if (item.isKey()) {
               positions.add(o);
            }
         }

         // Unboxes the collected positions into the int array that buildMergeQuery takes.
         int[] keys = new int[positions.size()];

         for(int k = 0; k < keys.length; ++k) {
            keys[k] = (Integer)positions.get(k);
         }

         String query = this.dialect.buildMergeQuery(this.quoteTable(source), this.quoteTable(target), names, keys);
         this.executeStatement(new ExecutableStatement(new NameParser(query, null, StatementType.UNKNOWN), 1), null, 0);
      }
   }

   /**
    * Creates table "to" with the same definition as "table" by rewriting its CREATE TABLE text,
    * and returns the quoted reference. When flush is true it drops "to" first.
    */
   @Override
   public TableRef createTempTable(TableRef table, TableRef to, boolean flush, AlterOptions options) throws Exception {
      to = new TableRef(this.quoteIdentifier(to.getSchema()), this.quoteIdentifier(to.getTable()), this.quoteIdentifier(to.getName()));
      String name = this.quoteTable(to);
      if (flush) {
         // IF EXISTS makes the drop a no-op when the target table does not exist yet.
         this.executeStatement(new ExecutableStatement(new NameParser("DROP TABLE IF EXISTS " + name, null, StatementType.UNKNOWN), 1), null, 0);
      }

      String createTableQuery = null;
      ResultCursor result = null;

      try {
         // SHOW CREATE TABLE returns the full DDL in the "Create Table" column of its result row.
         result = this.executeQuery("SHOW CREATE TABLE " + this.quoteTable(table), null);
         if (result.next()) {
            String ddlStatement = result.getString("Create Table");
            // A row with empty DDL aborts with an error that names both the temp table and the
            // original table.
            if (OsUtils.isNullOrEmpty(ddlStatement)) {
               throw MessageFormatter2.createException(this.getName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{name, OsUtils.formatArg("Unable to retrieve the create table information for the original table '{0}'.", table.getDisplayName())});
            }

            createTableQuery = this.rewriteCreateTable(ddlStatement, name);
         }
      } finally {
         // The cursor is closed whether reading or rewriting the DDL succeeded or threw.
         if (result != null) {
            result.close();
         }

      }

      // The rewritten DDL runs only after the cursor has been closed.
      this.executeStatement(new ExecutableStatement(new NameParser(createTableQuery, null, StatementType.UNKNOWN), 1), null, 0);
      return to;
   }

   @Override
   protected String getName() {
      // This name is the source in every SqlException and error message this adapter raises.
      return "Maria";
   }

   /**
    * The version and path arguments are ignored, and the driver is loaded by its fixed class name.
    */
   @Override
   protected DriverLoader getDriver(String preVersion, String postVersion, HashMap<String, String> pathProps) throws Exception {
      return DriverLoader.load("org.mariadb.jdbc.Driver");
   }

   @Override
   protected QueryInterceptor createHelper() {
      return new QueryInterceptor(this, true, true);
   }

   /**
    * Catalog names are read from the TABLE_CATALOG column of the metadata cursor.
    */
   @Override
   protected String getCatalogName(ResultCursor rs) throws Exception {
      return rs.getString("TABLE_CATALOG");
   }

   @Override
   protected String buildUrl(HashMap<String, String> pathProps) throws Exception {
      StringBuffer url = new StringBuffer();
      String server = pathProps.get("server");
      if (server != null && server.length() > 0) {
         url.append("jdbc:mariadb://").append(server).append(":");
         String port = pathProps.get("port");
         if (port != null && port.length() > 0) {
            url.append(port).append("/");
            // The database name and its trailing "?" are appended only when a database is given.
            String db = pathProps.get("database");
            if (db != null && db.length() > 0) {
               url.append(db).append("?");
            }

            String user = pathProps.get("user");
            if (user != null && user.length() > 0) {
               // A user parameter is followed by "&" so that a password parameter can come after
               // it.
               url.append("user=").append(user).append("&");
            }

            String password = pathProps.get("password");
            if (password != null && password.length() > 0) {
               url.append("password=").append(password);
            }

            return url.toString();
         } else {
            throw new SqlException(this.getName(), "To connect please provide a value for port.");
         }
      } else {
         throw new SqlException(this.getName(), "You must provide a server to connect.");
      }
   }

   /**
    * For additionalPart "id" this yields SELECT LAST_INSERT_ID() AS `id` FROM followed by the
    * quoted catalog, schema and table. The alias is quoted with backticks.
    */
   @Override
   protected String lastInsertIdQuery(String additionalPart, String catalog, String schema, String table) throws Exception {
      return OsUtils.format("SELECT LAST_INSERT_ID() AS `{0}` FROM {1}", new String[]{additionalPart, this.quoteTable(new TableRef(catalog, schema, table))});
   }

   /**
    * DateCalculator values are converted first, whatever their type code, using the convertDates
    * setting. All other values go to super except the type handled in the last branch.
    */
   @Override
   protected Object convertValue(Object value, int type, int neededType) throws Exception {
      if (value instanceof DateCalculator) {
         return this.convertDate((DateCalculator)value, this.convertDates);
      } else if (type != 66647) {
         return super.convertValue(value, type, neededType);
      } else {
         // 66647 is the UUID type code
         return value.toString();
      }
   }

   @Override
   protected int mapSqlType(int sqlType) {
      // LONGVARBINARY, BINARY and VARBINARY all map to BINARY. BLOB is kept as is instead of
      // going to super.
      if (sqlType != java.sql.Types.LONGVARBINARY && sqlType != java.sql.Types.BINARY && sqlType != java.sql.Types.VARBINARY) {
         return sqlType == java.sql.Types.BLOB ? java.sql.Types.BLOB : super.mapSqlType(sqlType);
      } else {
         return java.sql.Types.BINARY;
      }
   }

   // replaces the original table name in the DDL with the given table name
   private String rewriteCreateTable(String createTableQuery, String temporaryTable) throws Exception {
      // The reader consumes CREATE, TABLE and the original identifier, which may be quoted.
      // Everything after its position, such as the column list and table options, is kept verbatim
      // after the new name.
      SqlFormatter reader = new SqlFormatter(createTableQuery);
      reader.expect("CREATE");
      reader.expect("TABLE");
      LiteralCheck.skipIdentifier(reader, this.dialect.getQuoteCharacter());
      return "CREATE TABLE " + temporaryTable + " " + createTableQuery.substring(reader.getPosition());
   }

   /**
    * rSlot is zero-based while JDBC columns start at 1, hence the +1. LONGVARBINARY (-4) comes
    * back as a stream, LONGVARCHAR (-1) as a string, and TIMESTAMP (93) as a Timestamp or its
    * converted form.
    */
   @Override
   protected Object readValue(ResultSet rs, int rSlot, int columnType) throws Exception {
      if (columnType == -4) {
         return rs.getBinaryStream(rSlot + 1);
      } else if (columnType == -1) {
         return rs.getString(rSlot + 1);
      } else if (columnType == 93) {
         Timestamp tm = rs.getTimestamp(rSlot + 1);
         if (this.convertDates) {
            // A NULL timestamp stays null instead of being passed to convertTimestamp.
            return tm != null ? this.convertTimestamp(tm) : null;
         } else {
            return tm;
         }
      } else {
         return super.readValue(rs, rSlot, columnType);
      }
   }

   /**
    * Each entry ties a native type name to a type code and a create format. The {0} and {1}
    * placeholders in createFormat line up with the names listed in createParams.
    */
   @Override
   protected Vector getColumnTypes() {
      Vector r = new Vector();
      // VARCHAR and LONGTEXT share sqlType 12, and LONGTEXT is the one with primaryMapping true.
      TypeInfo next = new TypeInfo();
      next.name = "VARCHAR";
      next.sqlType = 12;
      next.precision = 255;
      next.createFormat = "VARCHAR({0})";
      next.createParams = "length";
      next.genericName = "VARCHAR";
      next.primaryMapping = false;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "LONGTEXT";
      next.sqlType = 12;
      next.precision = Integer.MAX_VALUE;
      next.createFormat = "LONGTEXT";
      next.createParams = null;
      next.genericName = "VARCHAR";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      // BIT is registered under sqlType 16, the java.sql.Types BOOLEAN code.
      next = new TypeInfo();
      next.name = "BIT";
      next.sqlType = 16;
      next.precision = 5;
      next.createFormat = "BIT";
      next.createParams = null;
      next.genericName = "BIT";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      // LONGBLOB uses the BINARY code -2, which is the code mapSqlType folds all the binary types
      // into.
      next = new TypeInfo();
      next.name = "LONGBLOB";
      next.sqlType = -2;
      next.precision = Integer.MAX_VALUE;
      next.createFormat = "LONGBLOB";
      next.createParams = null;
      next.genericName = "BINARY";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "BIGINT";
      next.sqlType = -5;
      next.precision = 19;
      next.createFormat = "BIGINT";
      next.createParams = null;
      next.genericName = "BIGINT";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "INT";
      next.sqlType = 4;
      next.precision = 10;
      next.createFormat = "INT";
      next.createParams = null;
      next.genericName = "INTEGER";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "SMALLINT";
      next.sqlType = 5;
      next.precision = 5;
      next.createFormat = "SMALLINT";
      next.createParams = null;
      next.genericName = "SMALLINT";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "FLOAT";
      next.sqlType = 6;
      next.precision = 24;
      next.createFormat = "FLOAT";
      next.createParams = null;
      next.genericName = "FLOAT";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "DOUBLE";
      next.sqlType = 8;
      next.precision = 53;
      next.createFormat = "DOUBLE";
      next.createParams = null;
      next.genericName = "DOUBLE";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      // Like the UUID entry, DECIMAL has directMapping false. It is the only entry that supplies
      // defaults for its two parameters: precision 30 and scale 0.
      next = new TypeInfo();
      next.name = "DECIMAL";
      next.sqlType = 3;
      next.precision = 65;
      next.createFormat = "DECIMAL({0}, {1})";
      next.createParams = "precision, scale";
      next.genericName = "DECIMAL";
      next.primaryMapping = true;
      next.directMapping = false;
      next.defaultPrecision = "30";
      next.defaultScale = "0";
      r.add(next);
      next = new TypeInfo();
      next.name = "DATE";
      next.sqlType = 91;
      next.precision = 3;
      next.createFormat = "DATE";
      next.createParams = null;
      next.genericName = "DATE";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "TIME";
      next.sqlType = 92;
      next.precision = 5;
      next.createFormat = "TIME";
      next.createParams = null;
      next.genericName = "TIME";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      next = new TypeInfo();
      next.name = "DATETIME";
      next.sqlType = 93;
      next.precision = 8;
      next.createFormat = "DATETIME";
      next.createParams = null;
      next.genericName = "TIMESTAMP";
      next.primaryMapping = true;
      next.directMapping = true;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      // Type code 66647 maps to a 36-character VARCHAR, and convertValue turns values of this type
      // into strings.
      next = new TypeInfo();
      next.name = "VARCHAR(36)";
      next.sqlType = 66647;
      next.precision = 36;
      next.createFormat = "VARCHAR({0})";
      next.createParams = null;
      next.genericName = "UUID";
      next.primaryMapping = false;
      next.directMapping = false;
      next.defaultPrecision = null;
      next.defaultScale = null;
      r.add(next);
      return r;
   }

   /**
    * Removes the jdbc:mariadb: prefix, fits the rest to the Server, Port and Database template,
    * and has ReplicationLogger.parseUrl split it into a table of properties.
    */
   @Override
   protected Hashtable parseProperties(String url) throws Exception {
      String orgUrl = this.stripPrefix(url, URL_PREFIXES);
      orgUrl = OsUtils.applyTemplate(orgUrl, "${Server}:${Port}/${Database}");
      return ReplicationLogger.parseUrl(orgUrl);
   }

   /**
    * Null or empty input returns false; otherwise the type is compared without regard to case
    * against "MARIA" and the driver class name.
    */
   public static boolean isMariaDb(String dbType) {
      return !OsUtils.isNullOrEmpty(dbType) && (OsUtils.matchesIgnoreCase(dbType, "MARIA") || OsUtils.matchesIgnoreCase(dbType, "org.mariadb.jdbc.Driver"));
   }
}
