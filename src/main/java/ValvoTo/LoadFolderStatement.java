/*
 * Parses and holds a LOADFOLDER statement: an optional INTO target and an optional WITH list of
 * name = value options. setProjection keeps the Projection option in step with a parsed column
 * list.
 */
package ValvoTo;

public class LoadFolderStatement extends SqlNode
{
  private static final String ON_MODIFIED_APPEND = "APPEND";
  private static final String ON_MODIFIED_UPSERT = "UPSERT";
  private NodeList<ParameterEntry> options = new NodeList();
  private NodeList<ColumnNode> projection = new NodeList();
  private NodeList<ChangeFilter> columns = new NodeList();

  public LoadFolderStatement(DialectDef dialect)
  {
    super(dialect);
  }

  public LoadFolderStatement(SqlFormatter parser, DialectDef dialect)
    throws Exception
  {
    super(dialect);
    // The first token is consumed without a check. INTO then sets both the target table and the
    // label to the table's name.
    parser.next();
    if (parser.peek().matches("INTO")) {
      parser.next();
      this.parent = LiteralCheck.parseTableRef(parser, dialect);
      this.label = this.parent.getName();
    }
    if (parser.peek().matches("WITH")) {
      parser.next();
      parseOptions(this.options, parser);
    }
  }

  private void parseOptions(NodeList<ParameterEntry> target, SqlFormatter parser) throws Exception {
    while (true) {
      // Each option is a name token, '=' and an expression; the loop goes on while a comma
      // follows.
      Token token = parser.next();
      parser.expect("=");
      Expression literal = LiteralCheck.parseExpression(parser, this);
      // OnModified must be exactly APPEND or UPSERT, compared with case. A constant that is not a
      // string raises ClassCastException.
      if (token.text.equals("OnModified")) {
        String str = (String)literal.getConstant().getValue();
        if ((!str.equals("APPEND")) && (!str.equals("UPSERT")))
        {
          throw parser.error(new StringBuilder().append("Wrong value for OnModified: '").append(str).append("'. Allowed values are ").append("UPSERT").append(" and ").append("APPEND").toString());
        }
      }

      // The option is added before the Projection step, so setProjection can replace it with its
      // normalized form.
      target.add(new ParameterEntry(token.text, literal));

      if (token.text.equals("Projection")) {
        setProjection(parseProjection((String)literal.getConstant().getValue()));
      }
      // These four options are rejected after being added to the list.
      if ((token.text.equals("OnSuccess")) || (token.text.equals("OnError")) || (token.text.equals("OnSuccessFolder")) || (token.text.equals("OnErrorFolder")))
      {
        throw ErrorFactory2.create("", new StringBuilder().append("Option ").append(token.text).append(" not supported yet.").toString(), new Object[] { "" });
      }
      if (!parser.peek().matches(",")) {
        break;
      }
      parser.next();
    }
  }

  public NodeList<ChangeFilter> getColumns2()
  {
    return this.columns;
  }

  public void addColumn(ChangeFilter column)
  {
    this.columns.add(column);
  }

  public void setOptions(NodeList<ParameterEntry> options)
  {
    this.options = options;
  }

  public void setProjection(NodeList<ColumnNode> projection) throws Exception {
    this.projection = projection;
    for (int i = 0; i < this.options.size(); i++) {
      ParameterEntry option = this.options.get(i);
      // Only the first Projection option, matched ignoring case, is removed. A null or empty
      // projection leaves it removed.
      if (OsUtils.equalsIgnoreCase(option.getName(), "Projection")) {
        this.options.remove(option);
        break;
      }
    }

    if ((projection != null) && (projection.size() > 0)) {
      // The option's text is regenerated from the columns by the default DatabaseProvider.
      ColumnRef value = new ColumnRef(DataType.STRING, DatabaseProvider.createDefault().formatColumns(projection));

      ParameterEntry option = new ParameterEntry("Projection", value);
      this.options.add(option);
    }
  }

  public NodeList<ColumnNode> getProjection()
  {
    return this.projection;
  }

  private NodeList<ColumnNode> parseProjection(String text) throws Exception {
    SqlFormatter parser = new SqlFormatter(text);
    NodeList result = new NodeList();
    while (true) {
      Token name = parser.next();
      // Each entry is three tokens: a name, a middle token that is skipped without a check, and an
      // alias. For example, "a AS x, b AS y" yields the columns a/x and b/y.
      parser.next();
      Token alias = parser.next();
      result.add(new ExpressionColumn(name.text, alias.text));
      if (!parser.peek().matches(",")) {
        return result;
      }
      parser.next();
    }
  }

  public NodeList<ParameterEntry> getOptions()
  {
    return this.options;
  }

  public String getKeyword()
  {
    return "LOADFOLDER";
  }

  @Override
  public void accept(QueryVisitor visitor)
    throws Exception
  {
  }

  @Override
  public Object clone()
  {
    LoadFolderStatement cpy = new LoadFolderStatement(null);

    cpy.copyFrom(this);
    return cpy;
  }

  @Override
  protected void copyFrom(SqlNode source) {
    super.copyFrom(source);
    LoadFolderStatement other = (LoadFolderStatement)source;
    // Each list is copied through its own clone, and a null list stays null.
    this.columns = (other.columns == null ? null : (NodeList)other.columns.clone());
    this.projection = (other.projection == null ? null : (NodeList)other.projection.clone());
    this.options = (other.options == null ? null : (NodeList)other.options.clone());
  }
}
