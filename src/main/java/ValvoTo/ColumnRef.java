package ValvoTo;

public class ColumnRef extends ColumnNode implements Selectable {
  protected final PropertyPath table;
  private final SqlExpr expression;
  private final boolean aliased;

  /**
   * Constructors without an explicit alias reuse the name as the alias and set aliased to false.
   * Passing an alias sets it to true, even when the alias equals the name.
   */
  public ColumnRef(String name) {
    this((PropertyPath)null, name, name, (SqlExpr)null, false);
  }

  public ColumnRef(String name, String alias) {
    this((PropertyPath)null, name, alias, (SqlExpr)null, true);
  }

  public ColumnRef(String name, SqlExpr expression) {
    this((PropertyPath)null, name, name, expression, false);
  }

  public ColumnRef(String name, String alias, SqlExpr expression) {
    this((PropertyPath)null, name, alias, expression, true);
  }

  public ColumnRef(PropertyPath table, String name) {
    this(table, name, name, (SqlExpr)null, false);
  }

  public ColumnRef(PropertyPath table, String name, String alias) {
    this(table, name, alias, (SqlExpr)null, true);
  }

  public ColumnRef(PropertyPath table, String name, String alias, SqlExpr expression) {
    this(table, name, alias, expression, true);
  }

  public ColumnRef(PropertyPath table, String name, SqlExpr expression) {
    this(table, name, name, expression, false);
  }

  public ColumnRef(PropertyPath table, String name, String alias, SqlExpr expression, boolean aliased) {
    super(name, alias);
    this.table = table;
    this.expression = expression;
    this.aliased = aliased;
  }

  /** A literal value: the constant is kept as the expression, with no name. */
  public ColumnRef(ConstantValue value) {
    this((PropertyPath)null, (String)null, (String)null, new LiteralExpr(value), false);
  }

  public ColumnRef(int type, Object value) {
    this(new ConstantValue(type, value));
  }

  public ColumnRef(ConstantValue type, ConstantValue value) {
    this(value);
  }

  /** The constant of a literal reference, null for a column. */
  @Override
  public ConstantValue getConstant() {
    return this.expression instanceof LiteralExpr ? ((LiteralExpr)this.expression).getConstant() : null;
  }

  /**
   * The java.sql.Types code of a literal: VARCHAR for a string, DATE, TIME or TIMESTAMP for a
   * datetime (by the keyword it was written with), NUMERIC, BOOLEAN, VARBINARY or NULL; OTHER for
   * a column.
   */
  public int getType() {
    ConstantValue v = getConstant();
    if (v == null) return java.sql.Types.OTHER;
    switch (v.getType()) {
      case DataType.STRING: return java.sql.Types.VARCHAR;
      case DataType.NUMBER: return java.sql.Types.NUMERIC;
      case DataType.BOOLEAN: return java.sql.Types.BOOLEAN;
      case DataType.BINARY: return java.sql.Types.VARBINARY;
      case DataType.NULL: return java.sql.Types.NULL;
      case DataType.DATETIME:
        return "DATE".equals(v.getFormat()) ? java.sql.Types.DATE : "TIME".equals(v.getFormat()) ? java.sql.Types.TIME : java.sql.Types.TIMESTAMP;
      default: return java.sql.Types.OTHER;
    }
  }

  /** The text of a literal, null for a column. */
  public String getString() {
    ConstantValue v = getConstant();
    return v == null ? null : v.asString(null);
  }

  /** True for a statement parameter: ?, @name or :name. */
  public boolean isParameter() {
    return LiteralCheck.isParameterRef(this);
  }

  public String getParameterName() {
    return getName();
  }

  @Override
  public SqlExpr getExpression() {
    return this.expression;
  }

  @Override
  public boolean hasExpression() {
    // True only for a literal expression, so a non-null expression that is not a literal still
    // gives false.
    return LiteralCheck.isLiteral(this.expression);
  }

  @Override
  public boolean isNullExpression() {
    // Any failure while reading the value counts as not NULL.
    try {
      SqlExpr expression0 = this.getExpression();
      if (expression0 == null) {
        return false;
      } else {
        ConstantValue value = expression0.getValue();
        return value.getType() == DataType.NULL;
      }
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public Object clone() {
    // The copy shares the same table and expression references.
    ColumnRef copy = new ColumnRef(this.table, this.getName(), this.getAlias(), this.expression, this.aliased);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  public boolean matchesName(String name) {
    // Compares against the column name, not the alias, ignoring case. A blank name never matches.
    return !OsUtils.isBlank(name) ? name.equalsIgnoreCase(this.getName()) : false;
  }

  @Override
  public boolean isWildcard() {
    return false;
  }

  @Override
  public ConstantValue getDataType() {
    return dataType != null ? dataType : ConstantValue.empty();
  }

  public String getExpressionText() {
    // The cast relies on hasExpression having confirmed a literal.
    return this.hasExpression() ? ((LiteralExpr)this.expression).getText() : null;
  }

  @Override
  public PropertyPath getTable() {
    return this.table;
  }

  @Override
  public boolean isAliased() {
    return this.aliased;
  }

  /** The value bound to a literal or parameter reference; null for a plain column. */
  public ConstantValue getBoundValue() {
    return getConstant();
  }

  /** The bound value as its text, without quotes. */
  public String getRawText() {
    return getString();
  }

  /** The reference as SQL text: the quoted literal or the column name. */
  public String toSqlText() {
    return SqlFormatter.format(this);
  }

  /** The SQL text of the reference in a parameter context. */
  public String render(ParamContext context) {
    ConstantValue v = getConstant();
    return v == null ? toSqlText() : SqlFormatter.format(v, context);
  }

  /** The type of the column's value when it is known (see the constructor with a type). */
  private ConstantValue dataType;

  /** A column reference whose value type is known. */
  public ColumnRef(PropertyPath table, String name, String alias, ConstantValue dataType) {
    this(table, name, alias, (SqlExpr) null, true);
    this.dataType = dataType;
  }

  /** The reference as a statement of the context writes it: a parameter with the context's marker ("?", or the marker and its name), a column quoted. */
  public String toSql(ParamContext context) {
    if (!isParameter()) return context.quote(getName());
    String marker = context.getParameterMarker();
    return "?".equals(marker) ? marker : marker + getName().replaceFirst("^[@:?]", "");
  }
}
