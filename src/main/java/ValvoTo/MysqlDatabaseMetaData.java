/*
 * Answers JDBC metadata calls for a MySQL or MariaDB connection by turning what the connection's
 * DataContext reports into in-memory result sets. Each listing method gets the DataContext through
 * context(), which first calls connection.detachResults(). It then filters names with like() and
 * packs each entry with row() into an Object[] whose order matches a comma-separated column spec.
 * Both go to MysqlResultSet.of. The databaseIsSchema flag, fixed at construction, decides whether
 * a database name travels in the catalog or the schema slot, both in the arguments read and in the
 * rows written. DataContext failures are rethrown through MysqlConnection.toSql, and the server
 * version is read with a fresh SELECT VERSION() on every call that needs it.
 */
package ValvoTo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The java.sql.DatabaseMetaData of the driver: catalogs, schemas, tables, columns, keys, indexes
 * and procedures as the connection's DataContext lists them, in the result sets that JDBC names.
 * The database is the catalog, or the schema with DatabaseIsSchema. Name patterns (% and _) are
 * matched here, so the DataContext is asked table by table.
 */
public class MysqlDatabaseMetaData implements DatabaseMetaData {
    /**
     * Suffixes appended to a column name in the spec strings given to MysqlResultSet.of, tying
     * that column to a java.sql.Types code; "DATA_TYPE" + INTEGER_SUFFIX becomes "DATA_TYPE:4" and
     * a SMALLINT column ends in ":5". Names with no suffix carry no explicit type code.
     */
    private static final String INTEGER_SUFFIX = ":" + Types.INTEGER, SMALLINT_SUFFIX = ":" + Types.SMALLINT;
    /**
     * Ten names, in the same order as the ten values getTables puts in each row; the two must
     * change together.
     */
    private static final String TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION";
    /**
     * Twenty-four names whose positions match the twenty-four values built in getColumns, so
     * adding or moving a name here means moving the matching value there.
     */
    private static final String COLUMNS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",TYPE_NAME,COLUMN_SIZE" + INTEGER_SUFFIX
            + ",BUFFER_LENGTH" + INTEGER_SUFFIX + ",DECIMAL_DIGITS" + INTEGER_SUFFIX + ",NUM_PREC_RADIX" + INTEGER_SUFFIX + ",NULLABLE" + INTEGER_SUFFIX + ",REMARKS,COLUMN_DEF,SQL_DATA_TYPE" + INTEGER_SUFFIX
            + ",SQL_DATETIME_SUB" + INTEGER_SUFFIX + ",CHAR_OCTET_LENGTH" + INTEGER_SUFFIX + ",ORDINAL_POSITION" + INTEGER_SUFFIX + ",IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE" + SMALLINT_SUFFIX
            + ",IS_AUTOINCREMENT,IS_GENERATEDCOLUMN";
    /**
     * Fourteen names shared by getImportedKeys, getExportedKeys and getCrossReference, in the
     * order keys() fills each row.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ" + SMALLINT_SUFFIX
            + ",UPDATE_RULE" + SMALLINT_SUFFIX + ",DELETE_RULE" + SMALLINT_SUFFIX + ",FK_NAME,PK_NAME,DEFERRABILITY" + SMALLINT_SUFFIX;
    /**
     * Twenty names matching the twenty values getProcedureColumns builds; COLUMN_TYPE, SCALE,
     * RADIX and NULLABLE are declared SMALLINT and the row casts those values to short to agree.
     */
    private static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE" + SMALLINT_SUFFIX + ",DATA_TYPE" + INTEGER_SUFFIX
            + ",TYPE_NAME,PRECISION" + INTEGER_SUFFIX + ",LENGTH" + INTEGER_SUFFIX + ",SCALE" + SMALLINT_SUFFIX + ",RADIX" + SMALLINT_SUFFIX + ",NULLABLE" + SMALLINT_SUFFIX + ",REMARKS,COLUMN_DEF,SQL_DATA_TYPE" + INTEGER_SUFFIX
            + ",SQL_DATETIME_SUB" + INTEGER_SUFFIX + ",CHAR_OCTET_LENGTH" + INTEGER_SUFFIX + ",ORDINAL_POSITION" + INTEGER_SUFFIX + ",IS_NULLABLE,SPECIFIC_NAME";

    /**
     * The owning connection, used for the DataContext, the configuration, the version query and
     * the open check.
     */
    private final MysqlConnection connection;
    /**
     * Read from the configuration once in the constructor; every catalog/schema decision in this
     * class and the supportsSchemasIn / supportsCatalogsIn answers follow it.
     */
    private final boolean databaseIsSchema;

    MysqlDatabaseMetaData(MysqlConnection connection) {
        this.connection = connection;
        this.databaseIsSchema = MysqlProvider.isDatabaseIsSchema(connection.getConfig());
    }

    /**
     * Every DataContext lookup in this class comes through here, so detachResults runs before each
     * one; getColumns and getProcedureColumns call it again for every table or procedure they
     * visit.
     */
    private DataContext context() throws SQLException {
        connection.detachResults();
        return connection.getContext();
    }

    /** Whether a name matches a JDBC pattern (% any text, _ one character; null matches all), ignoring case. */
    static boolean like(String pattern, String name) {
        // A null pattern or a bare "%" matches without building a regex, and also matches a null
        // name; any other pattern never matches a null name.
        if (pattern == null || pattern.equals("%")) return true;
        if (name == null) return false;
        // Each literal character is wrapped in Pattern.quote so that regex metacharacters in
        // names, such as a dot or a dollar sign, stay literal. An empty pattern yields an empty
        // regex that only an empty name matches.
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal, which is how "ord\_%" matches
            // "ord_items" but not "orders". A lone trailing backslash has no next character and
            // falls through to be quoted as a literal backslash.
            if (c == '\\' && i + 1 < pattern.length()) re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        // The whole name must match, ignoring case, and DOTALL lets % and _ also cover line
        // breaks; "a_c" matches "ABC" but not "abcd". A new Pattern is compiled on each call.
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }

    /** The database that a catalog / schema argument names, or null for the current one. */
    private String database(String catalog, String schemaPattern) {
        // In schema mode the schema argument names the database and the catalog argument is
        // ignored; otherwise the reverse. With schema mode on, (null, "shop") gives "shop", while
        // with it off the same call gives null, the current database.
        String db = databaseIsSchema ? schemaPattern : catalog;
        // Only "%" marks a value as a pattern here; a value holding "_" is passed on unchanged as
        // a plain name.
        return db == null || db.isEmpty() || db.contains("%") ? null : db;
    }

    /**
     * Puts a database name into the catalog slot, or into the schema slot in schema mode, leaving
     * the other slot null; with schema mode on, "shop" becomes {null, "shop"}.
     */
    private Object[] db(String database) {
        return databaseIsSchema ? new Object[] {null, database} : new Object[] {database, null};
    }

    /**
     * Returns its varargs array, so call sites read as one row literal whose value order must
     * match the column spec.
     */
    private static Object[] row(Object... values) { return values; }

    /** The tables whose names match, as the DataContext lists them. */
    private List<Table> tables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        // The same resolved database goes in as both catalog and schema, with a null table name,
        // so the DataContext lists every table and like() narrows them here.
        String db = database(catalog, schemaPattern);
        List<Table> list = new ArrayList<>();
        try {
            // The types array is passed straight to the DataContext and is not checked again
            // below.
            Table[] all = context().getTables(db, db, null, types);
            // A null array from the DataContext is read as no tables.
            for (Table t : all == null ? new Table[0] : all) {
                if (like(tablePattern, t.getName())) list.add(t);
            }
        } catch (Exception ex) {
            // Every exception, checked or not, leaves through toSql so callers only see
            // SQLException.
            throw MysqlConnection.toSql(ex);
        }
        return list;
    }

    /**
     * Rows keep the DataContext's order and carry the table's own catalog and schema; the five
     * type and self-reference columns are always null.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Table t : tables(catalog, schemaPattern, tablePattern, types)) {
            rows.add(row(t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getRemarks(), null, null, null, null, null));
        }
        return MysqlResultSet.of(TABLES, rows);
    }

    /**
     * A fixed list of three types, whatever the connection holds.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        return MysqlResultSet.of("TABLE_TYPE", Arrays.asList(row("TABLE"), row("VIEW"), row("SYSTEM VIEW")));
    }

    /**
     * In schema mode databases are reported as schemas, so this returns no rows without asking the
     * DataContext; otherwise each database is one TABLE_CAT row.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            if (!databaseIsSchema) {
                for (CatalogInfo c : context().getCatalogs()) rows.add(row(c.getName()));
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return MysqlResultSet.of("TABLE_CAT", rows);
    }

    /**
     * Null catalog and pattern ask for every schema.
     */
    @Override
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }

    /**
     * The catalog is passed to the DataContext as given, while the pattern is matched here.
     * Outside schema mode the result is empty, mirroring getCatalogs.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            if (databaseIsSchema) {
                for (SchemaInfo s : context().getSchemas(catalog)) {
                    if (like(schemaPattern, s.getName())) rows.add(row(s.getName(), s.getCatalog()));
                }
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        // The schema name comes before its catalog, matching the two values in each row.
        return MysqlResultSet.of("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    /**
     * Rows are emitted table by table in the order tables() returns them, each table's columns in
     * DataContext order.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            for (Table t : tables(catalog, schemaPattern, tablePattern, null)) {
                // Each table is re-queried in the database it reported for itself, so a table
                // found through a pattern is looked up where it lives rather than in the
                // argument's database.
                String db = databaseIsSchema ? t.getSchema() : t.getCatalog();
                ColumnInfo3[] cols = context().getColumns(db, db, t.getName());
                // The position counts every column, including those the pattern skips, so
                // ORDINAL_POSITION stays the column's place in the table; for columns a, b, c and
                // pattern "c", the one row has position 3.
                int position = 0;
                for (ColumnInfo3 c : cols == null ? new ColumnInfo3[0] : cols) {
                    position++;
                    if (!like(columnPattern, c.getName())) continue;
                    // Character types report their length as COLUMN_SIZE and also as
                    // CHAR_OCTET_LENGTH; other types use precision when it is positive and fall
                    // back to length. A VARCHAR of length 255 gives 255, and a DECIMAL of
                    // precision 10 gives 10.
                    boolean chars = c.getType() == Types.CHAR || c.getType() == Types.VARCHAR || c.getType() == Types.LONGVARCHAR;
                    int size = c.getPrecision() > 0 && !chars ? c.getPrecision() : c.getLength();
                    // BUFFER_LENGTH, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB and the four
                    // SCOPE/SOURCE columns are always null, and NUM_PREC_RADIX is always 10.
                    rows.add(row(t.getCatalog(), t.getSchema(), t.getName(), c.getName(), c.getType(), c.getTypeName(), size, null,
                            c.getScale(), 10, c.isNullable() ? columnNullable : columnNoNulls, c.getDescription(), null, null, null,
                            chars ? c.getLength() : null, position, c.isNullable() ? "YES" : "NO", null, null, null, null,
                            c.isAutoIncrement() ? "YES" : "NO", c.isComputed() ? "YES" : "NO"));
                }
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return MysqlResultSet.of(COLUMNS, rows);
    }

    /**
     * The table name is passed as a plain name, not matched with like().
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            String db = database(catalog, schema);
            PrimaryKeyInfo[] keys = context().getPrimaryKeys(db, db, table);
            for (PrimaryKeyInfo k : keys == null ? new PrimaryKeyInfo[0] : keys) {
                // The catalog/schema pair is rebuilt from the key's own database so it lands in
                // the slot the current mode uses.
                Object[] where = db(databaseIsSchema ? k.getSchema() : k.getCatalog());
                rows.add(row(where[0], where[1], k.getTable(), k.getColumn(), k.getKeySeq(), k.getKeyName()));
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        // Rows are ordered by KEY_SEQ alone; the cast needs getKeySeq to box to Short, and any
        // other boxed type throws ClassCastException here. List.sort is stable, so entries with
        // equal sequence keep DataContext order; (b,2),(a,1) comes out a, b.
        rows.sort((a, b) -> Short.compare((Short) a[4], (Short) b[4]));
        return MysqlResultSet.of("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ" + SMALLINT_SUFFIX + ",PK_NAME", rows);
    }

    /** direction 2 lists the keys that refer to the table, 1 the table's own foreign keys. */
    private List<Object[]> keys(String catalog, String schema, String table, int direction) throws SQLException {
        // The direction is passed to the DataContext unchanged; this method only reshapes what
        // comes back.
        List<Object[]> rows = new ArrayList<>();
        try {
            String db = database(catalog, schema);
            ForeignKeyInfo[] keys = context().getForeignKeys(db, db, table, direction);
            for (ForeignKeyInfo k : keys == null ? new ForeignKeyInfo[0] : keys) {
                // UPDATE_RULE and DELETE_RULE are both always importedKeyRestrict whatever the key
                // defines, and DEFERRABILITY is cast to short to fit its SMALLINT column.
                rows.add(row(k.getPkCatalog(), k.getPkSchema(), k.getPkTable(), k.getPkColumn(), k.getFkCatalog(), k.getFkSchema(),
                        k.getFkTable(), k.getFkColumn(), k.getKeySeq(), (short) importedKeyRestrict, (short) importedKeyRestrict,
                        k.getFkName(), k.getPkName(), (short) k.getDeferrability()));
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return rows;
    }

    /**
     * Direction 1: the foreign keys declared on this table.
     */
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return MysqlResultSet.of(KEYS, keys(catalog, schema, table, 1));
    }

    /**
     * Direction 2: the foreign keys in other tables that point at this one.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return MysqlResultSet.of(KEYS, keys(catalog, schema, table, 2));
    }

    /**
     * Lists the foreign table's own keys, then keeps those whose PKTABLE_NAME equals parentTable
     * ignoring case. The parent catalog and schema are not consulted, and a null parentTable keeps
     * every row; for orders referring to customers and products, "CUSTOMERS" keeps only the
     * customers rows.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
                                       String foreignSchema, String foreignTable) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : keys(foreignCatalog, foreignSchema, foreignTable, 1)) {
            if (parentTable == null || parentTable.equalsIgnoreCase((String) r[2])) rows.add(r);
        }
        return MysqlResultSet.of(KEYS, rows);
    }

    /**
     * The approximate flag is not read. With unique set, non-unique index entries are dropped.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            String db = database(catalog, schema);
            IndexInfo2[] list = context().getIndexInfo(db, db, table);
            for (IndexInfo2 x : list == null ? new IndexInfo2[0] : list) {
                if (unique && !x.isUnique()) continue;
                Object[] where = db(databaseIsSchema ? x.getSchema() : x.getCatalog());
                // NON_UNIQUE is the inverse of isUnique, TYPE is always tableIndexOther, and
                // getPosition is raised by one, so a position of 0 becomes ordinal 1. CARDINALITY,
                // PAGES and FILTER_CONDITION stay null.
                rows.add(row(where[0], where[1], x.getTable(), !x.isUnique(), null, x.getIndexName(), tableIndexOther,
                        (short) (x.getPosition() + 1), x.getColumnName(), x.getAscOrDesc(), null, null, null));
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return MysqlResultSet.of("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:" + Types.BOOLEAN + ",INDEX_QUALIFIER,INDEX_NAME,TYPE" + SMALLINT_SUFFIX
                + ",ORDINAL_POSITION" + SMALLINT_SUFFIX + ",COLUMN_NAME,ASC_OR_DESC,CARDINALITY:" + Types.BIGINT + ",PAGES:" + Types.BIGINT + ",FILTER_CONDITION", rows);
    }

    /**
     * Works like tables(): one unfiltered listing for the resolved database, narrowed here by name
     * pattern, with a null array treated as empty.
     */
    private List<ProcedureInfo> procedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        List<ProcedureInfo> list = new ArrayList<>();
        try {
            String db = database(catalog, schemaPattern);
            ProcedureInfo[] all = context().getProcedures(db, db, null);
            for (ProcedureInfo p : all == null ? new ProcedureInfo[0] : all) {
                if (like(procedurePattern, p.getName())) list.add(p);
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return list;
    }

    /**
     * The three reserved columns stay null, PROCEDURE_TYPE is always procedureNoResult, and
     * SPECIFIC_NAME repeats the procedure name.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ProcedureInfo p : procedures(catalog, schemaPattern, procedurePattern)) {
            rows.add(row(p.getCatalog(), p.getSchema(), p.getName(), null, null, null, p.getComment(), (short) procedureNoResult, p.getName()));
        }
        return MysqlResultSet.of("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,R1,R2,R3,REMARKS,PROCEDURE_TYPE" + SMALLINT_SUFFIX + ",SPECIFIC_NAME", rows);
    }

    /**
     * Each procedure's parameters are fetched from the database the procedure reported. As in
     * getColumns, position counts skipped parameters too, so ORDINAL_POSITION keeps the
     * parameter's place.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            for (ProcedureInfo p : procedures(catalog, schemaPattern, procedurePattern)) {
                String db = databaseIsSchema ? p.getSchema() : p.getCatalog();
                ProcedureColumnInfo[] cols = context().getProcedureColumns(db, db, p.getName());
                int position = 0;
                for (ProcedureColumnInfo c : cols == null ? new ProcedureColumnInfo[0] : cols) {
                    position++;
                    if (!like(columnPattern, c.getName())) continue;
                    // COLUMN_TYPE is the parameter's direction value cast to short as
                    // ProcedureColumnInfo gives it, and RADIX is always 10.
                    rows.add(row(p.getCatalog(), p.getSchema(), p.getName(), c.getName(), (short) c.getDirection(), c.getDataType(),
                            c.getTypeName(), c.getPrecision(), c.getLength(), (short) c.getScale(), (short) 10,
                            (short) (c.isNullable() ? procedureNullable : procedureNoNulls), c.getRemarks(), null, null, null, null,
                            position, c.isNullable() ? "YES" : "NO", p.getName()));
                }
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return MysqlResultSet.of(PROCEDURE_COLUMNS, rows);
    }

    /**
     * Each entry is a type name, its java.sql.Types code and its precision; rows come out in this
     * table's order.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        Object[][] types = {{"BIT", Types.BIT, 1}, {"TINYINT", Types.TINYINT, 3}, {"SMALLINT", Types.SMALLINT, 5}, {"INT", Types.INTEGER, 10},
            {"BIGINT", Types.BIGINT, 19}, {"FLOAT", Types.REAL, 12}, {"DOUBLE", Types.DOUBLE, 22}, {"DECIMAL", Types.DECIMAL, 65},
            {"CHAR", Types.CHAR, 255}, {"VARCHAR", Types.VARCHAR, 65535}, {"TEXT", Types.LONGVARCHAR, 65535}, {"DATE", Types.DATE, 10},
            {"TIME", Types.TIME, 8}, {"DATETIME", Types.TIMESTAMP, 26}, {"BINARY", Types.BINARY, 255}, {"VARBINARY", Types.VARBINARY, 65535},
            {"BLOB", Types.LONGVARBINARY, 65535}};
        List<Object[]> rows = new ArrayList<>();
        for (Object[] t : types) {
            int type = (Integer) t[1];
            // Character and date/time types get a single quote as literal prefix and suffix; every
            // other type gets null.
            boolean text = type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.DATE
                    || type == Types.TIME || type == Types.TIMESTAMP;
            boolean number = type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT
                    || type == Types.REAL || type == Types.DOUBLE || type == Types.DECIMAL;
            // CASE_SENSITIVE is true for every type that is neither numeric nor BIT, so VARCHAR,
            // DATE and BLOB say true and INT says false. AUTO_INCREMENT is true only for INT and
            // BIGINT, and MAXIMUM_SCALE is 30 only for DECIMAL.
            rows.add(row(t[0], type, t[2], text ? "'" : null, text ? "'" : null, null, (short) typeNullable, !number && type != Types.BIT,
                    (short) typeSearchable, !number, false, type == Types.INTEGER || type == Types.BIGINT, t[0], (short) 0,
                    (short) (type == Types.DECIMAL ? 30 : 0), null, null, 10));
        }
        return MysqlResultSet.of("TYPE_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",PRECISION" + INTEGER_SUFFIX + ",LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE" + SMALLINT_SUFFIX
                + ",CASE_SENSITIVE:" + Types.BOOLEAN + ",SEARCHABLE" + SMALLINT_SUFFIX + ",UNSIGNED_ATTRIBUTE:" + Types.BOOLEAN + ",FIXED_PREC_SCALE:" + Types.BOOLEAN
                + ",AUTO_INCREMENT:" + Types.BOOLEAN + ",LOCAL_TYPE_NAME,MINIMUM_SCALE" + SMALLINT_SUFFIX + ",MAXIMUM_SCALE" + SMALLINT_SUFFIX + ",SQL_DATA_TYPE" + INTEGER_SUFFIX
                + ",SQL_DATETIME_SUB" + INTEGER_SUFFIX + ",NUM_PREC_RADIX" + INTEGER_SUFFIX, rows);
    }

    /**
     * An empty result set that still carries its column layout, so callers can read names and
     * types without rows.
     */
    private static ResultSet none(String columns) throws SQLException { return MysqlResultSet.of(columns, new ArrayList<>()); }

    /**
     * Always empty, here and in the privilege, version column, type, function and pseudo-column
     * listings that follow, each with its own column layout.
     */
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern) throws SQLException {
        return none("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        return none("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    /** The primary key identifies a row best. */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // The scope and nullable arguments are not read, and the table name is used as given.
        List<Object[]> rows = new ArrayList<>();
        try {
            String db = database(catalog, schema);
            ColumnInfo3[] cols = context().getColumns(db, db, table);
            for (ColumnInfo3 c : cols == null ? new ColumnInfo3[0] : cols) {
                // Only columns flagged as key columns are listed; SCOPE is always bestRowSession
                // and PSEUDO_COLUMN always bestRowNotPseudo.
                if (c.isKey()) {
                    // COLUMN_SIZE here is the column's length, without the precision rule used in
                    // getColumns.
                    rows.add(row((short) bestRowSession, c.getName(), c.getType(), c.getTypeName(), c.getLength(), null, (short) c.getScale(), (short) bestRowNotPseudo));
                }
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return MysqlResultSet.of("SCOPE" + SMALLINT_SUFFIX + ",COLUMN_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",TYPE_NAME,COLUMN_SIZE" + INTEGER_SUFFIX + ",BUFFER_LENGTH" + INTEGER_SUFFIX
                + ",DECIMAL_DIGITS" + SMALLINT_SUFFIX + ",PSEUDO_COLUMN" + SMALLINT_SUFFIX, rows);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return none("SCOPE" + SMALLINT_SUFFIX + ",COLUMN_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",TYPE_NAME,COLUMN_SIZE" + INTEGER_SUFFIX + ",BUFFER_LENGTH" + INTEGER_SUFFIX + ",DECIMAL_DIGITS" + SMALLINT_SUFFIX + ",PSEUDO_COLUMN" + SMALLINT_SUFFIX);
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return none("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",REMARKS,BASE_TYPE" + SMALLINT_SUFFIX);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return none("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return none("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return none("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",ATTR_TYPE_NAME,ATTR_SIZE" + INTEGER_SUFFIX + ",DECIMAL_DIGITS" + INTEGER_SUFFIX
                + ",NUM_PREC_RADIX" + INTEGER_SUFFIX + ",NULLABLE" + INTEGER_SUFFIX + ",REMARKS,ATTR_DEF,SQL_DATA_TYPE" + INTEGER_SUFFIX + ",SQL_DATETIME_SUB" + INTEGER_SUFFIX + ",CHAR_OCTET_LENGTH" + INTEGER_SUFFIX
                + ",ORDINAL_POSITION" + INTEGER_SUFFIX + ",IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE" + SMALLINT_SUFFIX);
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return none("NAME,MAX_LEN" + INTEGER_SUFFIX + ",DEFAULT_VALUE,DESCRIPTION");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return none("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE" + SMALLINT_SUFFIX + ",SPECIFIC_NAME");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return none("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE" + SMALLINT_SUFFIX + ",DATA_TYPE" + INTEGER_SUFFIX + ",TYPE_NAME,PRECISION" + INTEGER_SUFFIX
                + ",LENGTH" + INTEGER_SUFFIX + ",SCALE" + SMALLINT_SUFFIX + ",RADIX" + SMALLINT_SUFFIX + ",NULLABLE" + SMALLINT_SUFFIX + ",REMARKS,CHAR_OCTET_LENGTH" + INTEGER_SUFFIX + ",ORDINAL_POSITION" + INTEGER_SUFFIX
                + ",IS_NULLABLE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return none("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE" + INTEGER_SUFFIX + ",COLUMN_SIZE" + INTEGER_SUFFIX + ",DECIMAL_DIGITS" + INTEGER_SUFFIX + ",NUM_PREC_RADIX" + INTEGER_SUFFIX
                + ",COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH" + INTEGER_SUFFIX + ",IS_NULLABLE");
    }

    // The product, the driver and the SQL they take.

    private String serverVersion() throws SQLException {
        // The open check runs first, so a closed connection fails before any query is sent; the
        // version is not cached between calls.
        connection.checkOpen();
        return MysqlResultSet.toString(connection.queryValue("SELECT VERSION()"));
    }

    private int versionPart(int index) throws SQLException {
        // Splits on dots and hyphens: "10.6.12-MariaDB" gives 10, 6, 12, "MariaDB", and "8.0.36"
        // gives 8, 0, 36. An index past the end gives 0, and the chosen part goes through
        // OsUtils.parseInt with 0 as its second argument.
        String[] parts = serverVersion().split("[.-]");
        return index < parts.length ? OsUtils.parseInt(parts[index], 0) : 0;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        // Any version string containing "mariadb" in any case names the product MariaDB; every
        // other string, including a MySQL one, gives "MySQL".
        return serverVersion().toLowerCase().contains("mariadb") ? "MariaDB" : "MySQL";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException { return serverVersion(); }

    /**
     * Each call queries the server again, as does getDatabaseMinorVersion.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException { return versionPart(0); }

    @Override
    public int getDatabaseMinorVersion() throws SQLException { return versionPart(1); }

    @Override
    public String getDriverName() { return "ValvoTo MySQL JDBC driver"; }

    @Override
    public String getDriverVersion() { return ConnectionConfig.getProviderInfo("Version"); }

    /**
     * A new MysqlDriver is created on each call, here and in getDriverMinorVersion.
     */
    @Override
    public int getDriverMajorVersion() { return new MysqlDriver().getMajorVersion(); }

    @Override
    public int getDriverMinorVersion() { return new MysqlDriver().getMinorVersion(); }

    @Override
    public int getJDBCMajorVersion() { return 4; }

    @Override
    public int getJDBCMinorVersion() { return 2; }

    /**
     * Built from urlPrefix followed by Name=value; pairs for Server, Port and Database in that
     * order, skipping unset ones. Server=srv and Port=3306 give the prefix plus
     * "Server=srv;Port=3306;". The user and any other properties are never added.
     */
    @Override
    public String getURL() {
        StringBuilder url = new StringBuilder(ConnectionConfig.urlPrefix);
        for (String name : new String[] {"Server", "Port", "Database"}) {
            String v = connection.getConfig().getProperty(name);
            if (v != null) url.append(name).append('=').append(v).append(';');
        }
        return url.toString();
    }

    /**
     * Whatever the configuration holds under "User", or null if it is unset.
     */
    @Override
    public String getUserName() { return connection.getConfig().getProperty("User"); }

    @Override
    public Connection getConnection() { return connection; }

    @Override
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }

    /**
     * Backtick, the quote character MySQL uses for identifiers.
     */
    @Override
    public String getIdentifierQuoteString() { return "`"; }

    @Override
    public String getSQLKeywords() {
        return "ACCESSIBLE,ANALYZE,ASENSITIVE,AUTO_INCREMENT,BIGINT,BINARY,BLOB,CHANGE,DATABASE,DATABASES,DELAYED,DISTINCTROW,DIV,"
                + "ENCLOSED,ESCAPED,EXPLAIN,FULLTEXT,HIGH_PRIORITY,IGNORE,INFILE,KEYS,KILL,LIMIT,LINES,LOAD,LOCK,LONG,LONGBLOB,LONGTEXT,"
                + "LOW_PRIORITY,MEDIUMBLOB,MEDIUMINT,MEDIUMTEXT,OPTIMIZE,OPTIONALLY,OUTFILE,REGEXP,RENAME,REPLACE,RLIKE,SHOW,"
                + "SQL_BIG_RESULT,SQL_SMALL_RESULT,STRAIGHT_JOIN,TERMINATED,TINYBLOB,TINYINT,TINYTEXT,UNLOCK,UNSIGNED,USE,ZEROFILL";
    }

    /**
     * The numeric, string and time/date function lists come from the shared
     * MysqlProvider.capabilities, with "" given as the fallback argument; the system function list
     * below is fixed.
     */
    @Override
    public String getNumericFunctions() { return MysqlProvider.capabilities.getString(ConfigKey.NumericFunctions, ""); }

    @Override
    public String getStringFunctions() { return MysqlProvider.capabilities.getString(ConfigKey.StringFunctions, ""); }

    @Override
    public String getSystemFunctions() { return "DATABASE,USER,SYSTEM_USER,SESSION_USER,VERSION"; }

    @Override
    public String getTimeDateFunctions() { return MysqlProvider.capabilities.getString(ConfigKey.TimeDateFunctions, ""); }

    /**
     * A single backslash, the escape that like() honours when matching name patterns.
     */
    @Override
    public String getSearchStringEscape() { return "\\"; }

    @Override
    public String getExtraNameCharacters() { return "$"; }

    /**
     * The terms follow the mode: in schema mode databases are called "database" as schemas and the
     * catalog level is "catalog"; otherwise the catalog is "database".
     */
    @Override
    public String getSchemaTerm() { return databaseIsSchema ? "database" : "schema"; }

    @Override
    public String getProcedureTerm() { return "procedure"; }

    @Override
    public String getCatalogTerm() { return databaseIsSchema ? "catalog" : "database"; }

    @Override
    public String getCatalogSeparator() { return "."; }

    @Override
    public boolean isCatalogAtStart() { return true; }

    @Override
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }

    @Override
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_REPEATABLE_READ; }

    @Override
    public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    @Override
    public int getSQLStateType() { return sqlStateSQL; }

    /**
     * Only forward-only result sets are claimed, and with supportsResultSetConcurrency only
     * forward-only read-only, in line with the close-at-commit holdability above.
     */
    @Override
    public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    /**
     * Every isolation level except TRANSACTION_NONE is accepted.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) { return level != Connection.TRANSACTION_NONE; }

    /**
     * True for every pair of types, without checking them.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) { return true; }

    // What the server and the driver support, as plain answers.

    @Override public boolean allProceduresAreCallable() { return true; }
    @Override public boolean allTablesAreSelectable() { return true; }
    @Override public boolean nullsAreSortedHigh() { return false; }
    @Override public boolean nullsAreSortedLow() { return true; }
    @Override public boolean nullsAreSortedAtStart() { return false; }
    @Override public boolean nullsAreSortedAtEnd() { return false; }
    @Override public boolean usesLocalFiles() { return false; }
    @Override public boolean usesLocalFilePerTable() { return false; }
    @Override public boolean supportsMixedCaseIdentifiers() { return true; }
    @Override public boolean storesUpperCaseIdentifiers() { return false; }
    @Override public boolean storesLowerCaseIdentifiers() { return false; }
    @Override public boolean storesMixedCaseIdentifiers() { return true; }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean supportsAlterTableWithAddColumn() { return true; }
    @Override public boolean supportsAlterTableWithDropColumn() { return true; }
    @Override public boolean supportsColumnAliasing() { return true; }
    @Override public boolean nullPlusNonNullIsNull() { return true; }
    @Override public boolean supportsConvert() { return true; }
    @Override public boolean supportsTableCorrelationNames() { return true; }
    @Override public boolean supportsDifferentTableCorrelationNames() { return false; }
    @Override public boolean supportsExpressionsInOrderBy() { return true; }
    @Override public boolean supportsOrderByUnrelated() { return true; }
    @Override public boolean supportsGroupBy() { return true; }
    @Override public boolean supportsGroupByUnrelated() { return true; }
    @Override public boolean supportsGroupByBeyondSelect() { return true; }
    @Override public boolean supportsLikeEscapeClause() { return true; }
    @Override public boolean supportsMultipleResultSets() { return false; }
    @Override public boolean supportsMultipleTransactions() { return true; }
    @Override public boolean supportsNonNullableColumns() { return true; }
    @Override public boolean supportsMinimumSQLGrammar() { return true; }
    @Override public boolean supportsCoreSQLGrammar() { return true; }
    @Override public boolean supportsExtendedSQLGrammar() { return false; }
    @Override public boolean supportsANSI92EntryLevelSQL() { return true; }
    @Override public boolean supportsANSI92IntermediateSQL() { return false; }
    @Override public boolean supportsANSI92FullSQL() { return false; }
    @Override public boolean supportsIntegrityEnhancementFacility() { return false; }
    @Override public boolean supportsOuterJoins() { return true; }
    @Override public boolean supportsFullOuterJoins() { return false; }
    @Override public boolean supportsLimitedOuterJoins() { return true; }
    /**
     * Exactly one of these two groups is true: schema qualifiers in schema mode, catalog
     * qualifiers otherwise.
     */
    @Override public boolean supportsSchemasInDataManipulation() { return databaseIsSchema; }
    @Override public boolean supportsSchemasInProcedureCalls() { return databaseIsSchema; }
    @Override public boolean supportsSchemasInTableDefinitions() { return databaseIsSchema; }
    @Override public boolean supportsSchemasInIndexDefinitions() { return databaseIsSchema; }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() { return databaseIsSchema; }
    @Override public boolean supportsCatalogsInDataManipulation() { return !databaseIsSchema; }
    @Override public boolean supportsCatalogsInProcedureCalls() { return !databaseIsSchema; }
    @Override public boolean supportsCatalogsInTableDefinitions() { return !databaseIsSchema; }
    @Override public boolean supportsCatalogsInIndexDefinitions() { return !databaseIsSchema; }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return !databaseIsSchema; }
    @Override public boolean supportsPositionedDelete() { return false; }
    @Override public boolean supportsPositionedUpdate() { return false; }
    @Override public boolean supportsSelectForUpdate() { return true; }
    @Override public boolean supportsStoredProcedures() { return true; }
    @Override public boolean supportsSubqueriesInComparisons() { return true; }
    @Override public boolean supportsSubqueriesInExists() { return true; }
    @Override public boolean supportsSubqueriesInIns() { return true; }
    @Override public boolean supportsSubqueriesInQuantifieds() { return true; }
    @Override public boolean supportsCorrelatedSubqueries() { return true; }
    @Override public boolean supportsUnion() { return true; }
    @Override public boolean supportsUnionAll() { return true; }
    @Override public boolean supportsOpenCursorsAcrossCommit() { return false; }
    @Override public boolean supportsOpenCursorsAcrossRollback() { return false; }
    @Override public boolean supportsOpenStatementsAcrossCommit() { return true; }
    @Override public boolean supportsOpenStatementsAcrossRollback() { return true; }
    @Override public int getMaxBinaryLiteralLength() { return 16777208; }
    @Override public int getMaxCharLiteralLength() { return 16777208; }
    @Override public int getMaxColumnNameLength() { return 64; }
    @Override public int getMaxColumnsInGroupBy() { return 64; }
    @Override public int getMaxColumnsInIndex() { return 16; }
    @Override public int getMaxColumnsInOrderBy() { return 64; }
    @Override public int getMaxColumnsInSelect() { return 256; }
    @Override public int getMaxColumnsInTable() { return 512; }
    /**
     * A zero here and in the statement length and statement count answers means no known limit
     * under JDBC.
     */
    @Override public int getMaxConnections() { return 0; }
    @Override public int getMaxCursorNameLength() { return 64; }
    @Override public int getMaxIndexLength() { return 256; }
    @Override public int getMaxSchemaNameLength() { return 64; }
    @Override public int getMaxProcedureNameLength() { return 64; }
    @Override public int getMaxCatalogNameLength() { return 64; }
    @Override public int getMaxRowSize() { return 65535; }
    @Override public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    @Override public int getMaxStatementLength() { return 0; }
    @Override public int getMaxStatements() { return 0; }
    @Override public int getMaxTableNameLength() { return 64; }
    @Override public int getMaxTablesInSelect() { return 256; }
    @Override public int getMaxUserNameLength() { return 80; }
    @Override public boolean supportsTransactions() { return true; }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    @Override public boolean supportsDataManipulationTransactionsOnly() { return false; }
    @Override public boolean dataDefinitionCausesTransactionCommit() { return true; }
    @Override public boolean dataDefinitionIgnoredInTransactions() { return false; }
    @Override public boolean ownUpdatesAreVisible(int type) { return false; }
    @Override public boolean ownDeletesAreVisible(int type) { return false; }
    @Override public boolean ownInsertsAreVisible(int type) { return false; }
    @Override public boolean othersUpdatesAreVisible(int type) { return false; }
    @Override public boolean othersDeletesAreVisible(int type) { return false; }
    @Override public boolean othersInsertsAreVisible(int type) { return false; }
    @Override public boolean updatesAreDetected(int type) { return false; }
    @Override public boolean deletesAreDetected(int type) { return false; }
    @Override public boolean insertsAreDetected(int type) { return false; }
    @Override public boolean supportsBatchUpdates() { return true; }
    @Override public boolean supportsSavepoints() { return false; }
    @Override public boolean supportsNamedParameters() { return true; }
    @Override public boolean supportsMultipleOpenResults() { return false; }
    @Override public boolean supportsGetGeneratedKeys() { return true; }
    @Override public boolean locatorsUpdateCopy() { return true; }
    @Override public boolean supportsStatementPooling() { return false; }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    @Override public boolean autoCommitFailureClosesAllResultSets() { return false; }
    @Override public boolean generatedKeyAlwaysReturned() { return false; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps only to a class or interface this object already is; any other request throws
        // the driver's SqlException.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SqlException("DatabaseMetaData", "The metadata does not wrap " + iface.getName() + ".");
    }

    /**
     * Uses the same test as unwrap, so it is true exactly when unwrap would succeed.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
