/*
 * Names one item in a query (a column, a table, a nested query, a nested join or a table-valued
 * function) as optional schema, table, name and alias, plus an optional join clause, parent path,
 * subquery, function call, join link and pivot clause. Every constructor funnels into the
 * ten-argument one, and all fields but the cache are final. qualify builds dotted, optionally
 * quoted text from schema, table and name. getRoot, getRootName and getLeafName walk the parent
 * chain, and getRoot also follows a subquery's target. The later short methods expose the same
 * fields under table-reference names.
 */
package ValvoTo;

public class PropertyPath
implements Visitable, VisitableNode {

    /**
     * isPlaceholder and ofName compare with or use this same text.
     */
    private static final String PLACEHOLDER = "____";

    private final String schema;

    private final String table;

    private final String name;

    private final String alias;

    private final JoinClause handler;

    private final PropertyPath parent;


    private final InsertNode query;

    private final FunctionCall context;

    private final JoinLink policy;

    private final PivotClause limit;

    /**
     * No constructor sets it; clone hands the same reference to the copy.
     */
    private PathCache cache;

    public PropertyPath(FunctionCall function) {
        // The function name serves as both name and alias, so isAliased is false for such a path.
        this(null, null, function.getName(), function.getName(), null, null, null, function, null, null);
    }

    public PropertyPath(String name) {
        this(null, null, name, name, null, null, null, null, null, null);
    }

    public PropertyPath(String name, String alias) {
        this(null, null, name, alias, null, null, null, null, null, null);
    }

    public PropertyPath(String schema, String table, String name) {
        this(schema, table, name, name, null, null, null, null, null, null);
    }

    public PropertyPath(String schema, String table, String name, String alias) {
        this(schema, table, name, alias, null, null, null, null, null, null);
    }

    public PropertyPath(InsertNode query, String name, String alias) {
        this(null, null, name, alias, null, null, query, null, null, null);
    }

    public PropertyPath(InsertNode query, String alias) {
        // Nested queries all share the fixed name NESTED_QUERY, so only the alias tells them
        // apart.
        this(null, null, "NESTED_QUERY", alias, null, null, query, null, null, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, JoinClause handler) {
        this(schema, table, name, alias, handler, null, null, null,null, null);
    }

    public PropertyPath(String alias, PropertyPath parent) {
        this(null, null, "NESTED_JOIN", alias, null, parent, null, null,null, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, PropertyPath parent) {
        this(schema, table, name, alias, null, parent, null, null, null, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, JoinLink policy) {
        this(schema, table, name, alias, null, null, null, null, policy, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, JoinClause handler, PropertyPath parent, InsertNode query, FunctionCall context) {
        this(schema, table, name, alias, handler, parent, query, context, null, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, JoinClause handler
                        , PropertyPath parent, InsertNode query, FunctionCall context
                        , JoinLink policy) {
        this(schema, table, name, alias, handler, parent, query, context, policy, null);
    }

    public PropertyPath(String schema, String table, String name, String alias, JoinClause handler
                        , PropertyPath parent, InsertNode query, FunctionCall context
                        , JoinLink policy, PivotClause limit) {
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.alias = alias;
        this.handler = handler;
        this.parent = parent;
        this.query = query;
        this.context = context;
        this.policy = policy;
        this.limit = limit;
    }

    /**
     * ofName("x") builds a path whose name is the placeholder text and whose alias is "x", so
     * isPlaceholder is true and isAliased is true.
     */
    public static PropertyPath ofName(String name)
    {
        PropertyPath path = new PropertyPath("____", name);
        return path;
    }

    @Override
    public Object clone()
    {
        // Join clause, parent and subquery are cloned through their own clone methods, while
        // context, policy, limit and cache are shared with the copy.
        PropertyPath path = new PropertyPath(this.schema, this.table, this.name, this.alias,
                this.handler != null ? (JoinClause)this.handler.clone() : null,
                this.parent != null ? (PropertyPath)this.parent.clone() : null,
                this.query != null ? (InsertNode)this.query.clone() : null,
                this.context, this.policy, this.limit);

        path.cache = this.cache;
        return path;
    }

    public String getSchema()
    {
        return this.schema;
    }

    public String getTable()
    {
        return this.table;
    }

    public String getName()
    {
        return this.name;
    }

    public String getAlias()
    {
        return this.alias;
    }

    public JoinClause getHandler()
    {
        return this.handler;
    }

    public PropertyPath getParent()
    {
        return this.parent;
    }

    public InsertNode getQuery()
    {
        return this.query;
    }

    public FunctionCall getContext()
    {
        return this.context;
    }

    public String getBareName()
    {
        // A zero quote character adds no quotes, so schema "s", table "t" and name "n" give
        // "s.t.n".
        return quote('\000');
    }

    public String quote(char quoteChar)
    {
        return qualify(quoteChar, quoteChar);
    }

    /**
     * Example: schema "dbo", no table, name "id", open '[' and close ']' give "[dbo].[id]". Null
     * parts are skipped, and a null name contributes nothing once schema or table is present.
     */
    public String qualify(char open, char close)
    {
        if ((this.schema == null) && (this.table == null)) {
            return quoteName(open, close);
        }
        StringBuffer buffer = new StringBuffer();
        if (this.schema != null) {
            if (open != 0) buffer.append(open);
            buffer.append(this.schema);
            if (close != 0) buffer.append(close);
        }

        if (this.table != null) {
            // A dot is added only when something already precedes the part, so a missing schema
            // leaves no leading dot.
            if (buffer.length() > 0) buffer.append(".");
            if (open != 0) buffer.append(open);
            buffer.append(this.table);
            if (close != 0) buffer.append(close);
        }

        if (this.name != null) {
            if (buffer.length() > 0) buffer.append(".");
            if (open != 0) buffer.append(open);
            buffer.append(this.name);
            if (close != 0) buffer.append(close);
        }

        return buffer.toString();
    }

    private String quoteName(char open, char close)
    {
        // Only open is tested; close is appended whenever open is non-zero.
        if (open != 0) {
            return open + this.name + close;
        }
        return this.name;
    }

    public String getResolvedName()
    {
        String str = getName();
        // The alias wins unless the name counts as a literal; with no alias the name is returned.
        if ((!LiteralCheck.isLiteral(str)) && (this.alias != null)) {
            str = this.alias;
        }
        return str;
    }

    public PathCache getCache()
    {
        return this.cache;
    }

    //取得节点的根节点
    public PropertyPath getRoot()
    {
        // The parent is preferred over the subquery, and a subquery with no target ends the walk
        // at this node.
        if (this.parent != null) {
            return this.parent.getRoot();
        }
        if (this.query != null) {
            PropertyPath target = this.query.getTarget();
            if (target != null) {
                return target.getRoot();
            }
        }
        return this;
    }

    public String getRootName()
    {
        // Unlike getRoot, this follows only parents and ignores a subquery.
        if (this.parent != null) {
            return this.parent.getRootName();
        }
        return getName();
    }

    public String getLeafName()
    {
        // Climbs while name and alias match ignoring case: a node named "a" with alias "A" under a
        // parent aliased "p", whose own name differs, yields "p".
        if ((this.parent != null) && (OsUtils.isEqualIgnoreCase(getName(), getAlias())))
        {
            return this.parent.getLeafName();
        }
        return getAlias();
    }

    public JoinLink getPolicy()
    {
        return this.policy;
    }

    public PivotClause getLimit()
    {
        return this.limit;
    }

    @Override
    public void accept(QueryVisitor visitor)
    throws Exception
    {
        visitor.visitExpr(this);
    }

    public boolean hasQuery()
    {
        return this.query != null;
    }

    public boolean hasParent()
    {
        return this.parent != null;
    }

    public boolean hasContext()
    {
        return this.context != null;
    }

    public boolean isPlain()
    {
        // A path with only a function context or a join link still counts as plain.
        return (!hasQuery()) && (!hasParent()) && (!hasHandler());
    }

    public boolean isPlaceholder()
    {
        return OsUtils.isEqual(this.name, "____");
    }

    public boolean hasHandler()
    {
        return getHandler() != null;
    }

    public boolean hasPolicy()
    {
        return this.policy != null;
    }

    public boolean isAliased()
    {
        // Case-sensitive: name "col" with alias "col" is false, alias "c" is true, no name with
        // alias "c" is true, and a null alias is always false.
        return ((getName() == null) && (getAlias() != null)) || ((getName() != null) && (getAlias() != null) && (!getName().equals(getAlias())));
    }

    public boolean hasAlias()
    {
        // Same test as isAliased, so an alias equal to the name counts as no alias at all.
        return isAliased();
    }

    /** The catalog of a table path: its first part, as TableRef reads it. */
    public String getCatalog() { return getSchema(); }

    /**
     * Each of these one-liners returns an existing field under a table-reference name: name,
     * query, handler, parent, policy or limit.
     */
    public String getTableName() { return getName(); }

    public InsertNode getSubquery() { return getQuery(); }

    public JoinClause getJoin() { return getHandler(); }

    public boolean hasJoin() { return hasHandler(); }

    public PropertyPath getSource() { return getParent(); }

    public JoinLink getJoinLink() { return getPolicy(); }

    public PivotClause getHints() { return getLimit(); }

    /** A table-valued function in the FROM clause. */
    public boolean isTableValued() { return hasContext(); }

    /** The name the table goes by in its query: its alias, else its name. */
    public String getQualifiedName() { return getAlias() != null ? getAlias() : getBareName(); }
}
