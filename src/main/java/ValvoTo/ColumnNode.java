package ValvoTo;

/**
 * Base of the items of a select list: columns, functions, constants and scalar subqueries.
 */
public abstract class ColumnNode extends Expression implements ColumnExpression, Rankable {

    protected String name;
    protected String alias;
    protected PropertyPath table;
    protected String[] nameParts;

    protected ColumnNode(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public String getAliasName() { return getAlias(); }

    public String getColumnAlias() { return getAlias(); }

    public String getColumnName() { return getName(); }

    public String getRefName() { return getName(); }

    public PropertyPath getTable() { return table; }

    public void setTable(PropertyPath table) { this.table = table; }

    public TableRef getTableRef() { return TableRef.of(getTable()); }

    public String getTableName() { return getTable() == null ? null : getTable().getName(); }

    public String getTableAlias() { return getTable() == null ? null : getTable().getAlias(); }

    /** The dotted parts of the name as written, or the name alone. */
    public String[] getNameParts() { return nameParts != null ? nameParts : new String[] { getName() }; }

    /** True when an alias is given that differs from the name. */
    public boolean isAliased() { return getAlias() != null && !getAlias().equals(getName()); }

    public boolean hasAlias() { return isAliased(); }

    public SqlExpr getExpression() { return null; }

    public boolean hasExpression() { return getExpression() != null; }

    public boolean isExpression() { return hasExpression(); }

    public boolean isNullExpression() { return false; }

    public boolean isConstant() { return getConstant() != null; }

    public boolean hasValue() { return isConstant(); }

    public boolean isAggregate() { return false; }

    public boolean isWildcard() { return false; }

    public boolean isColumnRef() { return this instanceof ColumnRef; }

    /** True for a bare name without a value or expression, e.g. a column or an @@variable. */
    public boolean isIdentifier() { return getName() != null && getExpression() == null; }

    /** The name as written. */
    public String getText() { return getName(); }

    /** This column as a reference, for callers that checked isColumnRef(). */
    public ColumnNode getRef() { return this; }

    /** Compares the name with this column's alias, ignoring case. */
    public boolean matchesName(String name) {
        return name != null && name.equalsIgnoreCase(getAlias());
    }

    /** True when the column's table has the given name or alias, ignoring case. */
    public boolean belongsTo(String tableName) {
        PropertyPath t = getTable();
        return t != null && tableName != null && (tableName.equalsIgnoreCase(t.getAlias()) || tableName.equalsIgnoreCase(t.getName()));
    }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitSource(this);
    }

    /** How a result set reads this column (its name and extension), once the result set described it. */
    private ColumnProperties properties;

    ColumnProperties getProperties() { return properties; }

    void setProperties(ColumnProperties properties) { this.properties = properties; }

    /** A deep copy. */
    public ColumnNode copy() { return (ColumnNode) clone(); }

    protected void copyFrom(ColumnNode src) {
        name = src.name;
        alias = src.alias;
        table = src.table;
        nameParts = src.nameParts == null ? null : src.nameParts.clone();
        parentExpression = src.parentExpression;
    }

    // ---- the names QueryPlanner calls on a select item ----

    public String j() { return getName(); }

    public String k() { return getAlias(); }

    /** The label: the alias, else the name. */
    public String getAliasOrName() { return getAlias() != null ? getAlias() : getName(); }
}
