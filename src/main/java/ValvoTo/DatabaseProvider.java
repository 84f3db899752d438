package ValvoTo;

/**
 * Writes statement nodes as SQL text for a database, collecting the text in a body.
 */
public class DatabaseProvider {

    private final String name;
    private final String type;
    private final String properties;
    private final StringBuilder body = new StringBuilder();

    public DatabaseProvider(String name, String type, String properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    /** A writer for the dialect, named after its class. */
    public DatabaseProvider(DialectDef dialect) {
        this(dialect == null ? "MySQL" : dialect.getClass().getSimpleName(), "SqlWriter", null);
    }

    private ParamContext paramContext;

    public String getProviderName() { return name; }

    /** How names are quoted in written text; null keeps MySQL's backticks. */
    public void setParamContext(ParamContext context) { this.paramContext = context; }

    public ParamContext getParamContext() { return paramContext; }

    /** A writer for MySQL text. */
    public static DatabaseProvider createDefault() { return new DatabaseProvider("MySQL", "SqlWriter", null); }

    public static DatabaseProvider create() { return createDefault(); }

    public static DatabaseProvider createProvider(String name) { return new DatabaseProvider(name, "SqlWriter", null); }

    /** A writer named after the dialect; the text itself is always MySQL's. */
    public static DatabaseProvider forDialect(DialectDef dialect) {
        return dialect == null ? createDefault() : createProvider(dialect.getClass().getSimpleName());
    }

    public static DatabaseProvider createFromConfig(DialectDef dialect) { return forDialect(dialect); }

    /** The SQL text of a statement. */
    public String readCb(SelectStatement statement) { return SqlFormatter.format(statement); }

    public String getName() { return name; }

    private final java.util.Map<String, Integer> masks = new java.util.TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    private final java.util.Map<String, java.util.EnumSet<Privilege>> grants =
        new java.util.TreeMap<String, java.util.EnumSet<Privilege>>(String.CASE_INSENSITIVE_ORDER);

    /** Grants a user the access bits of mask, added to those it has. */
    public void grantWithMask(String user, int mask) throws Exception { masks.merge(user, mask, (a, b) -> a | b); }

    public void grantPrivilege(String user, Privilege privilege) throws Exception {
        grants.computeIfAbsent(user, k -> java.util.EnumSet.noneOf(Privilege.class)).add(privilege);
    }

    /** True when the user holds any of the bits of mask. */
    public boolean hasAllowedPrivilege(String user, int mask) throws Exception {
        Integer m = masks.get(user);
        return m != null && (m & mask) != 0;
    }

    /** True when the privilege, or All_priv, was granted to the user. */
    public boolean hasPrivilege(String user, Privilege privilege) throws Exception {
        java.util.EnumSet<Privilege> s = grants.get(user);
        return s != null && (s.contains(privilege) || s.contains(Privilege.All_priv));
    }

    /** The users holding any grant, sorted. */
    public String[] getUsers() {
        java.util.TreeSet<String> users = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        users.addAll(masks.keySet());
        users.addAll(grants.keySet());
        return users.toArray(new String[0]);
    }

    public String getType() { return type; }

    public String getProperties() { return properties; }

    /** Appends the node's SQL to the body. */
    public DatabaseProvider append(SqlNode node) {
        body.append(SqlFormatter.format(node));
        return this;
    }

    public String getBody() { return body.toString(); }

    public String build() { return getBody(); }

    public String generate(SqlNode node) { return SqlFormatter.format(node); }

    public String toSql(Expression e) { return SqlFormatter.format(e); }

    public String render(Object node) { return SqlFormatter.format(node); }

    public String formatColumns(NodeList<ColumnNode> columns) { return SqlFormatter.format(columns); }

    public String formatExpressions(NodeList<Expression> expressions) { return SqlFormatter.format(expressions); }

    public String formatTable(PropertyPath table) { return SqlFormatter.format(table); }

    public String formatTables(PropertyPath table) { return SqlFormatter.format(table); }

    /** The SQL text of a parsed statement or name. */
    public String translate(NameParser parsed) { return generate(parsed.getSqlNode()); }

    /** Appends the expression's SQL to the body and returns that SQL. */
    public String readXqc(Expression e) {
        String sql = SqlFormatter.format(e);
        body.append(sql);
        return sql;
    }


    /** A CROSS APPLY chain as SQL: each applied function with its alias and column names. */
    public String formatJoin(JoinLink link) {
        StringBuilder sb = new StringBuilder();
        for (JoinLink l = link; l != null; l = l.getNext()) {
            sb.append(" CROSS APPLY ").append(render(l.getFunction()));
            if (l.getAlias() != null) sb.append(" AS ").append(l.getAlias());
            if (l.getColumns().size() > 0) {
                sb.append(" (");
                for (int i = 0; i < l.getColumns().size(); i++) {
                    ChangeFilter c = (ChangeFilter) l.getColumns().get(i);
                    sb.append(i > 0 ? ", " : "").append(c.name).append(' ').append(c.type != null ? c.type : c.dataType);
                    if (c.getLength() > 0) sb.append('(').append(c.getLength()).append(')');
                }
                sb.append(")");
            }
        }
        return sb.toString();
    }
}
