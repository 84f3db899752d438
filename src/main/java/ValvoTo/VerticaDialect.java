/*
 * Adapts the shared replicated-access layer to Vertica: it loads the Vertica JDBC driver, answers
 * catalog, schema, table, column and key metadata requests, maps JDBC type codes onto the set this
 * layer supports, and turns statement trees into SQL text. Catalogs, schemas and tables come from
 * driver metadata, while primary and foreign keys come from hand-built SQL against
 * v_catalog.primary_keys and v_catalog.foreign_keys. Those queries write catalogName, captured in
 * onConnect, into the result as a literal catalog column. createTempTable clones a source table's
 * structure into a temp table, and mergeTempTable reads the source table's columns and merges its
 * rows into the normalized temp table with one MERGE statement built by executeMerge.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VerticaDialect extends ReplicatedAccess {
	public static final String DRIVER_CLASS_NAME = "com.vertica.jdbc.Driver";

	public static final String CONNECTION_CLASS_NAME = "com.vertica.jdbc.Driver.VerticaConnection";

	/**
	 * Value of SQL_DATETIME_SUB that readColumn treats as an interval column; such columns are
	 * reported as VARCHAR whatever DATA_TYPE says.
	 */
	private final static int DATETIME_SUB_INTERVAL = 10;

	/**
	 * One shared quoter for every instance; quoteIdentity encodes names with it and buildSql hands
	 * it to SqlBuilder.
	 */
	private final static DialectDef identifierQuoter = new VerticaDialectDef();

	/**
	 * Stays null until onConnect runs. escapeLiteral passes null through and StringBuilder appends
	 * it as the text null, so key queries built before connecting would report 'null' as the
	 * catalog.
	 */
	private String catalogName = null;

	/**
	 * Empty or null class names are rejected before the name match is tried.
	 */
	public static boolean isDriverClass(String driverClass) {
		return !DriverUtils.isEmpty(driverClass)
				&& DriverUtils.matches(driverClass, DRIVER_CLASS_NAME);
	}

	public VerticaDialect(ConnectionProperties4 cp) {
		super(cp);
	}

	@Override
	public Settings getSettings() {
		return super.getSettings();
	}

	@Override
	public CatalogInfo[] getCatalogs3() throws Exception {
		checkOpen();
		log("Invoking getCatalogs()", 5);
		// checkOpen runs first so the metadata call never reaches an unopened connection.
		QueryResult rs = new QueryResult(connection.getMetaData().getCatalogs());
		return readCatalogs(rs);
	}

	@Override
	public SchemaInfo[] getSchemas3(String catalog) throws Exception {
		checkOpen();
		log(DriverUtils.format("Invoking getSchemas({0})",new String[]{catalog}), 5);
		// A null schema pattern places no limit on schema names, so every schema of the given
		// catalog is returned.
		QueryResult rs = new QueryResult(connection.getMetaData().getSchemas(catalog, null));
		return readSchemas(rs, catalog);
	}

	@Override
	protected TableInfo[] getTables3(String catalog, String schemaPattern,
			boolean tableOnly) throws Exception {
		// Only one table type is requested per call: TABLE when tableOnly is set and VIEW
		// otherwise, so tables and views never come back together.
		QueryResult rs = new QueryResult(connection.getMetaData().getTables(catalog, schemaPattern, null, new String[] { tableOnly ? "TABLE" : "VIEW" }));
		return readTables(rs, catalog, schemaPattern,tableOnly);
	}

	@Override
	public ColumnInfo3[] getColumns(String catalog, String schemaPattern,
			String tablePattern) throws Exception {
		return super.getColumns(catalog, schemaPattern, tablePattern);
	}

	@Override
	public PrimaryKeyInfo[]  getPrimaryKeys3(String catalog, String schema,
			String table) throws Exception  {
		checkOpen();
		log(DriverUtils.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
		// Both names go through quoteIdentity here and through escapeLiteral below, which doubles
		// single quotes so a name such as O'Hara ends up as O''Hara inside the SQL literal.
		String schemaPattern = quoteIdentity(schema);
		String tablePattern = quoteIdentity(table);
		StringBuilder whereClause = new StringBuilder();
		if (!DriverUtils.isEmpty(schemaPattern)) {
			// The first condition opens the clause with WHERE and later ones join with AND. With a
			// schema only the clause is " WHERE table_schema='x'"; with neither name it stays
			// empty and keys of every table are returned.
			if (whereClause.length() > 0)
				whereClause.append(" AND ");
			else
				whereClause.append(" WHERE ");
			whereClause.append("table_schema='").append(escapeLiteral(schemaPattern))
					.append("'");
		}

		if (!DriverUtils.isEmpty(tablePattern)) {
			if (whereClause.length() > 0)
				whereClause.append(" AND ");
			else
				whereClause.append(" WHERE ");
			whereClause.append("TABLE_NAME='").append(escapeLiteral(tablePattern)).append("'");
		}
		StringBuilder sb = new StringBuilder();
		// The aliases use the column names of JDBC getPrimaryKeys. The catalog is not a database
		// column, so it is written in as a constant literal.
		sb.append("select '").append(escapeLiteral(catalogName)).append("' as TABLE_CAT, ");
		sb.append(" table_schema as TABLE_SCHEM,");
		sb.append(" table_name as TABLE_NAME,");
		sb.append(" column_name as COLUMN_NAME,");
		sb.append(" ordinal_position as KEY_SEQ,");
		sb.append(" constraint_name as PK_NAME");
		sb.append(" from v_catalog.primary_keys ");
		sb.append(whereClause);
		// Sorting by KEY_SEQ within each table keeps the columns of a composite key in key order.
		sb.append(" order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME, KEY_SEQ");
		// Every value is inlined as a literal, so the parameter list stays empty.
		return readPrimaryKeys(executeQuery(sb.toString(),new ParamList()),catalog,schemaPattern);
	}

	@Override
	public ForeignKeyInfo[]  getForeignKeys3(String catalog, String schema, String table,
			int fkType) throws Exception  {
		checkOpen();
		log(DriverUtils.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[]{catalog, schema, table,fkType+""}), 5);
		String schemaPattern = quoteIdentity(schema);
		String tablePattern = quoteIdentity(table);

		// fkType 2: keys exported by the given table
		StringBuilder whereClause = new StringBuilder();
		if (!DriverUtils.isEmpty(schemaPattern)) {
			if (whereClause.length() > 0)
				whereClause.append(" AND ");
			else
				whereClause.append(" WHERE ");

			// fkType 2 filters on the referenced (primary key) side, giving keys that point at the
			// named table; any other value filters on the referencing side, giving the named
			// table's own foreign keys.
			if (fkType == 2) {
				whereClause.append("primary_keys.table_schema='")
						.append(escapeLiteral(schemaPattern)).append("'");
			} else {
				whereClause.append("foreign_keys.table_schema='")
						.append(escapeLiteral(schemaPattern)).append("'");
			}
		}

		if (!DriverUtils.isEmpty(tablePattern)) {
			if (whereClause.length() > 0)
				whereClause.append(" AND ");
			else
				whereClause.append(" WHERE ");

			if (fkType == 2) {
				whereClause.append("primary_keys.table_name='")
						.append(escapeLiteral(tablePattern)).append("'");
			} else {
				whereClause.append("foreign_keys.table_name='")
						.append(escapeLiteral(tablePattern)).append("'");
			}
		}
		StringBuilder sb = new StringBuilder();
		// As in getPrimaryKeys, both catalog columns are the connection's catalog written in as
		// literals.
		sb.append("select '").append(escapeLiteral(catalogName)).append("' as PKTABLE_CAT,");
		sb.append(" primary_keys.table_schema as PKTABLE_SCHEM,");
		sb.append(" primary_keys.table_name as PKTABLE_NAME, ");
		sb.append(" primary_keys.column_name as PKCOLUMN_NAME, ");

		sb.append("'").append(escapeLiteral(catalogName)).append("' as FKTABLE_CAT,");
		sb.append(" foreign_keys.table_schema as FKTABLE_SCHEM,");
		sb.append(" foreign_keys.table_name as FKTABLE_NAME,");
		sb.append(" foreign_keys.column_name as FKCOLUMN_NAME,");
		sb.append(" primary_keys.ordinal_position as KEY_SEQ,");
		sb.append(" 3 as foreign_key_update_rule,");
		sb.append(" 3 as foreign_key_delete_rule,");
		sb.append(" foreign_keys.constraint_name as FK_NAME,");
		sb.append(" primary_keys.constraint_name as PK_NAME,");
		sb.append(" 7 as DEFERRABILITY");
		sb.append(" from v_catalog.primary_keys");
		sb.append(" join v_catalog.foreign_keys");
		// Rows pair on referenced table, schema and column name, so each output row links one
		// foreign key column to the primary key column it references.
		sb.append(" on primary_keys.table_name = foreign_keys.reference_table_name");
		sb.append(" and primary_keys.table_schema = foreign_keys.reference_table_schema");
		sb.append(" and primary_keys.column_name = foreign_keys.reference_column_name ");
		sb.append(whereClause);
		// The sort follows the side the filter used: referenced table for fkType 2, referencing
		// table otherwise.
		if (fkType == 2) {
			sb.append(" order by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
		} else {
			sb.append(" order by FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
		}
		return readForeignKeys(executeQuery(sb.toString(),new ParamList()),catalog,schemaPattern);
	}

	@Override
	public void mergeTempTable(TableRef sourceTable, TableRef tempTable,
			MergeOptions mergeType) throws Exception {
		// Both tables must be given with a non-empty name; otherwise the error names both tables
		// as UNKNOWN because there is nothing better to report.
		if (sourceTable == null || DriverUtils.isEmpty(sourceTable.getName())
				|| tempTable == null || DriverUtils.isEmpty(tempTable.getName())) {
			throw ErrorFactory.create(getDialectName(),
					"Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
					new Object[] { "UNKNOWN", "UNKNOWN",
							"Both the source table name and the temp table name are required." });
		}

		ColumnInfo3[] sourceColumns = null;
		Exception firstCause = null;
		// The merge target is the temp table with schema, table and name normalized. This is the
		// INTO side of the MERGE and the source table is the USING side.
		TableRef targetTable = new TableRef(normalizeName(tempTable.getSchema()), normalizeName(tempTable.getTable()), normalizeName(tempTable.getName()));
		try {
			// A lookup failure is held in firstCause and not thrown here. The finally block then
			// turns both failure and an empty column list into one merge error, preferring the
			// exception's message when there is one.
			sourceColumns = getColumns(sourceTable.getSchema(), sourceTable.getTable(), sourceTable.getName());
		} catch (Exception iex) {
			firstCause = iex;
		} finally {
			if (sourceColumns == null || sourceColumns.length == 0) {
				throw ErrorFactory.create(getDialectName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
								new Object[] { sourceTable.getBareName(),
										getQualifiedName(targetTable),
										((firstCause != null) ? DriverUtils
												.getMessage(firstCause)
												: "Failed to retrieve the source table schema") });
			}
		}

		try {
			// Only reached with at least one source column, so executeMerge never builds empty
			// column lists. Any failure is rethrown with both table names and the underlying
			// message.
			executeMerge(sourceTable,sourceColumns,targetTable);
		} catch (Exception iex) {
			firstCause = iex;
			throw ErrorFactory.create(getDialectName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
					new Object[] { sourceTable.getBareName(),
							getQualifiedName(targetTable), DriverUtils.getMessage(firstCause) } );
		}
	}

	@Override
	public TableRef createTempTable(TableRef sourceTable, TableRef tempTable,
			boolean asView, MergeOptions mergeType) throws Exception {
		String sourceTableName = sourceTable.quote('"');
		String tempTableName = tempTable.quote('"');

		// The old temp table is dropped only when asView is set. Otherwise an existing table of
		// that name makes the CREATE below fail.
		if (asView) {
			// drop temp table
		String dropTempStmt = "DROP TABLE IF EXISTS " + tempTableName;
			try{
				execute(new ExecutableStatement(new BatchQuery(dropTempStmt, null, QueryType.UNKNOWN), 1),null,0);
			} catch (Exception e) {
				throw new DataException("VerticaDataAccess",("Drop temporary table failed. " + e.getMessage()));
			}
		}

		// create temp table
		StringBuilder tempStmt = new StringBuilder();
		// CREATE TABLE ... LIKE ... INCLUDING PROJECTIONS copies the source's columns together
		// with its projections, so the temp table has the source's layout without its rows.
		tempStmt.append("CREATE TABLE ").append(tempTableName).append(" LIKE ")
				.append(sourceTableName).append(" INCLUDING PROJECTIONS");
		try {
			execute(new ExecutableStatement(new BatchQuery(tempStmt.toString(),null,QueryType.UNKNOWN),1),null,0);
		} catch (Exception e) {
			throw new DataException("VerticaDataAccess",("Create temporary table failed. " + e.getMessage()));
		}

		// The TableRef passed in is returned as given; the quoted names exist only in the SQL
		// text.
		return tempTable;
	}

	@Override
	public String buildSql(SelectStatement command) throws Exception {
		BatchQuery bq = new BatchQuery(command);
		// The preprocessor, when set, works on the BatchQuery wrapper and may change its node
		// before the SQL is built.
		if (statementPreprocessor != null)
			statementPreprocessor.preprocess(bq);

		SqlBuilder sb = SqlBuilder.create(identifierQuoter);
		sb.setFormatter(identifierFormatter);
		// Merge statements are built from rewriteColumnRefs output and not from bq's node; all
		// other statements use the possibly preprocessed node.
		if(command instanceof MergeStatement){
			return sb.build(rewriteColumnRefs((MergeStatement)command));
		}else
			return sb.build(bq.getNode());
	}

	@Override
	protected void onConnect(boolean readOnly) throws Exception {
		super.onConnect(readOnly);
		// Runs after the inherited connect so the connection exists; the value feeds the literal
		// catalog columns of the key queries.
		catalogName = connection.getCatalog();
	}

	@Override
	protected ColumnInfo3 readColumn(QueryResult rs,List<String> primaryKeys, String catalogPattern, String schemaPattern,String tablePattern) throws Exception {
		// Each name part falls back to the pattern the caller searched with when the row has no
		// value for it.
		String catalog = rs.getStringOr("TABLE_CAT", catalogPattern);
		String schema = rs.getStringOr("TABLE_SCHEM", schemaPattern);
		String table = rs.getStringOr("TABLE_NAME", tablePattern);
		String name = rs.getString("COLUMN_NAME");
		int datetimeSubType = rs.getInt("SQL_DATETIME_SUB");
		int originalSqlType = rs.getIntOr("DATA_TYPE", -99);
		int type = mapSqlType(originalSqlType);
		// Interval columns become VARCHAR, so their values are handled as text.
		if (datetimeSubType == DATETIME_SUB_INTERVAL) {
			type = Types.VARCHAR;
		}
		// A missing COLUMN_SIZE is treated as 2000.
		int length = rs.getIntOr("COLUMN_SIZE", 2000);
		String elemType = getSearchability(originalSqlType,"");
		// Properties are a flat list of alternating key and value entries: name, value, name,
		// value.
		List<Object> propertiesList = new ArrayList<Object>();
		propertiesList.add("SystemDataType");
		propertiesList.add(getSystemTypeName(type));
		propertiesList.add("isSearchable");
		propertiesList.add(elemType);
		boolean isComputed = false;
		// Only YES sets the flag. NO, null and any other text leave it false.
		String isComputedCol=rs.getString("IS_GENERATEDCOLUMN");
		if(DriverUtils.equalsIgnoreCase(isComputedCol, "YES"))
			isComputed=true;
		else if(DriverUtils.equalsIgnoreCase(isComputedCol, "NO"))
			isComputed=false;

		boolean isNullable = false;
		// Only an explicit columnNullable counts. Unknown nullability is reported as not nullable,
		// unlike readResultColumns, which treats unknown as nullable.
		if (rs.getInt("NULLABLE") == ResultSetMetaData.columnNullable)
			isNullable = true;

		boolean isAutoIncremented = false;
		String isAutoIncrementedCol=rs.getString("IS_AUTOINCREMENT");
		if(DriverUtils.equalsIgnoreCase(isAutoIncrementedCol, "YES"))
			isAutoIncremented=true;
		else if(DriverUtils.equalsIgnoreCase(isAutoIncrementedCol, "NO"))
			isAutoIncremented=false;

		// ORDINAL_POSITION is 1-based and the index here is 0-based, so position 3 becomes index
		// 2. The primary key test is an exact, case-sensitive match against the list passed in.
		return new ColumnInfo3(
				rs.getInt("ORDINAL_POSITION") - 1,
				catalog,schema,table,name,type,0 ,length,
				SqlTypeUtil.toLength(type, length),
				rs.getInt("DECIMAL_DIGITS"),
				isComputed,true,false,
				isNullable,
				rs.getBoolean("ISREADONLY"),
				primaryKeys.contains(name),
				isAutoIncremented,
				rs.getString("REMARKS"),null,
				propertiesList);
	}

	@Override
	protected ProcedureColumnInfo readProcedureParameter(QueryResult rs, String catalog, String schemaPattern,String procedurePattern) throws Exception {
		// Columns are read by position, not by label. Schema, column name, procedure name, length
		// and type fall back to defaults when null; the remaining positions are read without
		// fallbacks.
		String PROCEDURE_SCHEM = rs.getStringAtOr(2, schemaPattern);
		String COLUMN_NAME = rs.getStringAtOr(4, "");
		String PROCEDURE_NAME = rs.getStringAtOr(3, catalog);
		int length = rs.getIntAtOr(5, 0);
		int originalSqlType = rs.getIntAtOr(6, -99);
		int type = mapSqlType(originalSqlType);
		int radix = rs.getIntAt(8);
		int precision = rs.getIntAt(9);
		int scale = rs.getIntAt(10);
		String remarks = rs.getStringAt(13);
		int ordPosition = rs.getIntAt(18);
		boolean isNullable = rs.getBooleanAt(19);
		// The display name joins the four parts in brackets with @ before the parameter: catalog
		// db, schema public, procedure p and parameter x give [db].[public].[p].[@x].
		return new ProcedureColumnInfo(
				ordPosition,
				DriverUtils.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{
				catalog, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME }),
					catalog, PROCEDURE_SCHEM, PROCEDURE_NAME,
					COLUMN_NAME, length,
					type,precision,radix,scale,isNullable,
					false,
					getSystemTypeName(type),
					remarks,null);
	}

	@Override
	protected String getDialectName() {
		return "Vertica";
	}

	@Override
	protected String buildConnectionUrl(HashMap<String, String> nameValuePairs)
			throws Exception {
		return null;
	}

	@Override
	protected DriverLoader loadDriver(String connectionString,String dateFormat, HashMap<String, String> props) throws Exception {
		// The connection string, date format and properties are ignored; the same driver class is
		// loaded every time.
		return DriverLoader.forDriver(DRIVER_CLASS_NAME);
	}

	@Override
	protected QueryInterceptor createInterceptor() {
		return new QueryInterceptor(this, true, true);
	}

	@Override
	protected String getCatalogName(QueryResult rs) throws Exception {
		return rs.getString("TABLE_CAT");
	}

	@Override
	protected String getSchemaName(QueryResult rs) throws Exception {
		return rs.getString("TABLE_SCHEM");
	}

	@Override
	protected Object convertValue(Object value, int charMaxLength, int dataType)
			throws Exception {
		// Date calculator values are turned into concrete dates with the inherited dateFormat.
		// Every other value goes to the inherited conversion.
		if (value instanceof DateCalculator)
			return convertDate((DateCalculator) value,
					dateFormat);

		return super.convertValue(value, charMaxLength, dataType);
	}

	@Override
	protected Vector getTypeInfo() throws SQLException {
		// Each entry describes one creatable type. {0} and {1} in createFormat take the values
		// named in createParams, so DECIMAL with precision 10 and scale 2 becomes DECIMAL(10,2).
		Vector vector = new Vector();
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.typeName= "VARCHAR";
		typeInfo.dataType = Types.VARCHAR;
		typeInfo.precision = 65000;
		typeInfo.createFormat = "VARCHAR({0})";
		typeInfo.createParams = "length";
		typeInfo.baseTypeName = "VARCHAR";
		typeInfo.fixedLength = false;
		typeInfo.comparable = false;
		typeInfo.defaultPrecision = null;
		typeInfo.defaultScale = null;
		vector.add(typeInfo);

		TypeInfo typeInfo1 = new TypeInfo();
		// LONG VARCHAR shares the VARCHAR type code but has no length parameter and unbounded
		// precision, so it covers text longer than the 65000 VARCHAR limit.
		typeInfo1.typeName = "LONG VARCHAR";
		typeInfo1.dataType = Types.VARCHAR;
		typeInfo1.precision = Integer.MAX_VALUE;
		typeInfo1.createFormat = "LONG VARCHAR";
		typeInfo1.createParams = null;
		typeInfo1.baseTypeName = "VARCHAR";
		typeInfo1.fixedLength = false;
		typeInfo1.comparable = false;
		typeInfo1.defaultPrecision = null;
		typeInfo1.defaultScale = null;
		vector.add(typeInfo1);

		TypeInfo typeInfo2 = new TypeInfo();
		typeInfo2.typeName= "BOOLEAN";
		typeInfo2.dataType= Types.BOOLEAN;
		typeInfo2.precision= 1;
		typeInfo2.createFormat= "BOOLEAN";
		typeInfo2.createParams= null;
		typeInfo2.baseTypeName= "BIT";
		typeInfo2.fixedLength= true;
		typeInfo2.comparable= true;
		typeInfo2.defaultPrecision= null;
		typeInfo2.defaultScale= null;
		vector.add(typeInfo2);

		TypeInfo typeInfo3 = new TypeInfo();
		typeInfo3.typeName = "BINARY";
		typeInfo3.dataType = Types.BINARY;
		typeInfo3.precision = 65000;
		typeInfo3.createFormat = "BINARY({0})";
		typeInfo3.createParams = "length";
		typeInfo3.baseTypeName = "BINARY";
		typeInfo3.fixedLength = false;
		typeInfo3.comparable = true;
		typeInfo3.defaultPrecision = null;
		typeInfo3.defaultScale = null;
		vector.add(typeInfo3);

		TypeInfo typeInfo4 = new TypeInfo();
		// Shares the BINARY code, like LONG VARCHAR does with VARCHAR, and covers values beyond
		// BINARY's 65000 limit.
		typeInfo4.typeName = "LONG VARBINARY";
		typeInfo4.dataType = Types.BINARY;
		typeInfo4.precision = Integer.MAX_VALUE;
		typeInfo4.createFormat = "LONG VARBINARY";
		typeInfo4.createParams = null;
		typeInfo4.baseTypeName = "BINARY";
		typeInfo4.fixedLength = false;
		typeInfo4.comparable = true;
		typeInfo4.defaultPrecision = null;
		typeInfo4.defaultScale = null;
		vector.add(typeInfo4);

		TypeInfo typeInfo5 = new TypeInfo();
		typeInfo5.typeName = "BIGINT";
		typeInfo5.dataType = Types.BIGINT;
		typeInfo5.precision = 19;
		typeInfo5.createFormat = "BIGINT";
		typeInfo5.createParams = null;
		typeInfo5.baseTypeName = "BIGINT";
		typeInfo5.fixedLength = true;
		typeInfo5.comparable = true;
		typeInfo5.defaultPrecision = null;
		typeInfo5.defaultScale = null;
		vector.add(typeInfo5);

		TypeInfo typeInfo6 = new TypeInfo();
		typeInfo6.typeName= "INTEGER";
		typeInfo6.dataType= Types.INTEGER;
		typeInfo6.precision= 10;
		typeInfo6.createFormat= "INTEGER";
		typeInfo6.createParams= null;
		typeInfo6.baseTypeName= "INTEGER";
		typeInfo6.fixedLength= true;
		typeInfo6.comparable= true;
		typeInfo6.defaultPrecision= null;
		typeInfo6.defaultScale= null;
		vector.add(typeInfo6);

		TypeInfo typeInfo7 = new TypeInfo();
		typeInfo7.typeName= "SMALLINT";
		typeInfo7.dataType= Types.SMALLINT;
		typeInfo7.precision= 5;
		typeInfo7.createFormat= "SMALLINT";
		typeInfo7.createParams= null;
		typeInfo7.baseTypeName= "SMALLINT";
		typeInfo7.fixedLength= true;
		typeInfo7.comparable= true;
		typeInfo7.defaultPrecision= null;
		typeInfo7.defaultScale= null;
		vector.add(typeInfo7);

		TypeInfo typeInfo8 = new TypeInfo();
		typeInfo8.typeName= "FLOAT";
		typeInfo8.dataType= Types.FLOAT;
		typeInfo8.precision= 24;
		typeInfo8.createFormat= "FLOAT";
		typeInfo8.createParams= null;
		typeInfo8.baseTypeName= "FLOAT";
		typeInfo8.fixedLength= true;
		typeInfo8.comparable= true;
		typeInfo8.defaultPrecision= null;
		typeInfo8.defaultScale= null;
		vector.add(typeInfo8);

		TypeInfo typeInfo9 = new TypeInfo();
		// JDBC FLOAT and DOUBLE both map to Vertica's FLOAT. The two entries differ only in the
		// JDBC code, precision (24 against 53) and base name.
		typeInfo9.typeName= "FLOAT";
		typeInfo9.dataType= Types.DOUBLE;
		typeInfo9.precision= 53;
		typeInfo9.createFormat= "FLOAT";
		typeInfo9.createParams= null;
		typeInfo9.baseTypeName= "DOUBLE";
		typeInfo9.fixedLength= true;
		typeInfo9.comparable= true;
		typeInfo9.defaultPrecision= null;
		typeInfo9.defaultScale= null;
		vector.add(typeInfo9);

		TypeInfo typeInfo10 = new TypeInfo();
		typeInfo10.typeName= "DECIMAL";
		typeInfo10.dataType= Types.DECIMAL;
		typeInfo10.precision= 38;
		typeInfo10.createFormat= "DECIMAL({0},{1})";
		typeInfo10.createParams= "precision, scale";
		typeInfo10.baseTypeName= "DECIMAL";
		typeInfo10.fixedLength= true;
		typeInfo10.comparable= false;
		typeInfo10.defaultPrecision= "38";
		typeInfo10.defaultScale= "0";
		vector.add(typeInfo10);

		TypeInfo typeInfo11 = new TypeInfo();
		typeInfo11.typeName= "DATE";
		typeInfo11.dataType= Types.DATE;
		typeInfo11.precision= 3;
		typeInfo11.createFormat= "DATE";
		typeInfo11.createParams= null;
		typeInfo11.baseTypeName= "DATE";
		typeInfo11.fixedLength= true;
		typeInfo11.comparable= true;
		typeInfo11.defaultPrecision= null;
		typeInfo11.defaultScale= null;
		vector.add(typeInfo11);

		TypeInfo typeInfo12 = new TypeInfo();
		typeInfo12.typeName= "TIME";
		typeInfo12.dataType= Types.TIME;
		typeInfo12.precision= 5;
		typeInfo12.createFormat= "TIME";
		typeInfo12.createParams= null;
		typeInfo12.baseTypeName= "TIME";
		typeInfo12.fixedLength= true;
		typeInfo12.comparable= true;
		typeInfo12.defaultPrecision= null;
		typeInfo12.defaultScale= null;
		vector.add(typeInfo12);

		TypeInfo typeInfo13 = new TypeInfo();
		typeInfo13.typeName= "TIMESTAMP";
		typeInfo13.dataType= Types.TIMESTAMP;
		typeInfo13.precision= 8;
		typeInfo13.createFormat= "TIMESTAMP";
		typeInfo13.createParams= null;
		typeInfo13.baseTypeName= "TIMESTAMP";
		typeInfo13.fixedLength= true;
		typeInfo13.comparable= true;
		typeInfo13.defaultPrecision= null;
		typeInfo13.defaultScale= null;
		vector.add(typeInfo13);

		TypeInfo typeInfo14 = new TypeInfo();
		typeInfo14.typeName = "UUID";
		// Uses the same code that mapSqlType returns for Types.OTHER, so columns the driver
		// reports as OTHER line up with this entry.
		typeInfo14.dataType = 66647;
		typeInfo14.precision = 16;
		typeInfo14.createFormat = "UUID";
		typeInfo14.createParams = null;
		typeInfo14.baseTypeName = "UUID";
		typeInfo14.fixedLength = false;
		typeInfo14.comparable = false;
		typeInfo14.defaultPrecision = null;
		typeInfo14.defaultScale = null;
		vector.add(typeInfo14);

		return vector;
	}

	@Override
	protected int mapSqlType(int originalSqlType) {
		// Codes in the supported set are returned unchanged. The others are folded onto a
		// supported one, and anything unlisted, for example Types.CHAR, becomes VARCHAR.
		switch (originalSqlType) {
		case Types.BIGINT:
		case Types.DATE:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case 2000:
		case 66647:
			return originalSqlType;
		// The JDBC binary family (BINARY, VARBINARY, LONGVARBINARY) all collapse to BINARY, the
		// code getTypeInfo uses for both binary entries.
		case -2:
		case -3:
		case -4:
			return Types.BINARY;
		case Types.OTHER:
			return 66647;
		case Types.NUMERIC:
			// NUMERIC becomes DECIMAL and BIT becomes BOOLEAN, matching the DECIMAL and BOOLEAN
			// entries in getTypeInfo.
			return Types.DECIMAL;
		case Types.BIT:
			return Types.BOOLEAN;
		}
		return Types.VARCHAR;
	}

	@Override
	protected ParamContext getParameterSyntax() throws Exception {
		// Identifiers are formatted as "%s", meaning wrapped in double quotes, and parameters are
		// bound through ? placeholders.
		return new ParamContext("\"%s\"", "?", true, false, true, false, false);
	}

	@Override
	protected void setParameter(PreparedStatement pstm, int parameterIndex,String value, int type, Object param1Value, int length)throws Exception {
		// Only when all three conditions hold is a null bound directly; every other combination
		// goes to the inherited binding.
		if ((length == 0 || length == 2) && param1Value == null
				&& type == 0) {
			pstm.setObject(parameterIndex, null);
			return;
		}
		super.setParameter(pstm, parameterIndex, value, type,param1Value, length);
	}

	@Override
	protected List<ColumnInfo> readResultColumns(ResultSet rs,SelectStatement stm) throws Exception {
		ResultSetMetaData metaData = rs.getMetaData();
		int NUM_OF_COLS = rs.getMetaData().getColumnCount();
		List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
		for (int i = 0; i < NUM_OF_COLS; i++) {
			int col = i + 1;
			String CATALOG_NAME = null;

			// Any failure reading the catalog name, including Errors, is swallowed and leaves the
			// name null, so the column is still described.
			try {
				CATALOG_NAME = metaData.getCatalogName(col);
			} catch (Throwable e) {

			}

			String SCHEMA_NAME = metaData.getSchemaName(col);
			String TABLE_NAME = null;
			String TABLE_ALIAS = null;

			if (stm != null && stm.getColumns() != null) {
				// Table names come from the statement only when its column count equals the
				// result's, so position i refers to the same column in both. Otherwise the driver
				// metadata supplies them.
				if (stm.getColumns().size() == NUM_OF_COLS) {
					TableRef t = getColumnTable(stm, i);
					if (t != null) {
						TABLE_NAME = t.getName();
						TABLE_ALIAS = t.getAlias();
					}
				}
			}
			if (TABLE_NAME == null) {
				// A null table name becomes an empty string, and the alias is set to the same
				// value.
				TABLE_NAME = metaData.getTableName(col) == null ? ""
						: metaData.getTableName(col);
				TABLE_ALIAS = TABLE_NAME;
			}

			// Use label to ensure the column name is unique in the result (alias
			// or full expression can be empty).
			String COLUMN_NAME = metaData.getColumnLabel(col);

			// number of digits to the right of the decimal point
			int DecimalDigits = metaData.getScale(col);
			// maximum number of decimal digits for a numeric value
			int Precision = metaData.getPrecision(col);
			// actual maximum width of the column
			int ColumnDisplaySize = metaData.getColumnDisplaySize(col);

			int JDBCDataType = mapSqlType(metaData.getColumnType(col));
			// Set the data column type to character for interval.
			String TypeName = metaData.getColumnTypeName(col);
			String interval = "interval";
			boolean ignoreCase = true;
			// The match ignores case and finds interval anywhere in the type name, so every
			// interval variant is handled as text, the same rule readColumn applies through
			// SQL_DATETIME_SUB.
			if(DriverUtils.contains(TypeName, interval,ignoreCase)){
				JDBCDataType = Types.VARCHAR;
			}

			// Anything other than an explicit columnNoNulls, unknown included, counts as nullable.
			boolean nullable = metaData.isNullable(col) != ResultSetMetaData.columnNoNulls;

			String SysDataType = Quoter.getTypeName(JDBCDataType);
			List<Object> columnPropertiesList = new ArrayList<Object>();
			columnPropertiesList.add("SystemDataType");
			columnPropertiesList.add(SysDataType);

			// Column indexes are 0-based here while JDBC metadata is 1-based, hence col - 1.
			ColumnInfo c = new ColumnInfo(col - 1,
					CATALOG_NAME,
					SCHEMA_NAME, TABLE_NAME, TABLE_ALIAS,
					COLUMN_NAME, COLUMN_NAME,
					JDBCDataType,
					0,
					ColumnDisplaySize,
					Precision,
					DecimalDigits,
					false,false,false,
					nullable,
					metaData.isReadOnly(col),false,
					metaData.isAutoIncrement(col),
					null,null,
					columnPropertiesList);
			cols.add(c);
		}
		return cols;
	}
	
	protected String escapeIdentifier(String quotedIdentifier) {
		// The name is first encoded by quoteIdentity, then passed through the shared identifier
		// formatter.
		String quoted = quoteIdentity(quotedIdentifier);
		return identifierFormatter.format(quoted);
	}

	private static String escapeLiteral(String value) {
		// Doubling each single quote keeps the value inside one SQL string literal; null comes
		// back as null.
		return value == null ? null : value.replace("'", "''");
	}

	private String quoteIdentity(String unquoted){
		// On an encoding failure the error is logged at level 2 and the input is returned
		// unencoded, so callers never see the exception.
		try {
			return identifierQuoter.encodeIdentifier(unquoted, "\"", "\"");
		} catch (Exception ex) {
			logFormatted(2,"Unable to encode identity '{0}' string. Error: {1}", new String[]{unquoted,ex.getMessage()});
		}
		return unquoted;
	}

	private SelectStatement rewriteColumnRefs(MergeStatement merge) {
		// Each ColumnList among the when clauses is replaced with plain ColumnRefs that carry no
		// table, keeping each column's name, alias and data type; all other clauses are kept as
		// they are. The statement passed in is changed in place and returned.
		NodeList clauses = merge.getWhenClauses();
		NodeList newClauses = new NodeList();
		for (int i = 0; i < clauses.size(); i++) {
			if (clauses.get(i) instanceof ColumnList) {
				NodeList oldCols = ((ColumnList)clauses.get(i)).getItems();
				NodeList newCols = new NodeList();
				for (int j = 0; j < oldCols.size(); j++) {
					// Every item of a ColumnList is cast to ColumnExpression, so any other node
					// type there throws a ClassCastException.
					ColumnExpression col = (ColumnExpression) oldCols.get(j);
					newCols.add(new ColumnRef(null, col.getName(), col.getAlias(), col
							.getDataType()));
				}
				newClauses.add(new ColumnList(newCols));
			} else {
				newClauses.add(clauses.get(i));
			}

		}
		merge.setWhenClauses(newClauses);
		return merge;
	}

	private void executeMerge(TableRef sourceTable, ColumnInfo3[] srcColumns, TableRef targetTable) throws Exception {
		String sourceTableName = getQualifiedName(sourceTable);
		String sTableAlias = "S";
		String targetTableName = getQualifiedName(targetTable);
		String dTableAlias = "D";

		StringBuilder keyCondition = new StringBuilder();
		StringBuilder pkCondition = new StringBuilder();
		StringBuilder updateColumns = new StringBuilder();
		StringBuilder insertColumns = new StringBuilder();
		StringBuilder insertValues = new StringBuilder();
		// Primary key columns build the match condition; the other columns build a fallback
		// condition. Every column, key columns included, goes into the UPDATE SET list and the
		// INSERT lists.
		for (ColumnInfo3 srcColumn : srcColumns) {
			String srcColumnName = quoteName(srcColumn.getName());
			String dstColumnName = srcColumnName;
			if (srcColumn.isPrimaryKey()) {
				if (pkCondition.length() > 0) {
					pkCondition.append(" AND ");
				}
				pkCondition.append(dTableAlias).append(".")
						.append(dstColumnName).append("=");
				pkCondition.append(sTableAlias).append(".")
						.append(dstColumnName);
			} else {
				if (keyCondition.length() > 0)
					keyCondition.append(" AND ");
				keyCondition.append(dTableAlias).append(".")
						.append(dstColumnName).append("=");
				keyCondition.append(sTableAlias).append(".")
						.append(srcColumnName);
			}
			if (updateColumns.length() > 0) {
				updateColumns.append(", ");
			}
			updateColumns.append(dstColumnName).append("=");
			updateColumns.append(sTableAlias).append(".")
					.append(srcColumnName);

			if (insertColumns.length() > 0) {
				insertColumns.append(", ");
			}

			insertColumns.append(dstColumnName);
			if (insertValues.length() > 0) {
				insertValues.append(", ");
			}
			insertValues.append(sTableAlias).append(".").append(srcColumnName);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("MERGE INTO ").append(targetTableName).append(" AS ")
				.append(dTableAlias);
		sb.append(" USING ");
		sb.append(" ").append(sourceTableName).append(" AS ")
				.append(sTableAlias);
		// Rows match on primary key columns when there are any, otherwise on equality of all
		// non-key columns. With columns id (key) and name this builds ON (D.id=S.id) ... UPDATE
		// SET id=S.id, name=S.name ... INSERT (id, name) VALUES (S.id, S.name), names as quoteName
		// returns them.
		sb.append(" ON (")
				.append(((pkCondition.length() > 0) ? pkCondition
						: keyCondition)).append(")");
		sb.append(" WHEN MATCHED THEN");
		sb.append(" UPDATE SET ").append(updateColumns);
		sb.append(" WHEN NOT MATCHED THEN");
		sb.append(" INSERT (").append(insertColumns).append(")");
		sb.append(" VALUES (").append(insertValues).append(");");
		QueryResult result = null;
		try{
			// The result is closed whether or not execution succeeds, and errors while closing are
			// ignored so they cannot replace the original failure.
			result = executeQuery(sb.toString(),new ParamList());
		} finally {
			if(result != null){
				try{
					result.close();
				}catch (Exception e) {}
			}
		}
	}

}
