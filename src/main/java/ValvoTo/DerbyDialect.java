/*
 * Adapts the replicated access layer to an embedded, file-based Derby database. It builds and
 * parses jdbc:derby: URLs, supplies a single fixed catalog and a table of native types, and maps
 * values and type codes between the generic layer and Derby. Metadata lookups normalize schema and
 * table case before delegating when the database reports case normalization. buildSql emits RENAME
 * TABLE itself and hands other statements to the optional mapper and the SQL builder, while the
 * nested interceptor rewrites INDEXOF into LOCATE and moves insert limits into a paging clause.
 * Merge and create-like operations build SQL text and run it through execute.
 */
package ValvoTo;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DerbyDialect extends ReplicatedAccess {

	public static final String CONNECTION_CLASS_NAME = "org.apache.derby.jdbc.EmbeddedConnection";
	/** The name of the embedded connection class. */
	public static final String EMBED_CONNECTION_CLASS_NAME = "org.apache.derby.impl.jdbc.EmbedConnection";

	/** The name of the embedded driver class. */
	public static final String DRIVER_CLASS_NAME = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Prefix list that parseUrl passes to stripPrefix; buildUrl writes the same prefix when it
     * assembles a URL.
     */
    private static final String[] URL_PREFIXES = {"jdbc:derby:"};
    public DerbyDialect(ConnectionProperties4 properties){
        super(properties);
    }

	@Override
	public DialectFeatures getFeatures(){
		// Stores the base result in the inherited features field before adjusting it, so the field
		// and the return value are the same object. The only connection property is file, and the
		// dialect is flagged embedded and file-based.
		features= super.getFeatures();
		features.propertyNames=new String[]{"file"};
		features.embedded=true;
		features.fileBased=true;
		return features;
	}

    @Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// Needs an open connection, but no catalog query is made: the result is always one entry
		// with a fixed name and a null second argument.
		checkConnection();
		log("Invoking getCatalogs()", 5);
		log("Single Catalog:Acme", 5);
		CatalogInfo[] catalogs = new CatalogInfo[1];
		catalogs[0]=new CatalogInfo("Acme",null);
		return catalogs;
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		checkConnection();
		log(OsUtils.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
		// DatabaseMetaData.getSchemas gets a null schema pattern, so no schema filter is applied.
		// The catalog is passed on to readSchemas together with the cursor.
		ResultCursor result = new ResultCursor(
			connection.getMetaData().getSchemas(catalog, null));
		return readSchemas(result, catalog);
	}

    /**
     * Method to get a list of ColumnInfo for table.
     *
     * @param catalog Catalog object name
     * @param schema  Schema object name
     * @param table   Table name
     * @return The ColumnInfo array
     * @throws Exception SQL exception
     */
    @Override
    public ColumnInfo3[] getColumns(final String catalog, final String schema, final String table) throws Exception {
        // Schema and table are normalized only when db reports case normalization, so a name typed
        // in another case can match the stored form before the base class queries metadata. The
        // catalog is passed unchanged.
        final String schemaNormailzed = db.isCaseNormalized() ? OsUtils.normalizeCase(schema) : schema;
        final String tableNormalized = db.isCaseNormalized() ? OsUtils.normalizeCase(table) : table;
        return super.getColumns(catalog, schemaNormailzed, tableNormalized);
    }

    /**
     * Method to get a list of ColumnInfo object for table.
     *
     * @param catalog Catalog object name
     * @param schema  Schema object name
     * @param table   Table name
     * @return The ColumnInfo array
     * @throws Exception throw SQL Exception
     */
    @Override
    public ColumnInfo4[] getColumnInfos(final String catalog, final String schema, final String table) throws Exception {
        // Same normalization rule as getColumns, applied to table and schema; the catalog is left
        // as given.
        final String usedTable = db.isCaseNormalized() ? OsUtils.normalizeCase(table) : table;
        return super.getColumnInfos(catalog, db.isCaseNormalized() ? OsUtils.normalizeCase(schema) : schema, usedTable);
    }

    @Override
    public ColumnMeta2[] getColumnMetas(final String catalog, final String schema, final String table) throws Exception {
        // Same rule again for column metadata, with the normalization decided separately for
        // schema and for table.
        return super.getColumnMetas(catalog, db.isCaseNormalized() ? OsUtils.normalizeCase(schema) : schema, db.isCaseNormalized() ? OsUtils.normalizeCase(table) : table);
    }

    /**
     * Method to construct the SQL command for a statement
     *
     * @param sqlNode  statement to build the command for
     * @return String The SQL command.
     * @throws Exception exception if an error happens
     */
    @Override
    public String buildSql(final SqlNode sqlNode) throws Exception {
        // A table rename gets Derby's own RENAME TABLE statement.
        if (sqlNode != null && sqlNode instanceof RenameStatement
                && ((RenameStatement) sqlNode).getAction() instanceof RenameSource) {
            final RenameSource rename = (RenameSource) ((RenameStatement) sqlNode).getAction();
            // Both the table path and the new name pass through quote. The mapper and sqlBuilder
            // are bypassed for this statement kind.
            return OsUtils.format("RENAME TABLE {0} TO {1}", new String[]{
                    quote(((RenameStatement) sqlNode).getName()), quote(rename.getNewName())});
        }

        // Any other statement goes through the SQL builder.
        final NameParser q = new NameParser(sqlNode);

        // The mapper is optional; map returns nothing, so any change it makes is applied to the
        // parsed statement in place before the builder renders it.
        if (mapper != null) {
            mapper.map(q);
        }

        return sqlBuilder.build(q);
    }

    @Override
    public ChangeInfo alterTable(DataSet dataSet, final PropertyPath pi, final AlterOptions alterOptions) throws Exception {
        // The flag change below is made on the result of clone() rather than on alterOptions
        // directly.
        AlterOptions options = alterOptions.clone();
        if (options.hasChange(1) && options.hasAction(32)) {
            // Clears only bit 0x20 (32) of flags, e.g. 0x23 becomes 0x03. This is the bit the log
            // line reports as a disabled column data type alteration; other flags are passed on
            // untouched.
            options.flags = options.flags & ~0x20;
            log(2,
                    "["
                            + getQueryId() + "|Q-Id]" + '\t' + '['
                            + "SQL " + '|' + "Cache " + ']' + ' ',
                    "The column data type alteration is disabled.", null);
        }
        return super.alterTable(dataSet, pi, options);

    }

    @Override
    public void merge(PropertyPath mergePi, PropertyPath resultPi, AlterOptions alterOptions) throws Exception {
        // Fails before any SQL is built when supportsMerge reports no support; the message names
        // the product returned by getProductName.
        if (!supportsMerge())
            throw new UnsupportedFeatureException(
                    MessageFormatter2.format("The merge operation is not supported in {0} data base.", new Object[]{getProductName()}));

        final PropertyPath resultPiNormal = new PropertyPath(quote(resultPi.getSchema()),
                quote(resultPi.getTable()), quote(resultPi.getName()));
        // Columns are read through this class's getColumns, so case normalization applies when the
        // database reports it.
        ColumnInfo3[] colList = getColumns(resultPi.getSchema(), resultPi.getTable(),
                resultPi.getName());
        List<String> columns_List = new ArrayList<String>();
        List<Integer> primaryCols = new ArrayList<Integer>();
        int colListLen = colList.length;
        // Collects every column name in the order getColumns returns them and remembers the array
        // index of each primary-key column. E.g. columns ID, NAME, CODE with ID and CODE as keys
        // give indexes 0 and 2.
        for (int i = 0; i < colListLen; i++) {
            ColumnInfo3 col = colList[i];
            columns_List.add(col.getColumnName());
            if (col.isPrimaryKey())
                primaryCols.add(i);
        }
        int k = 0;
        // Unboxes the key indexes into the int[] that buildMerge takes; with no key columns the
        // array is empty.
        int[] primaryColRef = new int[primaryCols.size()];
        Iterator<Integer> iterator = primaryCols.iterator();
        while (iterator.hasNext()) {
            primaryColRef[k] = iterator.next().intValue();
            k++;
        }

        final String mergeSQLStmt = sqlBuilder.buildMerge(quote(resultPiNormal), quote(mergePi),
                columns_List, primaryColRef);
        // The merge text is wrapped in a NameParser of type UNKNOWN and executed with a null
        // parameter list.
        execute(new Command(new NameParser(mergeSQLStmt, null, StatementType.UNKNOWN), 1),
                null, 0);

    }

    /**
     * Method to create an empty table with the structure of another table
     *
     * @param sourceName
     * @param destName
     * @param dropExisting
     * @throws Exception
     */
    @Override
    public PropertyPath createTableLike(PropertyPath sourceName, PropertyPath destName, boolean dropExisting, AlterOptions alterOptions) throws Exception {

        // Each destination part is quoted separately; this quoted path is what gets dropped,
        // created and returned.
        final PropertyPath newInstanceNormal = new PropertyPath(quote(destName.getSchema()),
                quote(destName.getTable()), quote(destName.getName()));

        // dropTable ignores errors, so dropExisting also works when the destination does not exist
        // yet.
        if (dropExisting)
            dropTable(newInstanceNormal);

        // CREATE TABLE ... AS SELECT ... WITH NO DATA makes Derby copy the source's column
        // structure without any rows.
        final String createSQL_statement = OsUtils.format("CREATE TABLE {0} AS SELECT * FROM {1} WITH NO DATA",
                new String[] { quote(newInstanceNormal), quote(sourceName) });

        execute(new Command(new NameParser(createSQL_statement, null, StatementType.UNKNOWN), 1), null,
                0);

        return newInstanceNormal;
    }

    /**
     * Method to drop a table, ignoring any error
     *
     * @param pi PrpertyPath of table to be droped
     * @throws Exception
     */
    private void dropTable(PropertyPath pi) throws Exception {
        String dropStmtText = OsUtils.format("DROP TABLE {0}", new String[] { quote(pi) });
        try {
            // Any exception from the DROP, such as one for a missing table, is discarded, so the
            // caller goes on to its next step.
            execute(new Command(NameParser.fromSql(dropStmtText), 1),
                    new ParamList(), 0);
        } catch (Exception ignore) {
            ;
        }
    }

    @Override
    protected String getProductName() {
        // Used in messages such as the merge-not-supported error.
        return "Derby";
    }

    @Override
    protected DriverLoader getDriver(final String replUrl, final String driverTemplate, final HashMap<String, String> driverOptions) throws Exception {
        // The URL, driver template and options are not consulted; the embedded driver is always
        // loaded by its class name.
        return DriverLoader.forClass(DRIVER_CLASS_NAME);
    }

    @Override
    protected QueryInterceptor createInterceptor() {
        // Passes false for resetDoW_valid and true for resetW_valid to the base interceptor.
        return new DerbyInterceptor(this, false, true);
    }

    private class DerbyInterceptor extends QueryInterceptor {

        public DerbyInterceptor(ReplicatedAccess connection, boolean resetDoW_valid, boolean resetW_valid) {
            super(connection, resetDoW_valid, resetW_valid);
        }

        @Override
        protected SqlExpr rewriteExpression(final SqlExpr expr) throws Exception {
            if (expr instanceof FunctionCall) {
                final FunctionCall calling = (FunctionCall) expr;
                if (OsUtils.equalsIgnoreCase(calling.getName(), "INDEXOF")) {
                    // INDEXOF(a, b) becomes LOCATE(b, a) - 1
                    final NodeList pars = calling.getArguments();
                    // set returns the element it replaces, so set(1, a) yields b, which set(0,
                    // ...) then stores. This swaps [a, b] into [b, a] in the call's own argument
                    // list. LOCATE is 1-based and gives 0 when nothing is found, so subtracting 1
                    // yields a 0-based index or -1; e.g. LOCATE('c', 'abc') is 3, which gives 2.
                    pars.set(0, pars.set(1, pars.get(0)));
                    final FunctionCall locateFunction = new FunctionCall("LOCATE",
                            calling.getOwner(), pars, calling.getAlias(), calling.getOptions());
                    // The constant 1 is a NUMBER-typed column reference; owner, alias and options
                    // of the original call carry over to LOCATE.
                    final ColumnRef oneVal = new ColumnRef(DataType.NUMBER, "1");
                    return new PairExpression(Operator.MINUS, locateFunction, oneVal);
                }
            }

            // Every other expression, including other function calls, falls through to the base
            // rewriting.
            return super.rewriteExpression(expr);
        }

        @Override
        protected ColumnNode rewriteColumn(final ColumnNode expr) throws Exception {
            if (expr instanceof FunctionCall) {
                final FunctionCall calling = (FunctionCall) expr;
                if (OsUtils.equalsIgnoreCase(calling.getName(), "INDEXOF")) {
                    // INDEXOF(a, b) becomes LOCATE(b, a) - 1
                    final NodeList pars = calling.getArguments();
                    // Same in-place swap of the original argument list as in rewriteExpression.
                    pars.set(0, pars.set(1, pars.get(0)));

                    final FunctionCall locateFunction = new FunctionCall("LOCATE",
                            calling.getOwner(), pars, calling.getAlias(), calling.getOptions());
                    final ColumnRef oneVal = new ColumnRef(DataType.NUMBER, "1");
                    final PairExpression pairExp = new PairExpression(Operator.MINUS, locateFunction, oneVal);
                    // Unlike rewriteExpression, the subtraction is returned inside a
                    // WrappedExpression.
                    return new WrappedExpression(pairExp);
                }
            }

            return super.rewriteColumn(expr);
        }

        @Override
        protected boolean rewriteStatement(final SqlNode replicateSql) throws Exception {
            // Only inserts carrying a limit or an offset are rewritten here. Returning true
            // reports a change; other statements go to the base class.
            if (replicateSql instanceof InsertNode) {
                final InsertNode calling = (InsertNode) replicateSql;
                if (calling.getLimit() != null || calling.getOffset() != null) {
                    final PagingClause assist;

                    // A missing offset becomes the NUMBER constant 0, e.g. an insert with limit 10
                    // and no offset gets a paging clause with offset 0 and limit 10.
                    if (calling.getOffset() == null) {
                        assist = new PagingClause(new ColumnRef(new ConstantValue(DataType.NUMBER, "0")), false);
                    } else {
                        assist = new PagingClause(calling.getOffset(), false);
                    }
                    // The original limit, which is null when only an offset was given, is set on
                    // the clause with both flags false.
                    assist.setLimit(calling.getLimit(), false, false);
                    calling.setPaging(assist);
                    return true;
                }
            }

            return super.rewriteStatement(replicateSql);
        }

    }

    @Override
    protected String readDatabaseName(final ResultCursor resultSet) throws Exception {
        // The name is a fixed string and the cursor is never read; readProductVersion returns the
        // same fixed string.
        return "Acme";
    }

    @Override
    protected String readProductVersion(final ResultCursor productVersion) throws Exception {
        return "Acme";
    }

    @Override
    protected String buildUrl(final HashMap<String, String> urlbuf) throws Exception {
        // The database entry wins over datasource, e.g. database=mydb gives jdbc:derby:mydb.
        String datasource = urlbuf.get("database");
        if (datasource == null) {
            datasource = urlbuf.get("datasource");
        }
        // An empty value is treated like a missing one.
        if (datasource == null || datasource.length() == 0) {
            throw new SqlException("Derby", "You must provide a value for the database to connect to.");
        }

        // The path must already exist; java.io.File resolves a relative path against the working
        // directory.
        if (!new File(datasource).exists()) {
            throw new SqlException("Derby", "The specified database could not be found: " + datasource + ".");
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("jdbc:derby:").append(datasource);

        return buffer.toString();
    }


    @Override
    protected Vector getDataTypes() {
        // Builds a Vector of TypeInfo in declaration order. maxPrecision is the largest length or
        // precision, createFormat uses {0} and {1} for the parameters named in createParams, and
        // only DECIMAL sets defaults, 31 and 0.
        Vector v = new Vector();

        TypeInfo type = new TypeInfo();
        type.name = "VARCHAR";
        type.sqlType = java.sql.Types.VARCHAR;
        type.maxPrecision = 32672;
        type.createFormat = "VARCHAR({0})";
        type.createParams = "length";
        type.genericTypeName = "VARCHAR";
        type.fixedLength = false;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "CLOB";
        // CLOB shares the VARCHAR type code and generic name but is marked fixed-length with CLOB
        // as its create format; 0x7fffffff is Integer.MAX_VALUE.
        type.sqlType = java.sql.Types.VARCHAR;
        type.maxPrecision = 0x7fffffff;
        type.createFormat = "CLOB";
        type.createParams = null;
        type.genericTypeName = "VARCHAR";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "BOOLEAN";
        // BOOLEAN is declared natively, while mapColumnType and convertValue bind boolean values
        // as INTEGER 1 or 0.
        type.sqlType = java.sql.Types.BOOLEAN;
        type.maxPrecision = 1;
        type.createFormat = "BOOLEAN";
        type.createParams = null;
        type.genericTypeName = "BIT";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "BLOB";
        // BLOB is registered under the BINARY type code with BINARY as its generic name.
        type.sqlType = java.sql.Types.BINARY;
        type.maxPrecision = 0x7fffffff;
        type.createFormat = "BLOB";
        type.createParams = null;
        type.genericTypeName = "BINARY";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "BIGINT";
        type.sqlType = java.sql.Types.BIGINT;
        type.maxPrecision = 19;
        type.createFormat = "BIGINT";
        type.createParams = null;
        type.genericTypeName = "BIGINT";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "INTEGER";
        type.sqlType = java.sql.Types.INTEGER;
        type.maxPrecision = 10;
        type.createFormat = "INTEGER";
        type.createParams = null;
        type.genericTypeName = "INTEGER";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "SMALLINT";
        type.sqlType = java.sql.Types.SMALLINT;
        type.maxPrecision = 5;
        type.createFormat = "SMALLINT";
        type.createParams = null;
        type.genericTypeName = "SMALLINT";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "REAL";
        // REAL uses the FLOAT code, matching mapDataType, which reports REAL metadata as FLOAT.
        type.sqlType = java.sql.Types.FLOAT;
        type.maxPrecision = 23;
        type.createFormat = "REAL";
        type.createParams = null;
        type.genericTypeName = "FLOAT";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "DOUBLE";
        type.sqlType = java.sql.Types.DOUBLE;
        type.maxPrecision = 52;
        type.createFormat = "DOUBLE";
        type.createParams = null;
        type.genericTypeName = "DOUBLE";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "DECIMAL";
        type.sqlType = java.sql.Types.DECIMAL;
        type.maxPrecision = 31;
        type.createFormat = "DECIMAL({0}, {1})";
        type.createParams = "precision, scale";
        type.genericTypeName = "DECIMAL";
        type.fixedLength = true;
        type.simpleType = false;
        type.defaultPrecision = "31";
        type.defaultScale = "0";
        v.add(type);

        type = new TypeInfo();
        type.name = "DATE";
        type.sqlType = java.sql.Types.DATE;
        type.maxPrecision = 10;
        type.createFormat = "DATE";
        type.createParams = null;
        type.genericTypeName = "DATE";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "TIME";
        type.sqlType = java.sql.Types.TIME;
        type.maxPrecision = 8;
        type.createFormat = "TIME";
        type.createParams = null;
        type.genericTypeName = "TIME";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "TIMESTAMP";
        type.sqlType = java.sql.Types.TIMESTAMP;
        type.maxPrecision = 29;
        type.createFormat = "TIMESTAMP";
        type.createParams = null;
        type.genericTypeName = "TIMESTAMP";
        type.fixedLength = true;
        type.simpleType = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        type = new TypeInfo();
        type.name = "VARCHAR(36)";
        // The custom code 66647 pairs this VARCHAR(36) entry with the generic name UUID;
        // convertValue checks the same code to send such values as strings.
        type.sqlType = 66647;
        type.maxPrecision = 36;
        type.createFormat = "VARCHAR({0})";
        type.createParams = null;
        type.genericTypeName = "UUID";
        type.fixedLength = false;
        type.simpleType = false;
        type.defaultPrecision = null;
        type.defaultScale = null;
        v.add(type);

        return v;
    }

    @Override
    protected Hashtable parseUrl(final String url) throws Exception {
        // Strips the prefix, then splits at the first ';'. The part before is stored as the file
        // property and any text after goes to ReplicationLogger.parseProperties. E.g.
        // jdbc:derby:db1;create=true gives file=db1 plus whatever the text create=true parses to.
        String regionServerUrl = stripPrefix(url, URL_PREFIXES);
        Hashtable v_props = null;

        // split off the properties that follow the first ';'
        int pos = regionServerUrl.indexOf(";");
        String cc_url = null;
        if (pos != -1) {
            // A trailing ';' with nothing after it parses no properties, so an empty Hashtable is
            // created below.
            if (pos + 1 < regionServerUrl.length())
                v_props = ReplicationLogger.parseProperties(regionServerUrl
                        .substring(pos + 1));
            cc_url = regionServerUrl.substring(0, pos);
        } else
            cc_url = regionServerUrl;

        if (v_props == null)
            v_props = new Hashtable();
        // file is put last, so it replaces any file entry parsed from the property text.
        v_props.put("file", cc_url);

        return v_props;
    }

    @Override
    protected ColumnInfo3 readColumn(final ResultCursor rs, final List<String> list, final String defaultCatalog, final String defaultSchema, final String defaultObject) throws Exception {
        // Catalog, schema and table names fall back to the caller's defaults when the cursor
        // supplies none.
        final String catalogName = rs.getString("TABLE_CAT", defaultCatalog);
        final String schemaName = rs.getString("TABLE_SCHEM", defaultSchema);
        final String objectName = rs.getString("TABLE_NAME", defaultObject);
        final String columnName = rs.getString("COLUMN_NAME");
        final String typeName = rs.getString("TYPE_NAME");
        // DATA_TYPE is read twice: once through mapDataType (REAL becomes FLOAT) for the column
        // type, and once raw to look up the native type name.
        final int type = mapDataType(rs.getInt("DATA_TYPE", -99));
        final int sqlType = rs.getInt("DATA_TYPE", -99);
        final String nativeType = getNativeType(sqlType, typeName);
        // COLUMN_SIZE falls back to 2000. It is passed as the char length and, through
        // SqlTypeUtil.toLength, as the next length argument.
        final int lengthInChar = rs.getInt("COLUMN_SIZE", 2000);

        // Option strings given to ColumnInfo3, in order: the literal SystemDataType,
        // getTypeName(type), the literal isSearchable, and the native type name.
        List<String> cop = new ArrayList<String>();
        cop.add("SystemDataType");
        cop.add(getTypeName(type));
            cop.add("isSearchable");
        cop.add(nativeType);


        // Whether columnName appears in list is passed as its own flag. Nullability comes from
        // IS_NULLABLE, with NULLABLE == columnNullable as the fallback value.
        return new ColumnInfo3(rs.getInt("ORDINAL_POSITION"), catalogName,schemaName,objectName,columnName,
                type,0,lengthInChar,SqlTypeUtil.toLength(type, lengthInChar),
                rs.getInt("DECIMAL_DIGITS"),  rs.getBoolean("IS_GENERATEDCOLUMN"),true,false,
                OsUtils.toBoolean(rs.getString("IS_NULLABLE"),rs.getInt("NULLABLE") == java.sql.ResultSetMetaData.columnNullable),
                rs.getBoolean("ISREADONLY"),list.contains(columnName),OsUtils
                .toBoolean(rs.getString("IS_AUTOINCREMENT"),false),rs.getString("REMARKS"),
                null,cop);
    }

    @Override
    protected String buildMaxQuery(final String columnName, final String schema, final String table, final String mapColumn) throws Exception {
        // Schema, table and mapColumn form one quoted path. The column name is double-quoted
        // inside MAX but not as the alias, e.g. ID gives SELECT MAX("ID") AS ID FROM followed by
        // the quoted path.
        final String fullTableName = quote(new PropertyPath(schema, table, mapColumn));
        return OsUtils.format(
                "SELECT MAX(\"{0}\") AS {1} FROM {2}", new String[]{
                columnName,
                columnName,
                fullTableName});
    }

    @Override
    protected int mapDataType(final int data_type) {
        // REAL is reported as FLOAT
        if (data_type == java.sql.Types.REAL)
            return java.sql.Types.FLOAT;
        return super.mapDataType(data_type);
    }

    @Override
    protected int mapColumnType(final int type) {
        // BOOLEAN columns are bound as INTEGER; every other type code is kept.
        switch (type) {
            case java.sql.Types.BOOLEAN:
                return java.sql.Types.INTEGER;
            default:
                return type;
        }
    }

    @Override
    protected Object convertValue(final Object value, final int columnType, final int precision) throws Exception {
        final Object obj;
        // Date values are converted with the dialect's calendar and returned through obj; the
        // other branches return directly.
        if (value instanceof DateCalculator) {
            obj = convertDate((DateCalculator) value, calendar);
        } else if (columnType == java.sql.Types.BOOLEAN
                && value instanceof Boolean) {
            // Booleans for BOOLEAN columns become 1 or 0, matching the INTEGER binding from
            // mapColumnType.
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (columnType == 66647) {
            // UUID columns
            return value == null ? null : value.toString();
        } else
            return super.convertValue(value, columnType, precision);

        return obj;
    }

    @Override
    protected Object readValue(ResultSet rs, int index, int type) throws Exception {
        // Timestamps go through readTimestamp with the same calendar that convertValue uses for
        // dates.
        if (type == java.sql.Types.TIMESTAMP)
            return readTimestamp(rs, index, calendar);

        return super.readValue(rs, index, type);
    }

    @Override
    protected ParamContext createParamContext() throws Exception {
        final ParamContext props = super.createParamContext();
        // Without these properties, identifiers count as stored in upper case and not in lower
        // case.
        props.setStoresLowerCase(OsUtils.toBoolean(getProperty("storeslowercaseidentifiers"), false));
        props.setStoresUpperCase(OsUtils.toBoolean(getProperty("storesuppercaseidentifiers"), true));
        return props;
    }

    public static boolean isDerbyUrl(String url) {
        // A case-insensitive substring test, so any string containing derby, such as
        // jdbc:derby:db1, counts; null or empty gives false.
        return !OsUtils.isNullOrEmpty(url) && (OsUtils.containsIgnoreCase(url, "derby")
                || OsUtils.containsIgnoreCase(url, "org.apache.derby.jdbc.EmbeddedDriver"));
    }

}
