/*
 * Oracle OCI dialect that caps table-name length, publishes type mappings, pages queries with
 * rownum and implements merge-based bulk writes. A write runs in a fixed order: createTempTable
 * builds a global temporary table shaped like the target and records its name, then mergeTempTable
 * merges it into the target. preWrite and postWrite bracket that MERGE, first disabling and then
 * re-enabling the target's primary key and indexes. The pendingIndexes list carries those entries
 * from preWrite to postWrite. The tableNameMaxSize set in initialize is applied to every name the
 * dialect builds, so initialize must run first.
 */
package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class OracleOciDialect extends AbstractMetaData {

	/**
	 * Used by createConnection, whatever driver class is requested, and by splitList.
	 */
	public static final String driverClassName = "cdata.jdbc.oracleoci.OracleOciDriver";
	public static final String connectionClassName = "cdata.jdbc.oracleoci.OracleOciConnection";

	private static final int defaultTableNameMaxSize = 30;

	/**
	 * Filled by loadIndexInfos during preWrite and drained by postWrite. Entries are appended
	 * without checking for ones already present, so each preWrite adds a fresh set for its table.
	 */
	private Vector<IndexInfo> pendingIndexes = new Vector<>();;
	/**
	 * Null until the first createTempTable; mergeTempTable truncates a source only if its name is
	 * listed here.
	 */
	private List<String> tempTableNames = null;
    private SchemaHelper schemaHelper;

	/**
	 * Zero until initialize runs; after that it is always at most defaultTableNameMaxSize.
	 */
	private int tableNameMaxSize;

	public OracleOciDialect(ConnectionProperties4 connProps) {
		super(connProps);
	}

	@Override
	public void initialize() throws Exception {
		super.initialize();

		this.limit = 1;

		// Example: a property of 64 or -1 becomes 30 and 20 stays 20; other values, such as 0 or
		// -5, pass through unchanged.
		this.tableNameMaxSize = DriverUtils.toInt(
				getProperty("tablenamemaxsize"),
				defaultTableNameMaxSize);
		if (this.tableNameMaxSize > defaultTableNameMaxSize || this.tableNameMaxSize == -1) this.tableNameMaxSize = defaultTableNameMaxSize;
 
	}
	
	@Override
	public ColumnInfo[] getColumns4(String catalogName, String schemaName, String tableName) throws Exception {
		checkOpen();

		// Logged at level 5 before the lookup, so every call is traced even when loadColumns
		// fails.
		String message = DriverUtils.format("Invoking getColumns({0}, {1}, {2})",
				new String[] {
				        catalogName, schemaName, tableName });

        logMessage(message, 5);

		return loadColumns(catalogName, schemaName, tableName);
	}

	@Override
	protected DriverLoader createConnection(String driverClass,
			String driverPath, HashMap<String, String> loaderOptions) throws Exception {
		// driverClass, driverPath and loaderOptions are ignored; the fixed OCI driver class is
		// always loaded.
		return DriverLoader.forName(driverClassName);
	}

	@Override
	protected QueryInterceptor createDialect() {
		// A new rewriter on every call, bound to the current name cap; buildSql uses it to rewrite
		// each statement before paging.
		return new IndexOfRewriter(this, this.tableNameMaxSize, false, true);
	}
	
	/**
	 * Entries are told apart by name and dataType together. NUMBER serves seven JDBC types,
	 * TIMESTAMP serves both TIME and TIMESTAMP, and VARCHAR2 and CLOB both use VARCHAR.
	 */
	@Override
	protected Vector getTypeInfo2() {
        Vector typeInfos = new Vector();
        
		// Supported types.
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.typeName = "VARCHAR2";
		typeInfo.dataType = Types.VARCHAR;
		typeInfo.precision = 4000;
		// {0} is filled from the single "length" parameter, which this entry requires because
		// lengthOptional is false.
		typeInfo.createFormat = "VARCHAR2({0})";
		typeInfo.createParams = "length";
		typeInfo.jdbcTypeName = "VARCHAR";
		typeInfo.lengthOptional = false;
		typeInfo.mappable = true;
		typeInfo.literalPrefix = null; 
		typeInfo.literalSuffix = null; 
		typeInfos.add(typeInfo);

		typeInfo = new TypeInfo();
		typeInfo.typeName = "CLOB";
		typeInfo.dataType = Types.VARCHAR;
		typeInfo.precision = 2147483647;
		typeInfo.createFormat = "CLOB";
		typeInfo.createParams = null;
		typeInfo.jdbcTypeName = "VARCHAR";
		typeInfo.lengthOptional = true;
		typeInfo.mappable = true;
		typeInfo.literalPrefix = null;
		typeInfo.literalSuffix = null;
        typeInfos.add(typeInfo);
        
		typeInfo = new TypeInfo();
		typeInfo.typeName = "NUMBER";
		typeInfo.dataType = Types.BOOLEAN;
		typeInfo.precision = 38;
		typeInfo.createFormat = "NUMBER";
		typeInfo.createParams = null;
		typeInfo.jdbcTypeName = "BIT";
		typeInfo.lengthOptional = true;
		typeInfo.mappable = true;
		typeInfo.literalPrefix = null; 
		typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
		typeInfo = new TypeInfo();
		typeInfo.typeName = "BLOB";
		typeInfo.dataType = Types.BINARY;
		typeInfo.precision = 2147483647;
		typeInfo.createFormat = "BLOB";
		typeInfo.createParams = null;
		typeInfo.jdbcTypeName = "BINARY";
		typeInfo.lengthOptional = true;
		typeInfo.mappable = true;
		typeInfo.literalPrefix = null;
		typeInfo.literalSuffix = null;
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.BIGINT;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "BIGINT";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.INTEGER;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "INTEGER";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.SMALLINT;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "SMALLINT";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.FLOAT;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "FLOAT";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.DOUBLE;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "DOUBLE";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "NUMBER";
        typeInfo.dataType = Types.DECIMAL;
        typeInfo.precision = 38;
        typeInfo.createFormat = "NUMBER";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "DECIMAL";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "DATE";
        typeInfo.dataType = Types.DATE;
        typeInfo.precision = 7;
        typeInfo.createFormat = "DATE";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "DATE";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "TIMESTAMP";
        typeInfo.dataType = Types.TIME;
        typeInfo.precision = 11;
        typeInfo.createFormat = "TIMESTAMP";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "TIME";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
        typeInfo = new TypeInfo();
        typeInfo.typeName = "TIMESTAMP";
        typeInfo.dataType = Types.TIMESTAMP;
        typeInfo.precision = 11;
        typeInfo.createFormat = "TIMESTAMP";
        typeInfo.createParams = null;
        typeInfo.jdbcTypeName = "TIMESTAMP";
        typeInfo.lengthOptional = true;
        typeInfo.mappable = true;
        typeInfo.literalPrefix = null; 
        typeInfo.literalSuffix = null; 
        typeInfos.add(typeInfo);
        
		typeInfo = new TypeInfo();
		typeInfo.typeName = "VARCHAR2(36)";
		// The only entry with mappable false; its precision matches the fixed width in its type
		// name.
		typeInfo.dataType = 66647;
		typeInfo.precision = 36;
		typeInfo.createFormat = "VARCHAR2({0})";
		typeInfo.createParams = null;
		typeInfo.jdbcTypeName = "UUID";
		typeInfo.lengthOptional = false;
		typeInfo.mappable = false;
		typeInfo.literalPrefix = null; 
		typeInfo.literalSuffix = null; 
		typeInfos.add(typeInfo);
        
        return typeInfos;
	}
    
	@Override
	public ChangeInfo adjustOptions(ResultCursor cursor,
									TableRef target, MergeOptions mergeOptions) throws Exception {
		// Works on a clone so the caller's options stay unchanged. -33 is ~32, so only the bit
		// tested by hasFlag(32) is cleared, and only when mode 1 is also set.
		MergeOptions newMergeOptions = mergeOptions.clone();
		if (newMergeOptions.hasMode(1) && newMergeOptions.hasFlag(32)) {
			newMergeOptions.flags &= -33;

			logWithPrefix(2, "[" + getLogId()
							+ "|Q-Id]\t[" + "SQL " + "|"
							+ "Cache " + "] ",
					"The column data type alteration is disabled.", null);
		}
		return super.adjustOptions(cursor, target, newMergeOptions);
	}

	@Override
	public void mergeTempTable(TableRef source, TableRef target, AlterOptions mergeOptions) throws Exception {

		// The merge needs the target's column list to build the statement, and the target must
		// expose a primary key to match rows rather than insert them all.
		if (supportsMerge()) {

            ColumnInfo[] cols = getColumns4(target.getCatalog(), target.getSchema(), target.getName());

            List keyColumns = new ArrayList();
            List columns = new ArrayList();

			// Example: target columns ID (primary key), NAME, AGE give columns [ID, NAME, AGE] and
			// keyIndices [0].
			int i = 0;
            for (int c = cols.length; i < c; i++) {
                ColumnInfo col = cols[i];
                columns.add(col.getColumnName());

                if (col.isPrimaryKey()) {
                    keyColumns.add(Integer.valueOf(i));
                }
            }

            int[] keyIndices = new int[keyColumns.size()];

            for (i = 0; i < keyIndices.length; i++) {
                keyIndices[i] = Integer.class.cast(keyColumns.get(i)).intValue();
            }

            // Both names are shortened with the same cap used when the temp table was created, so
            // the source name resolves to that table.
            String targetTableName = quoteTableName(shortenTableRef(target, this.tableNameMaxSize));

            String sourceTableName = quoteTableName(shortenTableRef(source, this.tableNameMaxSize));

            String mergeSql = buildMergeSql(targetTableName, sourceTableName, columns, keyIndices);

            // preWrite and postWrite bracket the MERGE. If execute throws, postWrite still runs
            // before the exception propagates.
            preWrite(target);
            try {
                execute(new Command(new BatchQuery(mergeSql, null, StatementType.UNKNOWN), 1), null, 0);
            } finally {
                postWrite(target);
            }

            // try a truncate operation on the temp table
            try {
                // Only sources created through createTempTable are truncated. A truncate failure
                // is logged at level 1 and not thrown, so the completed merge still counts as
                // success.
                if (this.tempTableNames != null
                        && this.tempTableNames.contains(source.getName())) {
                    mergeSql = "TRUNCATE TABLE " + sourceTableName;
                    execute(new Command(new BatchQuery(mergeSql, null, StatementType.UNKNOWN), 1), null, 0);
                }
            } catch (Exception e) {
                logFormatted(1,
                        "Truncating table is failed, ERROR: {0}",
                        new String[]{DriverUtils.errorMessage(e)});
            }

		} else {
			// Thrown before any statement is run or any index is touched.
			throw new UnsupportedFeatureException(
					ErrorFactory.formatMessage(
							"The merge operation is not supported in {0} data base.",
							new Object[] { this.getDatabaseName() }));
		}

	}
	
	/**
	 * Lists the indexes of one table and appends each to pendingIndexes, tagged with the table
	 * name passed in. The LEFT JOIN leaves CONSTRAINT_TYPE empty for a plain index, so only an
	 * index backing a constraint gets a type such as P.
	 */
	private void loadIndexInfos(TableRef tr) throws Exception{

		final StringBuilder sb = new StringBuilder();
		// Single quotes are doubled so schema and table names embed as SQL string literals.
		if (!DriverUtils.isEmpty(tr.getSchema())) {
			sb.append(" i.TABLE_OWNER='").append(tr.getSchema().replace("'", "''")).append("'");
		}

		// The two branches differ only in the leading AND, which is needed when a schema condition
		// already precedes it.
		if (!DriverUtils.isEmpty(tr.getName())
				&& sb.length() > 0) {
			sb.append(" AND ");
			sb.append(" i.TABLE_NAME='")
					.append(tr.getName().replace("'", "''"))
					.append("'");
		} else if (!DriverUtils.isEmpty(tr.getName())
				&& sb.length() == 0) {
			sb.append(" i.TABLE_NAME='")
					.append(tr.getName().replace("'", "''"))
					.append("'");
		}

		final String sql = "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c "
				+ "ON i.INDEX_NAME=c.CONSTRAINT_NAME AND i.TABLE_OWNER=c.OWNER WHERE "
				+ sb.toString();
		QueryResult qr = null;
		try {
			qr = executeQuery(sql, new ParamList());

			while (qr.next()) {
				IndexInfo ii = new IndexInfo();
				ii.tableName = tr.getName();
				// Missing values read as empty strings, so the equalsText comparisons later never
				// see null.
				ii.indexName = qr.getString("INDEX_NAME", "");
				ii.constraintType = qr.getString("CONSTRAINT_TYPE", "");
				this.pendingIndexes.add(ii);
			}

		} finally {
			if (qr != null) {
				qr.close();
			}
		}
	}

	@Override
	public void postWrite(TableRef tr) {

		// Shortened exactly as in preWrite so tr.getName() equals the tableName stored with each
		// pending entry.
		tr = shortenTableRef(tr, this.tableNameMaxSize);

            String SQL;
				
            // Walking backwards lets remove(i) drop an entry without shifting entries not yet
            // visited.
            for (int i = this.pendingIndexes.size() - 1; i >= 0; i--) {
                final IndexInfo ii = this.pendingIndexes.get(i);
                try {
                if (DriverUtils.equalsText(ii.tableName, tr.getName())) {
                    // A P entry re-enables the constraint on the table; any other entry is rebuilt
                    // through ALTER INDEX.
                    if (DriverUtils.equalsText("P", ii.constraintType)) {
                        // ALTER TABLE <table_name> ENABLE CONSTRAINT <constraint_name> - primary key
                        logFormatted(5,
                                "Enable the '{0}' primary key. ",
                                new String[] { ii.indexName });

                        SQL = "ALTER TABLE " + quoteTableName(tr) + " ENABLE CONSTRAINT " + ii.indexName;
                        execute(new Command(new BatchQuery(SQL, null, StatementType.UNKNOWN), 1), null, 0);

                    } else {
                        // ALTER INDEX <index_name> REBUILD; - index
                        logFormatted(5,
                                "Enable the '{0}' index.",
                                new String[] { ii.indexName });

                        SQL = "ALTER INDEX " + ii.indexName + " REBUILD";
                        execute(new Command(new BatchQuery(SQL, null, StatementType.UNKNOWN), 1), null, 0);
                    }

                    // An entry is removed only after its statement succeeds. A failed one stays
                    // pending and the loop goes on with the others.
                    this.pendingIndexes.remove(i);
                }
                } catch (Exception e) {
                    // Each entry has its own try, so one failure is logged and the rest are still
                    // re-enabled; postWrite never throws.
                    logFormatted(1,
                            "Invoking postWrite is failed, ERROR: {0}",
                            new String[] { DriverUtils.errorMessage(e) });
                }
            }

	}

	@Override
	public void preWrite(TableRef tr) {

		// The shortened name is both queried for indexes and compared against pending entries.
		tr = shortenTableRef(tr, this.tableNameMaxSize);

		try {
			// Entries are added before any disabling, so an entry whose disable fails stays
			// pending and postWrite will still re-enable or rebuild it.
			loadIndexInfos(tr);

            String SQL;
            // Matches every pending entry for this table name, including ones left from earlier
            // writes.
            for (int i = 0; i < this.pendingIndexes.size(); i++) {
                final IndexInfo ii = this.pendingIndexes.get(i);
                if (DriverUtils.equalsText(ii.tableName, tr.getName())) {
                    if (DriverUtils.equalsText("P", ii.constraintType)) {
                        // ALTER TABLE <table_name> DISABLE CONSTRAINT <constraint_name> - primary key
                        logFormatted(5, "Disable the '{0}' primary key. ",
                                new String[] { ii.indexName });


                        SQL = "ALTER TABLE " + quoteTableName(tr) + " DISABLE CONSTRAINT " + ii.indexName;
                        execute(new Command(new BatchQuery(SQL, null, StatementType.UNKNOWN), 1), null, 0);
                    } else {
                        // ALTER INDEX <index_name> UNUSABLE; - index
                        logFormatted(5, "Disable the '{0}' index.",
                                new String[] { ii.indexName });

                        SQL = "ALTER INDEX " + ii.indexName + " UNUSABLE";
                        execute(new Command(new BatchQuery(SQL, null, StatementType.UNKNOWN), 1), null, 0);
                    }
                }
            }
		} catch (Exception e) {
			// The first failing statement ends the loop; remaining indexes stay enabled, and the
			// write goes ahead because the error is only logged.
			logFormatted(1, "Invoking preWrite is failed. ERROR: {0}",
					new String[] { DriverUtils.errorMessage(e) });
		}

	}

	@Override
	public TableRef createTempTable(TableRef ddt, TableRef st,
			boolean withWriteMetaInfo, AlterOptions mergeOptions)
			throws Exception {
		// Each name is converted, shortened to the cap and case-converted when the context asks
		// for it.
		String newName = IdentifierConverter.convert(ddt.getName(),
				this.paramContext);
		newName = shortenName(newName, this.tableNameMaxSize);

		if(this.paramContext.isCaseConversion()){
			newName = DriverUtils.convertCase(newName);
		}

		String newSchemaName = IdentifierConverter.convert(ddt.getSchema(),
				this.paramContext);
		if(this.paramContext.isCaseConversion()){
			newSchemaName = DriverUtils.convertCase(newSchemaName);
		}

		// The temp table's name comes from st, not ddt, and is used for two of TableRef's
		// arguments.
		String newCatalogName = IdentifierConverter.convert(st.getName(),
				this.paramContext);
		newCatalogName = shortenName(newCatalogName, this.tableNameMaxSize);
		if(this.paramContext.isCaseConversion()){
			newCatalogName = DriverUtils.convertCase(newCatalogName);
		}

		TableRef tr = new TableRef(null, newSchemaName, newCatalogName,
				newCatalogName);

		// With write meta info, an existing table of that name is dropped first, through the block
		// in dropTempTable.
		if (withWriteMetaInfo) {
			dropTempTable(tr);
		}

		try {
            // Columns are read from ddt's catalog and schema under the converted name, so case
            // conversion must match how the target is stored.
            ColumnInfo[] cols = getColumns4(ddt.getCatalog(), ddt.getSchema(), newName);
			// An empty or null column list is treated as failure, because a table cannot be
			// created without columns.
			if (cols == null || cols.length < 1) {
				throw new Exception("Lack of the column information.");
			}

			// Create the temp table
			TempTableCreator.createTable(this, tr, cols, "GLOBAL TEMPORARY",
					"PRESERVE");
		} catch (Exception e) {
			// Every failure, including the missing-columns case, is rethrown with the temp table's
			// bare name and the original message.
			throw ErrorFactory.create(
					this.getDatabaseName(),
					"Failed to create the temp table '{0}'. Error message: [{1}].",
					new Object[] {
							tr == null ? "" : tr.getBareName(),
							DriverUtils.errorMessage(e) });

		}

		if (this.tempTableNames == null) {
			this.tempTableNames = new ArrayList<>();
		}

		// Recorded only after creation succeeds; a repeated name is added again, which the later
		// contains check tolerates.
		this.tempTableNames.add(tr.getName());

		return tr;
	}

	@Override
	public String buildSql(SelectStatement selectStatement) throws Exception {
		// The interceptor rewrites the query first; paging then wraps the rewritten SQL rendered
		// through SqlTemplate.
		BatchQuery query = new BatchQuery(selectStatement);
		QueryInterceptor interceptor = createDialect();
		if (interceptor != null) {
			interceptor.intercept(query);
		}

		DialectDef sqlTemplate = new SqlTemplate();

		((SqlTemplate) sqlTemplate).setParamContext(this.paramContext);

		return applyPaging(query, this.paramContext, sqlTemplate);
	}

	@Override
	public SchemaHelper getSchemaHelper() {
		// Created on first use and reused for the life of this dialect.
		if (this.schemaHelper == null) {
			this.schemaHelper = new DefaultSchemaHelper(this);
		}
		return this.schemaHelper;
	}

	private void dropTempTable(TableRef tr) throws Exception {
		// DELETE runs before DROP inside one PL/SQL block; a failure with SQLCODE -942 is
		// swallowed and any other failure is re-raised.
		final String dropStatement = DriverUtils.format("" +
						"BEGIN\n " +
                        " EXECUTE IMMEDIATE 'DELETE FROM {0}'; " +
						" EXECUTE IMMEDIATE 'DROP TABLE {0}';\n" +
						"  EXCEPTION\n " +
						" WHEN OTHERS THEN\n " +
						" IF SQLCODE != -942 THEN\n " +
						"   RAISE;\n " +
						" END IF;\n" +
						"END;",
				new String[] { quoteTableName(tr) });

        Command command = new Command(new BatchQuery(dropStatement, null, StatementType.UNKNOWN), 1);
        execute(command, new ParamList(), 0);
	}

	// Wraps the query with a rownum filter when the plan has an offset or a limit.
	private String applyPaging(BatchQuery query, ParamContext context, DialectDef outputDialect)
			throws Exception {
		Plan plan = query.getPlan();

        SqlBuilder sqlBuilder = SqlBuilder.create(outputDialect);
        sqlBuilder.setContext(context);

		if (plan != null) {
			String template = "SELECT * FROM ( SELECT sql.*, rownum row_number FROM ({0}) sql ) WHERE row_number {1}";

			// Limits and offsets of zero or less count as absent. Example: limit 10 and offset 20
			// give "row_number > 20 and row_number <= 30"; offset 20 alone gives "> 20"; limit 10
			// alone gives "<= 10". With a null plan or neither value set, the plain SQL is
			// returned.
			if (intValue(plan.getLimit()) > 0 && intValue(plan.getOffset()) > 0) {
				String condition = "> " + intValue(plan.getOffset()) + " and row_number <= "
						+ (intValue(plan.getLimit()) + intValue(plan.getOffset()));
				return DriverUtils.format(template,
						new String[] {
                                sqlBuilder.build(query.getSql()),
								condition });
			} else if (intValue(plan.getLimit()) > 0 || intValue(plan.getOffset()) > 0) {
				String condition;

				if (intValue(plan.getOffset()) > 0) {
					condition = "> " + intValue(plan.getOffset());
					return DriverUtils.format(template,
							new String[] {
                                    sqlBuilder.build(query.getSql()),
									condition });
				} else if (intValue(plan.getLimit()) > 0) {
					condition = "<= " + intValue(plan.getLimit());
					return DriverUtils.format(template,
							new String[] {
                                    sqlBuilder.build(query.getSql()),
									condition });
				}
			}
		}

		return sqlBuilder.build(query.getSql());
	}

    private String buildMergeSql(String targetTableName,
                                 String sourceTableName,
                                 List<String> columns,
                                 int[] keyIndices) throws Exception {

        StringBuilder statement = new StringBuilder();
        StringBuilder where = new StringBuilder();
        StringBuilder setValues = new StringBuilder();
        StringBuilder columnSb = new StringBuilder();
        StringBuilder valueSb = new StringBuilder();
        for (int i = 0; i < columns.size(); ++i) {
            String cn = columns.get(i);
            if (columnSb.length() > 0) {
                columnSb.append(',');
            }

            columnSb.append(quoteIdentifier(cn));

            boolean isWhere = false;
            // A linear scan of the key positions per column; a column whose position is listed
            // twice is still used only once, because of the break.
            for (int ki = 0; ki < keyIndices.length; ++ki) {
                if (keyIndices[ki] == i) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }

                    where.append("A.").append(quoteIdentifier(cn)).append("=B.")
                            .append(quoteIdentifier(cn));
                    isWhere = true;
                    break;
                }
            }

            if (!isWhere) {
                if (setValues.length() > 0) {
                    setValues.append(',');
                }

                setValues.append("A.").append(quoteIdentifier(cn)).append("=B.")
                        .append(quoteIdentifier(cn));
            }

            if (valueSb.length() > 0) {
                valueSb.append(',');
            }

            valueSb.append("B.").append(quoteIdentifier(cn));
        }

        // WHEN MATCHED is left out when every column is a key, because UPDATE SET would have no
        // columns. A table without a key matches no row, so every row is inserted.
        statement.append("MERGE /*+ APPEND */ INTO ").append(targetTableName)
                .append(" A USING ").append(sourceTableName).append(" B ON (")
                .append(where.length() > 0 ? where.toString() : "1=0").append(")")
                .append(setValues.length() > 0 ? " WHEN MATCHED " +
                        "THEN UPDATE SET " + setValues.toString() : "");

        statement.append(" WHEN NOT MATCHED THEN INSERT (")
                .append(columnSb.toString()).append(") VALUES (")
                .append(valueSb.toString()).append(")");
        return statement.toString();

    }

    /**
     * True only for a non-empty driverClass equal to driverClassName, ignoring case.
     */
    public static boolean splitList(String driverClass) {
		return !DriverUtils.isEmpty(driverClass)
				&& DriverUtils.equalsIgnoreCase(driverClass, driverClassName);
    }
}
