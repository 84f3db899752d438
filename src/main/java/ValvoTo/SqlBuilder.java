/*
 * Abstract front end for writing SQL in one dialect. Most methods pass straight to an
 * IdentifierConverter, which holds the body being written and the parameter context. Static
 * factories clone a prototype registered in IdentifierConverter.builders under the upper-cased
 * dialect name, or build a DefaultSqlBuilder from a DialectDef. build renders the node set with
 * setNode or, when there is none, the converter's accumulated body. Every render passes along the
 * limit expression last given to addValue, which persists until replaced.
 */
package ValvoTo;

public abstract class SqlBuilder {
   public static final String sqliteType = "Sqlite";
   public static final String mysqlType = "MySQL";
   public static final String oracleType = "Oracle";
   private DialectDef config;
   private IdentifierConverter engine;
   private SqlNode node;
   private SqlExpr limit;

   /**
    * The converter is created with this builder while config is still unset, so it cannot read the
    * dialect during its own construction.
    */
   protected SqlBuilder(DialectDef config) {
      this.engine = new IdentifierConverter(this);
      this.config = config;
   }

   /**
    * Returns "Sqlite" unless a subclass overrides it, whatever config holds.
    */
   public String getProviderName() {
      return "Sqlite";
   }

   public static SqlBuilder createDefault() throws Exception {
      return createProvider("Sqlite");
   }

   /**
    * Lookup ignores letter case, e.g. "mysql" and "MySQL" both use the key "MYSQL". An
    * unregistered or null name retries with "Sqlite". The result is a clone, not the registered
    * prototype itself.
    */
   public static SqlBuilder createProvider(String name) throws Exception {
      String key = name != null ? name.toUpperCase() : "";
      return IdentifierConverter.builders.containsKey(key) ? IdentifierConverter.builders.get(key).clone() : createProvider("Sqlite");
   }

   /**
    * Unlike createProvider, an unknown name returns the given fallback itself rather than a copy.
    */
   public static SqlBuilder createProviderOr(String name, SqlBuilder fallback) throws Exception {
      String key = name != null ? name.toUpperCase() : "";
      return IdentifierConverter.builders.containsKey(key) ? IdentifierConverter.builders.get(key).clone() : fallback;
   }

   /**
    * A null config is replaced by BatchQuery.defaultDialect. The result is always a new
    * DefaultSqlBuilder.
    */
   public static SqlBuilder createFromConfig(DialectDef config) throws Exception {
      if (null == config) {
         config = BatchQuery.defaultDialect();
      }

      return new DefaultSqlBuilder(config);
   }

   /**
    * Replaces the converter that every delegate below uses. The previous converter's body and
    * parameter context are no longer reached through this builder.
    */
   public void setEngine(IdentifierConverter engine) {
      this.engine = engine;
   }

   public void addTableRefsListener(NodeList<TableRef> tables) {
      this.engine.addTableRefsListener(tables);
   }

   public void addCallback(SelectStatement statement) throws Exception {
      this.engine.addCallback(statement);
   }

   public void addInsertStatementListener(InsertStatement statement) throws Exception {
      this.engine.addInsertStatementListener(statement);
   }

   public void addReferenceNodeListener(ReferenceNode node) throws Exception {
      this.engine.addReferenceNodeListener(node);
   }

   public void addUpdateStatementListener(UpdateStatement statement) throws Exception {
      this.engine.addUpdateStatementListener(statement);
   }

   public void addCreateIndexListener(CreateIndexStatement statement) throws Exception {
      this.engine.addCreateIndexListener(statement);
   }

   public void addDropIndexListener(DropIndexStatement statement) throws Exception {
      this.engine.addDropIndexListener(statement);
   }

   public void addSelectNode2Listener(SelectNode2 node) throws Exception {
      this.engine.addSelectNode2Listener(node);
   }

   public void addSqlQueryListener(SqlQuery query) throws Exception {
      this.engine.addSqlQueryListener(query);
   }

   public void addDropTableListener(DropTableStatement statement) throws Exception {
      this.engine.addDropTableListener(statement);
   }

   public void addCreateTableListener(CreateTableStatement statement) throws Exception {
      this.engine.addCreateTableListener(statement);
   }

   public void addAlterTableListener(AlterTableStatement statement) throws Exception {
      this.engine.addAlterTableListener(statement);
   }

   public void addSelectNodeListener(SelectNode node) throws Exception {
      this.engine.addSelectNodeListener(node);
   }

   public void addDeleteListener(DeleteStatement statement) throws Exception {
      this.engine.addDeleteListener(statement);
   }

   public void addCreateViewListener(CreateViewStatement statement) throws Exception {
      this.engine.addCreateViewListener(statement);
   }

   public void removeCallback(SelectStatement statement) throws Exception {
      this.engine.removeCallback(statement);
   }

   public void addPlanListener(Plan plan) throws Exception {
      this.engine.addPlanListener(plan);
   }

   public void setFlags(boolean first, boolean second) {
      this.engine.setFlags(first, second);
   }

   public void addExprPair(SqlExpr left, SqlExpr right) throws Exception {
      this.engine.addExprPair(left, right);
   }

   public void removeExprListener(NodeList<SqlExpr> exprs) throws Exception {
      this.engine.removeExprListener(exprs);
   }

   public void addConditionListener(ConditionExpr condition) throws Exception {
      this.engine.addConditionListener(condition);
   }

   public void addOrderItemsListener(NodeList<OrderItem> items) throws Exception {
      this.engine.addOrderItemsListener(items);
   }

   public void removeConditionListener(ConditionExpr condition) throws Exception {
      this.engine.removeConditionListener(condition);
   }

   public void addColumnsListener(NodeList<ColumnExpression> columns) throws Exception {
      this.engine.addColumnsListener(columns);
   }

   public void addColumnsHandler(NodeList<ColumnExpression> columns) throws Exception {
      this.engine.addColumnsHandler(columns);
   }

   public void addColumnDefsListener(NodeList<ColumnDef> columns) throws Exception {
      this.engine.addColumnDefsListener(columns);
   }

   public void removeColumnsListener(NodeList<ColumnExpression> columns) throws Exception {
      this.engine.removeColumnsListener(columns);
   }

   public void addExprArrayListener(NodeList<SqlExpr[]> rows) throws Exception {
      this.engine.addExprArrayListener(rows);
   }

   public void removeTableRefsListener(NodeList<TableRef> tables) throws Exception {
      this.engine.removeTableRefsListener(tables);
   }

   public void addTableRef(TableRef table) throws Exception {
      this.engine.addTableRef(table);
   }

   public void addJoinInfoListener(NodeList<JoinInfo> joins) throws Exception {
      this.engine.addJoinInfoListener(joins);
   }

   /**
    * The context is stored in the converter, so a later setEngine call replaces this setting too.
    */
   public void setParamContext(ParamContext context) {
      this.engine.setParamContext(context);
   }

   public ParamContext getParamContext() {
      return this.engine.getParamContext();
   }

   public String fetchColumns(NodeList<ColumnExpression> columns) throws Exception {
      return this.engine.fetchColumns(columns);
   }

   public String readCondition(ConditionExpr condition) throws Exception {
      return this.engine.readCondition(condition);
   }

   public String readExpr(SqlExpr expr) throws Exception {
      return this.engine.readExpr(expr);
   }

   public String readTableRef(TableRef table) throws Exception {
      return this.engine.readTableRef(table);
   }

   public String readJoinLink(JoinLink link) throws Exception {
      return this.engine.readJoinLink(link);
   }

   public String fetchOrderItems(NodeList<OrderItem> items) throws Exception {
      return this.engine.fetchOrderItems(items);
   }

   public String fetchExprs(NodeList<SqlExpr> exprs) throws Exception {
      return this.engine.fetchExprs(exprs);
   }

   public String getBody() throws Exception {
      return this.engine.getBody();
   }

   public String readSelect(SelectStatement statement) throws Exception {
      return this.engine.readSelect(statement);
   }

   public String[] getTableNames() {
      return this.engine.getTableNames();
   }

   public void setNode(SqlNode node) {
      this.node = node;
   }

   /**
    * Row limit that build gives a query: 0 reads only its columns, 1 a single row. With a name,
    * the limit is that parameter (e.g. "?") instead of the value.
    */
   public void addValue(SqlExpr value, String name) {
      this.limit = name != null ? new ExpressionColumn(name) : value;
   }

   /** Text of the node given to setNode, or of the body written so far when there is none. */
   public String build() throws Exception {
      // Once setNode has been given a non-null node, the body is ignored until setNode(null) is
      // called.
      return this.node != null ? render(this.node) : getBody();
   }

   /** Text of the node, with the ParamContext's parameter marker. */
   public String render(SqlNode node) throws Exception {
      // The limit field is passed on every render, including build(String) and buildCreateTable,
      // not only for the node given to setNode.
      return this.engine.render(node, this.limit);
   }

   public DialectDef getConfig() {
      return this.config;
   }

   @Override
   public abstract SqlBuilder clone();

   /** A builder that writes the dialect's SQL. */
   public static SqlBuilder create(DialectDef config) throws Exception {
      return createFromConfig(config);
   }

   /** Text of a statement (a SqlNode, also when held as a Plan), with the ParamContext's parameter marker. */
   public String build(Object statement) throws Exception {
      // The argument is cast, so anything that is not a SqlNode fails with ClassCastException.
      return render((SqlNode) statement);
   }

   /** SQL text written again in this builder's dialect. */
   public String build(String sql) throws Exception {
      // The text is parsed with SqlParser first; parse errors propagate before anything is
      // rendered.
      return render(SqlParser.parse(sql));
   }

   /**
    * Unlike setFormatter, this passes a null context through to the converter.
    */
   public void setContext(ParamContext context) {
      setParamContext(context);
   }

   /** The identifier quoting and parameter marker to write with. */
   public void setFormatter(ParamContext context) {
      if (context != null) setParamContext(context);
   }

   /** A builder of the default (Sqlite) dialect. */
   public static SqlBuilder create() throws Exception {
      return createDefault();
   }

   /**
    * Same as create(): returns a new default builder on each call, not a shared instance.
    */
   public static SqlBuilder getInstance() throws Exception {
      return createDefault();
   }

   /** A builder of the named dialect; unknown names give the default one. */
   public static SqlBuilder forDialect(String name) throws Exception {
      return createProvider(name);
   }

   /** Adds the statement's text to the body. */
   public void add(SelectStatement statement) throws Exception {
      addCallback(statement);
   }

   /**
    * Goes through addCallback, the same path as add.
    */
   public void addAlter(AlterStatement statement) throws Exception {
      addCallback(statement);
   }

   /** Text of a CREATE TABLE statement. */
   public String buildCreateTable(CreateTableStatement statement) throws Exception {
      return build(statement);
   }

   /** Writes what follows in this dialect: identifiers are quoted as it quotes them. */
   public void setDialect(DialectDef dialect) {
      // Replaces only config. The converter, its body and the limit already set stay as they are.
      this.config = dialect;
   }
}
