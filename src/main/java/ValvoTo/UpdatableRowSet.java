/*
 * Keeps a cursor position over a DataSet and writes edits of the current row back to one table.
 * setPendingValue collects new column values in pendingRow. updateRow turns them into an UPDATE
 * whose WHERE matches primary-key columns. On success, updateRowWithValues re-reads the row with a
 * SELECT and caches the values in a RowCache under rowIndex. getValueAt and getCurrentRow prefer
 * that cached row over the DataSet, so rowIndex must point at the edited row before updateRow and
 * stay there for later reads.
 */
package ValvoTo;

public class UpdatableRowSet {
    /**
     * Cache of rows re-read after updates, keyed by row index; recordUpdate creates it on first
     * use.
     */
    private RowCache rowSetCursor;
    /**
     * Edits not yet written; it is sized to the DataSet column count on the first setPendingValue.
     */
    private RowBuffer pendingRow;
    /**
     * -1 means no row, so the first moveNext moves to 0.
     */
    private int rowIndex;
    private DataSet statement;
    private final Config connection;
    private boolean rowDeleted;

    
    public UpdatableRowSet(Config connection, DataSet statement) {
        this.connection = connection;
        this.statement = statement;
        this.rowIndex = -1;
        this.rowDeleted = false;
    }


    /**
     * Also drops statement. Later DataSet calls then throw NullPointerException, which
     * setPendingValue and getValueAt swallow.
     */
    public void reset() {
        rowIndex = -1;
        rowSetCursor = null;
        pendingRow = null;
        rowDeleted = false;
        statement = null;
    }

    
    public void moveNext() {
        rowIndex++;
        // Only moveNext clears the deleted flag; movePrevious and setRowIndex keep it.
        rowDeleted = false;
    }

    
    public void movePrevious() {
        rowIndex--;
    }

    
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    
    public void markDeleted() {
        rowDeleted = true;
        // With rowIndex at -1, hasCurrentRow is false until a new index is set.
        rowIndex = -1;
    }

    
    public boolean isDeleted() {
        return rowDeleted;
    }

    
    public int getRowIndex() {
        return rowIndex;
    }

    
    public boolean hasCurrentRow() {
        return rowSetCursor != null && rowSetCursor.contains(rowIndex);
    }

    
    public void clearPendingRow() {
        pendingRow = null;
    }

    
    public void setPendingValue(int column, Object value) {
        // The buffer size is taken once. If getColumns throws, the exception is swallowed and the
        // buffer gets zero slots.
        if (pendingRow == null) {
            ColumnInfo3[] columns = null;

            try {
                columns = statement.getColumns();
            } catch (Exception e) {
            }

            int size = columns == null ? 0 : columns.length;
            pendingRow = new RowBuffer(null, new Object[size]);
        }

        pendingRow.set(column, value);
    }

    
    /**
     * Does nothing without a pending row or a path. The UPDATE uses path.getName() as the table
     * name and the DataSet columns for both clauses. The connection's table metadata is used only
     * to check that every primary key appears among those columns.
     */
    public void updateRow(PropertyPath path)
        throws Exception {
        RowBuffer newRow = getPendingRow();
        
        if ((null == newRow) || (null == path)) {
            return;
        }

        ColumnInfo3[] iks = connection.getTableColumns(path.getSchema(), path.getTable(),
                path.getName());

        String sql = buildUpdateSql(path.getName(), statement.getColumns(), getPendingRow());
        BaseStatement st = new StatementFactory().create(connection, 1, sql);

        DataSet result = null;

        try {
            result = st.execute(buildUpdateParams(newRow, iks,
                        statement.getColumns()));

            // Re-read the updated row so the cached values reflect the database
            if ((result != null) && (result.getRowCount() > 0)) {
                // The pending row is cleared only when the UPDATE reports at least one row;
                // otherwise it is kept.
                updateRowWithValues(path, newRow);
                clearPendingRow();
            }
        } finally {
            // Close failures are swallowed, so an exception from execute, not from closing,
            // reaches the caller.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
            }
            
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
    }

    
    /**
     * Key columns set in values are used for the WHERE, so the row is found under a key the update
     * changed; unset keys fall back to the current values. A found row replaces the cache entry at
     * rowIndex, and a missing row removes it.
     */
    public void updateRowWithValues(PropertyPath path, RowBuffer values)
        throws Exception {
        if (null == path) {
            return;
        }

        ColumnInfo3[] iks = connection.getTableColumns(path.getSchema(), path.getTable(),
                path.getName());
        ColumnInfo3[] columns = statement.getColumns();
        
        String sql = buildSelectSql(path.getName(), columns);
        BaseStatement st = new StatementFactory().create(connection, 1, sql);
        
        DataSet result = null;

        try {
            result = st.execute(buildWhereParams(values, iks,
                    columns));

            if (result.next()) {
                int size = columns == null ? 0 : columns.length;
                Object[] newValues = new Object[size];

                // The SELECT lists every DataSet column in order, so result position i is column
                // i.
                for (int i = 0; i < size; i++) {
                    newValues[i] = result.getValue(i);
                }

                recordUpdate(newValues);
            } else {
                recordDeleteCancel();
            }
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
            }
            
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
    }

    
    public RowBuffer getCurrentRow() {
        if (hasCurrentRow()) {
            // Reached only when the cache holds rowIndex.
            return rowSetCursor.get(rowIndex);
        }
        return null;
    }

    
    /**
     * Both arguments are passed on unchanged; callers in this class pass a column position first.
     * Any exception from the lookup yields null.
     */
    private Object getValueAt(int row, int column) {
        Object value = null;
        
        if (hasCurrentRow()) {
            RowBuffer rw = getCurrentRow();

            try {
                value = rw.get(row, column);
            } catch (Exception e) {
            }
        } else {
            try {
                value = statement.getValue(row, column);
            } catch (Exception e) {
            }
        }
        
        return(value);
    }

    
    private void recordUpdate(Object[] value) {
        if (rowSetCursor == null) {
            rowSetCursor = new RowCache();
        }

        rowSetCursor.put(rowIndex, value);
    }

    
    private void recordDeleteCancel() {
        if (rowSetCursor != null) {
            rowSetCursor.remove(rowIndex);
        }
    }

    
    private RowBuffer getPendingRow() {
        return pendingRow;
    }

    
    private ItemList buildUpdateParams(RowBuffer rowData,
        ColumnInfo3[] keys, ColumnInfo3[] columns)
        throws Exception {
        ItemList params = new ItemList();
        int pos = 1;

        for (int i = 0; i < columns.length; i++) {
            if (rowData.isSet(i)) {
                Object obj = rowData.get(i, -99);
                params.add(new ParamInfo("@" + (pos++), columns[i].getType(), obj));
            }
        }

        // Every primary key in the table metadata must appear among the DataSet columns, compared
        // without case; otherwise the result set is rejected as not updatable. The found index is
        // not used further.
        for (int i = 0; i < keys.length; i++) {
            ColumnInfo3 key = keys[i];

            if (key.isPrimaryKey()) {
                int col = indexOfColumn(columns, key.getName());

                if (col == -1) {
                    throw ErrorFactory.create("",
                        ErrorFactory.translate(
                            "The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."),
                        new Object[] {  });
                }
            }
        }

        // Key values follow the result-column order that the WHERE clause uses.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isPrimaryKey()) {
                // Key values come from the current row, not the pending one, so the WHERE matches
                // the row's values before the update.
                Object obj = getValueAt(i, -99);
                params.add(new ParamInfo("@" + (pos++), columns[i].getType(), obj));
            }
        }

        return params;
    }

    
    private ItemList buildWhereParams(RowBuffer rowData,
        ColumnInfo3[] keys, ColumnInfo3[] columns)
        throws Exception {
        ItemList params = new ItemList();
        int pos = 1;

        for (int i = 0; i < keys.length; i++) {
            ColumnInfo3 key = keys[i];

            if (key.isPrimaryKey()) {
                int col = indexOfColumn(columns, key.getName());

                if (col == -1) {
                    throw ErrorFactory.create("",
                        ErrorFactory.translate(
                            "The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."),
                        new Object[] {  });
                }
            }
        }

        // Key values follow the result-column order that the WHERE clause uses.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isPrimaryKey()) {
                Object obj = ((rowData == null) || !rowData.isSet(i))
                    ? getValueAt(i, -99)
                    : rowData.get(i, -99);
                params.add(new ParamInfo("@" + (pos++), columns[i].getType(), obj));
            }
        }

        return params;
    }

    
    private static String buildUpdateSql(
        final String tableName, final ColumnInfo3[] keys,
        final RowBuffer rowData) {
        // keys is the full DataSet column list: isSet picks the SET columns, isPrimaryKey picks
        // the WHERE columns, and each name is passed through ctx.quote.
        ParamContext ctx = getIdentifierQuoting();
        StringBuilder setClause = new StringBuilder();

        for (int i = 0; i < keys.length; i++) {
            if (rowData.isSet(i)) {
                if (setClause.length() > 0) {
                    setClause.append(", ");
                }

                setClause.append(ctx.quote(keys[i].getName())).append(" = ")
                    .append("?");
            }
        }

        StringBuilder whereClause = new StringBuilder();

        for (ColumnInfo3 key : keys) {
            if (key.isPrimaryKey()) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }

                whereClause.append("(").append(ctx.quote(key.getName())).append(" = ")
                    .append("?").append(")");
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append(ctx.quote(tableName));
        builder.append(" SET ");
        builder.append(setClause);
        builder.append(" WHERE ");
        builder.append(whereClause);

        return builder.toString();
    }

    
    private static String buildSelectSql(String tableName,
        ColumnInfo3[] keys) {
        ParamContext ctx = getIdentifierQuoting();
        StringBuilder selectClause = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();

        for (ColumnInfo3 ik : keys) {
            if (selectClause.length() > 0) {
                selectClause.append(", ");
            }

            selectClause.append(ctx.quote(ik.getName()));
        }

        for (ColumnInfo3 ik : keys) {
            if (ik.isPrimaryKey()) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }

                whereClause.append("(").append(ctx.quote(ik.getName()))
                    .append(" = ").append("?").append(")");
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(selectClause);
        builder.append(" FROM ");
        builder.append(ctx.quote(tableName));
        builder.append(" WHERE ");
        builder.append(whereClause);

        return builder.toString();
    }

    
    /**
     * Matching ignores case and the first match wins. Null arguments or no match give -1, and
     * columns with null names are skipped.
     */
    private static int indexOfColumn(final ColumnInfo3[] columns, final String columnName) {
        if (columns != null && columnName != null) {
            for (int i = 0; i < columns.length; i++) {
                String name = columns[i].getName();

                if (name != null) {
                    if (columnName.equalsIgnoreCase(name)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    
    /**
     * When both quote settings are present, names are wrapped by a format string, so [ and ] give
     * [%s]. Otherwise the Dialect setting decides: a DialectDef supplies its own context if it has
     * one, and any other non-null value is cast to a provider name for
     * DatabaseProvider.createProvider. Any exception there, including a failed cast, leaves
     * ParamContext.DEFAULT.
     */
    private static ParamContext getIdentifierQuoting() {
        ParamContext ctx = ParamContext.DEFAULT;
        String openQuote = Settings.capabilities.getString(ConfigKey.IdentifierOpenQuote,
                (String) null);
        String closeQuote = Settings.capabilities.getString(ConfigKey.IdentifierCloseQuote,
                (String) null);
        
        if ((openQuote != null) && (closeQuote != null)) {
            ctx = new ParamContext(openQuote + "%s" + closeQuote, "@", true,
                    false, true, false, false);
        } else {
            try {
                Object value = Settings.capabilities.get(ConfigKey.Dialect);
                
                if (value instanceof DialectDef) {
                    DialectDef driver = (DialectDef) value;
                    
                    if (driver.getParamContext() != null) {
                        ctx = driver.getParamContext();
                    }
                } else if (value != null) {
                    DatabaseProvider driver = DatabaseProvider.createProvider((String) value);
                    
                    ctx = driver.getParamContext();
                }
            } catch (Exception e) {
            }
        }

        return ctx;
    }
}
