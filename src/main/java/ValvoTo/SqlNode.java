package ValvoTo;

/**
 * Base class for query tree nodes.
 */
public abstract class SqlNode implements Visitable, Copyable {

    // The current database
    protected DialectDef database;

    protected NodeList<String> names = new NodeList<String>();

    protected String label;

    protected PropertyPath parent;

    //Constraints
    protected NodeList<ColumnRef> constraints = new NodeList<ColumnRef>();

    //Current level in the Tree
    protected int depth = 0;

    /**
     * Starts as null, not empty, so getChildren may return null. copyFrom shares this list rather
     * than copying it.
     */
    protected NodeList<PropertyPath> children = null;

    protected SqlNode(DialectDef database) {
        this.database = database;
    }

    @Override
    public abstract void accept(QueryVisitor visitor) throws Exception;

    /**
     * Gets the Database
     */
    public DialectDef getDatabase() {
        return database;
    }


    public PropertyPath getParent() {
        return parent;
    }

    /**
     * Returns the list of names.
     */
    public NodeList<String> getNames() {
        return names;
    }

    /**
     * Returns the list of columns; empty by default.
     */
    public NodeList<ColumnNode> getColumns() {
        // Each call returns a new empty list, so adding to it does not change this node.
        return new NodeList<ColumnNode>();
    }

    /**
     * Sets the list of columns; ignored by default.
     */
    public void setColumns(NodeList<ColumnNode> columns) {
    }

    public void setChildren(NodeList<PropertyPath> children) {
        this.children = children;
    }

    /**
     * Returns the list of child paths.
     */
    public NodeList<PropertyPath> getChildren() {
        return children;
    }

    /**
     * Returns the filter of this node.
     *
     * @return the filter, null by default
     */
    public AbstractRowProcessor getFilter() {
        return null;
    }

    public void setFilter(AbstractRowProcessor filter) {
    }

    /**
     * Applies the specified filter; does nothing by default.
     */
    public void applyFilter(AbstractRowProcessor filter) {
    }

    /**
     * Finds all columns that match a given table and column name.
     *
     * @param table    The table name.
     * @param columnId The column name.
     * @return A list of ColumnNodes
     */
    public NodeList<ColumnNode> findColumns(String table, String columnId) {
        NodeList<ColumnNode> list = new NodeList<ColumnNode>();
        NodeList<ColumnNode> columns = getColumns();

        if (columns != null) {
            for (ColumnNode col : columns) {
                // A column matches on each of table and alias that is given. With both arguments null
                // nothing matches. The alias comparison ignores case.
                boolean found = table != null || columnId != null;

                if (table != null)
                    found &= col.belongsTo(table);

                if (columnId != null)
                    found &= columnId.equalsIgnoreCase(col.getAlias());

                if (found)
                    list.add(col);
            }
        }

        return list;
    }

    /**
     * Returns a list of the names of the columns.
     */
    public NodeList<String> getColumnNames() {
        NodeList<String> list = new NodeList<String>();
        NodeList<ColumnNode> columns = getColumns();

        // Unlike findColumns, this method assumes getColumns never returns null.
        for (ColumnNode col : columns) {
            list.add(col.getName());
        }

        return list;
    }

    /**
     * Finds the column that match a given table and column name.
     *
     * @param table  The table alias
     * @param column The column name or alias.
     * @return A ColumnNode
     */
    public ColumnNode findColumn(String table, String column) {
        if (column == null) {
            return null;
        }

        PropertyPath tableRef = null;

        // A subquery source resolves the column itself
        if (table != null && table.length() > 0) {
            tableRef = findByName(table);

            if (tableRef != null && tableRef.hasQuery()) {
                // A subquery is searched without a table, since its own columns carry the
                // qualification.
                return tableRef.getQuery().findColumn(null, column);
            }
        }

        NodeList<ColumnNode> columns = getColumns();

        for (int i = 0; i < columns.size(); i++) {
            ColumnNode col = columns.get(i);
            String name = col.getName();
            String alias = col.getAlias();
            PropertyPath tbl = col.getTable();

            boolean b = false;
            // With no matching source, every column qualifies, and so does any column without a
            // table. Otherwise the given text, the source's name and the source's alias are
            // compared case-sensitively with the column's table name and alias.
            if (tableRef != null) {
                String table1 = tableRef.getName();
                String tableAlias = tableRef.getAlias();

                if (tbl != null) {
                    if (table.equals(tbl.getName()) || table.equals(tbl.getAlias())) {
                        b = true;
                    } else if (table1.equals(tbl.getName()) || table1.equals(tbl.getAlias())) {
                        b = true;
                    } else if (tableAlias != null && (tableAlias.equals(tbl.getName()) || tableAlias.equals(tbl.getAlias()))) {
                        b = true;
                    }
                } else {
                    b = true;
                }
            } else {
                b = true;
            }

            if (b) {
                // Expression columns match by name or alias; other columns match only by alias.
                // Matching ignores case, and the first match in order wins.
                if (col instanceof ExpressionColumn) {
                    if (column.equalsIgnoreCase(name)) {
                        return col;
                    } else if (column.equalsIgnoreCase(alias)) {
                        return col;
                    }
                } else {

                    if (column.equalsIgnoreCase(alias)) {
                        return col;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves a name through its source.
     *
     * @param name The name.
     * @return The resolved name.
     */
    public String resolveName(String name) {
        PropertyPath ran = findByName(name);

        // A plain source returns its own name. A subquery resolves through its own parent's name,
        // recursively. A subquery without a parent leaves the input unchanged.
        if (ran != null) {
            if (ran.getQuery() == null) {
                return ran.getName();
            } else {
                PropertyPath ref = ran.getQuery().getParent();

                if (ref != null) {
                    return ran.getQuery().resolveName(ref.getName());
                }
            }
        }

        return name;
    }

    /**
     * Returns the parent path if the key is null or matches its name or alias.
     *
     * @param key the name or alias
     * @return the matching path, or null
     */
    public PropertyPath findByName(String key) {
        PropertyPath path = null;
        PropertyPath parentPath = getParent();
        // With no parent or a null key, the parent is returned, which may be null. Otherwise its
        // alias or name must match, ignoring case. Only the parent is searched.
        if (parentPath == null || key == null) {
            path = parentPath;
        } else if (OsUtils.equalsIgnoreCase(key, parentPath.getAlias()) || OsUtils.equalsIgnoreCase(key, parentPath.getName())) {
            path = parentPath;
        }
        return path;
    }

    public NodeList<ColumnRef> getConstraints() {
        return constraints;
    }

    public void setConstraints(NodeList<ColumnRef> constraints) {
        this.constraints = constraints;
    }

    public int getDepth() {
        return depth;
    }

    public String getLabel() {
        // An unset label falls back to the parent's source name, and then to an empty string.
        if (LiteralCheck.hasValue(label)) {
            return label;
        } else if (getParent() != null) {
            PropertyPath key = getParent().getParent();
            if (key != null && key.getName() != null) {
                return key.getName();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public void setParent(PropertyPath basePath) {
        parent = basePath;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public abstract Object clone();

    /**
     * Copies member data from one Tree node to another.
     *
     * @param src The Tree node to copy from.
     */
    protected void copyFrom(SqlNode src) {
        database = src.database;
        // The names list is cloned, but parent and children are shared with the source.
        names = src.names == null ? null : (NodeList<String>) src.names.clone();
        label = src.label;
        parent = src.parent;
        children = src.children;

        if (src.constraints == null) {
            constraints = null;
        } else {
            constraints = new NodeList<ColumnRef>();

            // A new list is built, but the ColumnRef elements themselves are shared.
            for (ColumnRef constraint : src.constraints)
                constraints.add(constraint);
        }
    }

    @Override
    public String toString() {
        // Never throws; if rendering fails, the error message is returned in place of SQL.
        try {
            return SqlFormatter.format(this);
        } catch (Exception e) {
            return OsUtils.getErrorMessage(e);
        }
    }

    /** ANDs a condition to the node's filter (e.g. the time window of a replication). */
    public void addCondition(AbstractRowProcessor condition) {
        setFilter(getFilter() == null ? condition : new BinaryExpression(getFilter(), LogicOperator.And, condition));
    }

    /** The WHERE condition: the node's filter. */
    public AbstractRowProcessor getWhere() { return getFilter(); }

    public void setWhere(AbstractRowProcessor where) { setFilter(where); }

    /** Sets the table the statement reads or changes (the parent path). */
    public void setTable(PropertyPath table) { setParent(table); }

    /** The select list of a query; empty for other statements. */
    public NodeList<ColumnNode> getSelectItems() { return new NodeList<ColumnNode>(); }

    /** The WHERE condition of a query; null for other statements. */
    public AbstractRowProcessor getCondition() { return null; }

}
