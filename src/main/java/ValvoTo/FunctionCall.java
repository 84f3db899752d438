package ValvoTo;

/**
 * A function call: name(args), with an optional modifier (DISTINCT or ALL), an OVER clause and an
 * alias. The qualifier keeps a keyword argument such as the unit of EXTRACT or TIMESTAMPADD.
 */
public class FunctionCall extends ColumnNode {

    private NodeList<Expression> arguments;
    private String modifier;
    private boolean aliased;
    private String qualifier;
    private String owner;
    private over overClause;
    private int position = -1;

    public FunctionCall(String name, NodeList<? extends SqlExpr> arguments) {
        this(name, name, arguments, false, false);
    }

    /**
     * A second argument DISTINCT or ALL (any case) is the call's modifier, as in
     * VAR_SAMP(DISTINCT x); any other is its alias.
     */
    public FunctionCall(String name, String aliasOrModifier, NodeList<? extends SqlExpr> arguments) {
        this(name, aliasOrModifier == null || isModifier(aliasOrModifier) ? name : aliasOrModifier, arguments,
                aliasOrModifier != null && !isModifier(aliasOrModifier), isModifier(aliasOrModifier) ? aliasOrModifier : null);
    }

    public FunctionCall(String name, String alias, NodeList<? extends SqlExpr> arguments, boolean aliased, boolean distinct) {
        this(name, alias, arguments, aliased, distinct ? "DISTINCT" : null);
    }

    @SuppressWarnings("unchecked")
    public FunctionCall(String name, String alias, NodeList<? extends SqlExpr> arguments, boolean aliased, String modifier) {
        super(name, alias);
        this.arguments = arguments == null ? new NodeList<Expression>() : (NodeList<Expression>) (NodeList<?>) arguments;
        this.aliased = aliased;
        this.modifier = modifier == null ? null : modifier.toUpperCase();
        for (Object a : this.arguments) {
            if (a instanceof Expression) ((Expression) a).attach(this);
        }
    }

    public NodeList<Expression> getArguments() { return arguments; }

    public NodeList<Expression> getParameters() { return arguments; }

    public NodeList<Expression> getArgs() { return arguments; }

    static boolean isModifier(String s) { return "DISTINCT".equalsIgnoreCase(s) || "ALL".equalsIgnoreCase(s); }

    public boolean isDistinct() { return "DISTINCT".equals(modifier); }

    public void setDistinct(boolean distinct) { modifier = distinct ? "DISTINCT" : null; }

    /** DISTINCT or ALL as written before the arguments, or null. */
    @Override
    public String getModifier() { return modifier; }

    public void setModifier(String modifier) { this.modifier = modifier == null ? null : modifier.toUpperCase(); }

    @Override
    public boolean isAliased() { return aliased; }

    @Override
    public void setAlias(String alias) {
        super.setAlias(alias);
        aliased = alias != null;
    }

    public String getQualifier() { return qualifier; }

    public void setQualifier(String qualifier) { this.qualifier = qualifier; }

    public boolean isQualified() { return qualifier != null; }

    /** The schema or package the function was called in, as in db.func(). */
    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    /** The text inside OVER ( ... ), or null. */
    public over getOverClause() { return overClause; }

    public void setOverClause(over overClause) { this.overClause = overClause; }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = position; }

    public int getLocation() { return position; }

    @Override
    public boolean isAggregate() { return overClause == null && FunctionNames.isAggregate(getName()); }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitSource(this);
        for (Expression a : arguments) {
            if (a != null) a.handle(visitor);
        }
    }

    @Override
    public Object clone() {
        NodeList<Expression> args = new NodeList<Expression>();
        for (Expression a : arguments) args.add(a == null ? null : (Expression) a.clone());
        FunctionCall c = new FunctionCall(name, alias, args, aliased, modifier);
        c.copyFrom(this);
        c.qualifier = qualifier;
        c.owner = owner;
        c.overClause = overClause;
        c.position = position;
        return c;
    }

    /** A call under a qualifier, with its alias and its modifier (options such as DISTINCT). */
    public FunctionCall(String name, String qualifier, NodeList<? extends SqlExpr> arguments, String alias, String options) {
        this(name, alias == null ? name : alias, arguments, alias != null && !alias.equals(name), options);
        this.qualifier = qualifier;
    }

    /** The call's modifier (DISTINCT or ALL), or null. */
    public String getOptions() { return modifier; }

    /** A call with another call's arguments, modifier and source position (as a rewrite builds it). */
    public FunctionCall(String name, NodeList<? extends SqlExpr> arguments, String modifier, int location, int position) {
        this(name, name, arguments, false, modifier);
        this.position = position;
    }

    /**
     * A call rebuilt from another (as a rewrite builds it): the other's constant value, whether it
     * was aliased and its modifier. A call's value is computed when it runs, so the constant given
     * (null for calls) is not kept.
     */
    public FunctionCall(String name, ConstantValue value, NodeList<? extends SqlExpr> arguments, boolean aliased, String modifier) {
        this(name, name, arguments, aliased, modifier);
    }

}
