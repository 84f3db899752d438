/*
 * Runs table-level SQL against a connection: creating, dropping, renaming, truncating, copying
 * rows between tables and merging. Most operations build a statement object, render it with
 * SqlBuilder and wrap the SQL in a BatchElement. They then prepare and execute it, closing the
 * cursor and then the prepared handle in a finally block. mergeTable instead assembles MERGE INTO
 * text by hand from the destination columns. Static helpers compare names, find and select
 * columns, and map type codes and type names to unsigned forms.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL-level table operations (create, drop, rename, truncate,
 * insert select, merge).
 */
class SqlTableOps {

    /**
     * In sensitive mode two nulls match and a null never matches a non-null; otherwise the
     * comparison is left to DriverUtils.equalsIgnoreCase.
     */
    public static boolean namesMatch(String a, String b, boolean sensitive) {
        if (sensitive) {
            if (a == null) return b == null;
            return a.equals(b);
        }
        return DriverUtils.equalsIgnoreCase(a, b);
    }

    /**
     * Matches by the original name if set, otherwise by the name.
     * Returns -1 if no column matches.
     */
    public static int indexOfColumn(ColumnInfo3[] columns, String orig, boolean sensitive) {
        int i = 0;
        for (ColumnInfo3 col : columns) {
            // A column with an original name is matched only on that name. For example, original
            // "ID" with name "id_1" matches "ID" but not "id_1". The position of the first match
            // is returned.
            if (col.getOriginalName() != null) {
                if (namesMatch(orig, col.getOriginalName(), sensitive)) return i;
            } else {
                if (namesMatch(orig, col.getName(), sensitive)) return i;
            }
            i++;
        }
        return -1;
    }

    public static void createTable(SqlExecutor con, TableRef table,
                                    ColumnInfo[] columns, String encoding, String row_format
                                ) throws Exception {
        NodeList colList = new NodeList();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo col = columns[i];
            ColumnDef c = ColumnDefFactory.create(col);
            c.forCreate = true;
            // The unsigned rename applies only when the connection option is on and the isUnsigned
            // property converts to true, with false passed as the default.
            if (con.getOptions().unsignedTypes) {
                Boolean unsign = DriverUtils.toBoolean(col.getProperty("isUnsigned"), false);
                if (unsign) {
                    c.typeName = toUnsignedTypeName(c.typeName);
                }
            }
            colList.add(c);
        }
        CreateTableStatement ctt = new CreateTableStatement(null);
        ctt.setTable(table);
        ctt.setEncoding(encoding);
        ctt.setRowFormat(row_format);
        ctt.setColumns(colList);

        // This overload always renders through the "Sqlite" provider, while the other operations
        // use SqlBuilder.createDefault.
        SqlBuilder bu = SqlBuilder.createProvider("Sqlite");
        BatchElement b = new BatchElement(BatchQuery.of(bu.buildCreateTable(ctt)), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            // The cursor is closed before the prepared handle, and failures from either close are
            // swallowed so they cannot replace an exception from execute.
            if (r != null) { try { r.close(); } catch (Exception ex) {} }
            if (prepare != null) { try { prepare.close(); } catch (Exception ex) {} }
        }
    }

    public static boolean tableExists(ConnectionWrapper con, PropertyPath table) throws Exception {
        try {
            // Any exception from the lookup, and a null or empty column list, both count as the
            // table not existing.
            ColumnInfo[] cols = con.getColumns(table.getCatalog(), table.getSchema(), table.getName());
            if (cols != null && cols.length > 0) {
                return true;
            }
        } catch(Exception ex) {
            return false;
        }
        return false;
    }

    public static void dropTable(ConnectionWrapper con, PropertyPath table
                                 ) throws Exception {
        DropTableStatement ctt = new DropTableStatement(null);
        ctt.setTable(table);

        SqlBuilder bu = SqlBuilder.createDefault();
        bu.add((SelectStatement) ctt);
        BatchElement b = new BatchElement(BatchQuery.of(bu.build()), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            if (r != null) { try { r.close(); } catch (Exception ex) {} }
            if (prepare != null) { try { prepare.close(); } catch (Exception ex) {} }
        }
    }

    public static void renameTable(SqlExecutor con, PropertyPath src, 
                                      PropertyPath dest) throws Exception {
        AlterStatement als = new AlterStatement(null);
        // Only dest's name goes into the rename clause; its catalog and schema are not passed, and
        // src names the table being altered.
        RenameTableClause rnc = new RenameTableClause(new TableRef(dest.getName()));
        als.setRename(rnc);
        als.setTable(src);
        SqlBuilder bu = SqlBuilder.createDefault();
        bu.addAlter(als);
        BatchElement b = new BatchElement(BatchQuery.of(bu.build()), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            // Close failures are not caught here: an exception from r.close() propagates and skips
            // prepare.close().
            if (r != null) { r.close(); }
            if (prepare != null) { prepare.close(); }
        }
    }

    public static void truncateTable(SqlExecutor con, PropertyPath sinfo) throws Exception {
        // Only the table is set on the delete statement before it is built.
        DeleteStatement dest = new DeleteStatement(null);
        dest.setTable(sinfo);

        SqlBuilder bu = SqlBuilder.createDefault();
        bu.add((SelectStatement) dest);
        BatchElement b = new BatchElement(BatchQuery.of(bu.build()), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            if (r != null) { try { r.close(); } catch (Exception ex) {} }
            if (prepare != null) { try { prepare.close(); } catch (Exception ex) {} }
        }
    }

    public static void insertSelect(SqlExecutor con, PropertyPath sinfo, 
                               PropertyPath dinfo) throws Exception {
        // The column names come from the source table. The same list serves as both the INSERT
        // column list and the SELECT list, so each source column is copied into the destination
        // column of the same name. For example, source columns a and b give an insert into dest
        // (a, b) that selects a, b from the source.
        ColumnInfo3[] columns = con.getColumns(sinfo.getCatalog(), sinfo.getSchema(), sinfo.getName());
        NodeList sqlcol = new NodeList();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo3 cl = columns[i];
            ColumnRef ref = new ColumnRef(cl.getName());
            sqlcol.add(ref);
        }
        SelectStatement2 select = new SelectStatement2(null);
        select.setColumns(sqlcol);
        select.setTable(sinfo);

        InsertStatement insertst = new InsertStatement(null);
        insertst.setTable(dinfo);
        insertst.setColumns(sqlcol);
        insertst.setSelect(select);

        SqlBuilder bu = SqlBuilder.createDefault();
        bu.add((SelectStatement) insertst);
        BatchElement b = new BatchElement(BatchQuery.of(bu.build()), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            if (r != null) { try { r.close(); } catch (Exception ex) {} }
            if (prepare != null) { try { prepare.close(); } catch (Exception ex) {} }
        }
    }

    /**
     * Performs MERGE INTO from the source table into the dest table,
     * matching rows on the key columns (or on the selected index when
     * enabled), falling back to the other columns when there are no keys.
     */
    public static void mergeTable(ReplicatedAccess con, TableRef sinfo,
                               ColumnInfo[] destCols, TableRef dinfo,
                               MergeOptions options) throws Exception {
        String srcTable = con.quoteTable(sinfo);
        String srcAlias = "S";
        String destTable = con.quoteTable(dinfo);
        String destAlias = "D";

        StringBuilder colEquals = new StringBuilder();
        StringBuilder colData = new StringBuilder();
        StringBuilder colUpdate = new StringBuilder();
        StringBuilder selectCols = new StringBuilder();
        StringBuilder insertValues = new StringBuilder();

        // Each destination column adds to colUpdate, selectCols and insertValues, and to either
        // colEquals (key columns) or colData (the rest). For example, columns id (key), name and
        // qty give colEquals D.id=S.id and colData D.name=S.name AND D.qty=S.qty. They give
        // colUpdate D.id=S.id, D.name=S.name, D.qty=S.qty, selectCols id, name, qty and
        // insertValues S.id, S.name, S.qty, with each name quoted by quoteIdentifier.
        for (ColumnInfo cl : destCols) {
            String colName = con.quoteIdentifier(cl.getName());
            String colPath = colName;
            if (cl.isKey()) {
                if (colEquals.length() > 0) {
                    colEquals.append(" AND ");
                }
                colEquals.append(destAlias).append(".").append(colPath);
                colEquals.append("=");
                colEquals.append(srcAlias).append(".").append(colName);
            } else {
                if (colData.length() > 0) {
                    colData.append(" AND ");
                }
                colData.append(destAlias).append(".").append(colPath);
                colData.append("=");
                colData.append(srcAlias).append(".").append(colName);
            }
            if (colUpdate.length() > 0) {
                colUpdate.append(", ");
            }
            colUpdate.append(destAlias).append(".").append(colPath);
            colUpdate.append("=");
            colUpdate.append(srcAlias).append(".").append(colName);
            if (selectCols.length() > 0) {
                selectCols.append(", ");
            }
            selectCols.append(colPath);
            if (insertValues.length() > 0) {
                insertValues.append(", ");
            }
            insertValues.append(srcAlias).append(".").append(colName);
        }
        // When mergeOnIndex is on and an index is given, the key conditions are rebuilt from the
        // index's key columns alone, replacing those from destCols; colData stays as it was.
        if (con.settings.mergeOnIndex) {
            if (options.index != null) {
                // using the columns of the selected index.
                colEquals = new StringBuilder();
                IndexInfo idx = options.index;
                int count = idx.getColumnCount();
                for (int k = 0; k < count; k++) {
                    String colName = idx.getColumnName(k);
                    colName = con.quoteIdentifier(colName);
                    String colPath = colName;
                    if (idx.isKeyColumn(k)) {
                        if (colEquals.length() > 0) {
                            colEquals.append(" AND ");
                        }
                        colEquals.append(destAlias).append(".").append(colPath);
                        colEquals.append("=");
                        colEquals.append(srcAlias).append(".").append(colName);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO ").append(destTable).append(" AS ").append(destAlias);
        sb.append(" USING ").append(" ").append(srcTable);
        sb.append(" AS ").append(srcAlias).append(" ON ").append("(");
        // The ON clause uses the key equalities when there are any, and otherwise every non-key
        // equality. An index with no key columns therefore also falls back to colData, and with no
        // columns at all the clause is empty parentheses.
        sb.append(colEquals.length() > 0 ? colEquals : colData).append(")");
        sb.append(" WHEN MATCHED THEN");
        sb.append(" UPDATE SET ").append(colUpdate);
        sb.append(" WHEN NOT MATCHED THEN");
        sb.append(" INSERT (").append(selectCols).append(")");
        sb.append(" VALUES (").append(insertValues).append(");");

        BatchElement b = new BatchElement(BatchQuery.of(sb.toString()), 1);
        PreparedHandle prepare = null;
        ResultCursor r = null;
        try {
            prepare = con.prepare(b);
            r = con.execute(prepare, new ExecutionContext() {}, 0);
        } finally {
            if (r != null) { try { r.close(); } catch (Exception ex) {} }
            if (prepare != null) { try { prepare.close(); } catch (Exception ex) {} }
        }
    }

    /**
     * Entries of -1 are skipped and the rest index into source, so the result follows selectedIxs
     * order and repeats a column that is listed twice. For example, source [a, b, c] with {2, -1,
     * 0} gives [c, a]. A null entry throws on unboxing.
     */
    public static ColumnInfo3[] selectColumns(ColumnInfo3[] source, Integer[] selectedIxs) {
        List selected = new ArrayList();
        for (int i = 0; i < selectedIxs.length; i++) {
            Integer ix = selectedIxs[i];
            if (ix != -1) {
                ColumnInfo3 c = source[ix];
                selected.add(c);
            }
        }
        return (ColumnInfo3[]) selected.toArray(new ColumnInfo3[selected.size()]);
    }

    /**
     * Maps -6 to 5, 4 to -5 and 5 to 4; in toUnsignedTypeName's naming that is TINYINT to
     * SMALLINT, INTEGER to BIGINT and SMALLINT to INTEGER. Other codes, -5 included, come back
     * unchanged.
     */
    public static int toUnsignedType(int dClass) {
        switch (dClass) {
            case -6: return 5;
            case 4: return -5;
            case 5: return 4;
            default: return dClass;
        }
    }
    
    public static String toUnsignedTypeName(String orig) {
        // TypeCodes.fromName turns the name into a code; only codes -6, -5, 4 and 5 get an
        // UNSIGNED name, and any other code returns orig as given.
        int dClass = TypeCodes.fromName(orig);
        switch (dClass) {
            case -6: return "UNSIGNED TINYINT";
            case -5: return "UNSIGNED BIGINT";
            case 4: return "UNSIGNED INTEGER";
            case 5: return "UNSIGNED SMALLINT";
            default: return orig;
        }
    }

    /** Creates a table of the columns, of the kind given (e.g. "LOCAL TEMP"; null for a plain table). */
    public static void createTable(SqlExecutor con, TableRef table, ColumnInfo3[] columns, String kind, String options) throws Exception {
        // The ColumnInfo[] overload builds and executes the statement itself, while this one hands
        // everything to TempTableCreator.
        TempTableCreator.createTable(con, table, columns, kind, options);
    }
}
