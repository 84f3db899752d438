package ValvoTo;

/**
 * Table source of a statement: a named table, a nested query, a nested join or a table function.
 * The same reference as PropertyPath, with the names the statements and dialects use.
 */
public class TableRef extends PropertyPath {

    public TableRef(String name) { super(name); }

    public TableRef(String name, String alias) { super(name, alias); }

    public TableRef(FunctionCall function) { super(function); }

    public TableRef(String catalog, String schema, String name) { super(catalog, schema, name); }

    public TableRef(String catalog, String schema, String name, String alias) { super(catalog, schema, name, alias); }

    public TableRef(InsertNode query, String alias) { super(query, alias); }

    public TableRef(InsertNode query, String name, String alias) { super(query, name, alias); }

    public TableRef(String alias, PropertyPath nested) { super(alias, nested); }

    public TableRef(String catalog, String schema, String name, String alias, JoinClause join) {
        super(catalog, schema, name, alias, join);
    }

    public TableRef(String catalog, String schema, String name, String alias, PropertyPath nested) {
        super(catalog, schema, name, alias, nested);
    }

    public TableRef(String catalog, String schema, String name, String alias, JoinLink link) {
        super(catalog, schema, name, alias, link);
    }

    public TableRef(String catalog, String schema, String name, String alias, JoinClause join, PropertyPath nested,
                    InsertNode query, FunctionCall call) {
        super(catalog, schema, name, alias, join, nested, query, call);
    }

    public TableRef(String catalog, String schema, String name, String alias, JoinClause join, PropertyPath nested,
                    InsertNode query, FunctionCall call, JoinLink link) {
        super(catalog, schema, name, alias, join, nested, query, call, link);
    }

    public TableRef(String catalog, String schema, String name, String alias, JoinClause join, PropertyPath nested,
                    InsertNode query, FunctionCall call, JoinLink link, PivotClause hints) {
        super(catalog, schema, name, alias, join, nested, query, call, link, hints);
    }

    /** Copy of a path as a TableRef; null stays null. */
    public static TableRef of(PropertyPath p) {
        if (p == null || p instanceof TableRef) return (TableRef) p;
        return new TableRef(p.getSchema(), p.getTable(), p.getName(), p.getAlias(), p.getHandler(), p.getParent(),
                p.getQuery(), p.getContext(), p.getPolicy(), p.getLimit());
    }

    @Override
    public Object clone() { return of((PropertyPath) super.clone()); }

    public String getCatalog() { return getSchema(); }

    public String getFullName() { return getBareName(); }

    public String getDisplayName() { return getResolvedName(); }

    public String getQuotedName(char quote) { return quote(quote); }

    public String toQuotedString(char open, char close) { return qualify(open, close); }

    public boolean isSubquery() { return hasQuery(); }

    public boolean isJoined() { return hasHandler(); }

    public JoinClause getNext() { return getHandler(); }

    public boolean hasNext() { return hasHandler(); }

    public PropertyPath getNestedTable() { return getParent(); }

    public boolean isNestedJoin() { return hasParent(); }

    public PivotClause getOptions() { return getLimit(); }

    public boolean hasAlias() { return isAliased(); }

    public boolean isTable() { return isPlain() && !hasContext(); }

    public JoinInfo getJoinInfo() { return JoinInfo.of(getHandler()); }

    /** A table-valued function, which no catalog holds. */
    public boolean isTableFunction() { return hasContext(); }

    /** The placeholder table that CROSS APPLY puts in the FROM clause. */
    public boolean isCrossApplyPlaceholder() { return CrossApplyRewriter.isCrossApplyAlias(this); }
}
