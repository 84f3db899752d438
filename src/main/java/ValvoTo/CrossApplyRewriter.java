/*
 * Turns a SELECT whose FROM table carries a chain of CROSS APPLY table-valued functions into inner
 * joins against generated derived tables. rewriteQuery clones the query and calls
 * expandCrossApply. That method recurses through the join chain, normalizes each function chain
 * with rewriteCrossApplyJoins and wraps each function in a one-column SELECT. Two stacks shared by
 * these helpers hold the sources in scope, and every push is matched by a pop. Aliases of the
 * applied functions are collected so that select-list columns using them can be re-pointed.
 */
package ValvoTo;

import java.util.HashSet;
import java.util.Stack;

class CrossApplyRewriter extends StatementRewriter
{
  public static final String ALIAS_PREFIX = "_ca1234567890";
  private RewriteContext context;

  /**
   * Recognizes the derived tables that expandCrossApply names with this prefix; a null reference
   * or a null name gives false.
   */
  public static boolean isCrossApplyAlias(PropertyPath tableRef)
  {
    return (tableRef != null) && (tableRef.getName() != null) && (tableRef.getName().startsWith("_ca1234567890"));
  }

  /**
   * First pass, head to tail: each function's arguments are rewritten while only the outer sources
   * and the earlier links are in scope. Then this link's alias is pushed, or its function name
   * when it has no alias.
   */
  private static PropertyPath rewriteCrossApplyJoins(PropertyPath tableRef, Stack<String> aliases, Stack<String[]> columnNames) throws Exception
  {
    Stack links = new Stack();

    JoinLink link = tableRef.getPolicy();
    while (link != null)
    {
      links.push(link);
      rewriteTableSource(link.getFunction(), aliases, columnNames);

      aliases.push(StringUtil.isNullOrEmpty(link.getAlias()) ? link.getFunction().getName() : link.getAlias());
      String[] names = new String[link.getColumns().size()];
      for (int i = 0; i < link.getColumns().size(); i++)
        names[i] = ((ChangeFilter)link.getColumns().get(i)).name;
      columnNames.push(names);

      link = link.getNext();
    }

    // Second pass, tail first: a link is copied when it lacks an alias or columns. Once one link
    // is copied, every earlier link is copied too, since a kept link would still point at the old
    // tail. With links A and B where only B changes, the result is A' -> B'.
    JoinLink rebuilt = null;int changed = 0;
    while (links.size() > 0)
    {
      JoinLink current = (JoinLink)links.pop();
      NodeList columns = current.getColumns();
      if ((changed != 0) || (StringUtil.isNullOrEmpty(current.getAlias())) || (columns.size() == 0))
      {
        String alias = current.getAlias();
        // STRING_SPLIT without a column list yields a single varchar column named "value"
        if ((columns.size() == 0) && (StringUtil.areEqual(current.getFunction().getName(), "STRING_SPLIT")))
        {
          ChangeFilter column = new ChangeFilter();
          column.name = "value";
          column.dataType = "varchar";
          column.size = "2000";
          columns.add(column);
        }

        rebuilt = new JoinLink(current.getFunction(), alias, columns, rebuilt);
        changed = 1;
      }
      else
      {
        rebuilt = current;
      }
      aliases.pop();
      columnNames.pop();
    }

    if (changed != 0)
    {
      PropertyPath result = new PropertyPath(tableRef.getSchema(), tableRef.getTable(), tableRef.getName(), tableRef
        .getAlias(), tableRef.getHandler(), tableRef.getParent(), tableRef.getQuery(), tableRef
        .getContext(), rebuilt, null);

      return result;
    }
    return tableRef;
  }

  /**
   * Any argument whose rewrite returns a different object is swapped in at the same index.
   */
  private static void rewriteTableSource(FunctionCall function, Stack<String> aliases, Stack<String[]> columnNames) throws Exception {
    NodeList arguments = function.getArguments();
    for (int i = 0; i < arguments.size(); i++) {
      Expression original = (Expression)arguments.get(i);
      Expression rewritten = rewriteFunctionRef(original, aliases, columnNames);
      if (original != rewritten) {
        arguments.removeAt(i);
        arguments.add(i, rewritten);
      }
    }
  }

  private static Expression rewriteFunctionRef(Expression expression, Stack<String> aliases, Stack<String[]> columnNames)
    throws Exception
  {
    Object result = expression;
    // Function calls are rewritten inside themselves and returned as they are. Star references,
    // non-column expressions and columns that already name a table are also returned unchanged.
    if ((expression instanceof FunctionCall)) {
      rewriteTableSource((FunctionCall)expression, aliases, columnNames);
    } else if (((expression instanceof StarColumnRef)) || (!(expression instanceof ExpressionColumn))) {
    } else {
      ExpressionColumn column = (ExpressionColumn)expression;
      if (column.getTable() != null) {
        result = expression;
      } else {
        // An unqualified column is allowed only when a single source is in scope, and that source
        // then qualifies it. With [t] the column id becomes t.id; with [t, f1] it goes to
        // ColumnResolver2.throwUnknownTable.
        if (aliases.size() > 1) {
          ColumnResolver2.throwUnknownTable(column.getColumnName(), null);
        }
        PropertyPath outerTable = new PropertyPath(aliases.get(0));
        result = new ExpressionColumn(outerTable, column.getColumnName(), column.getColumnAlias(), column.getLabel(), column.getDataType());
      }
    }return (Expression)result;
  }

  public CrossApplyRewriter(DataStatement statement, QueryRewriterProvider provider)
  {
    super(statement, provider);
  }

  /**
   * Returns null when neither this table nor any table joined after it has a function chain. The
   * finally block pops this table's entries on every exit.
   */
  private static PropertyPath expandCrossApply(PropertyPath tableRef, DialectDef dialect, NodeList<ColumnRef> constraints, HashSet<String> aliasSet, Stack<String> aliases, Stack<String[]> columnNames)
    throws Exception
  {
    aliases.push(tableRef.isAliased() ? tableRef.getAlias() : tableRef.getName());
    columnNames.push(new String[] { "*" });
    try
    {
      JoinClause join = tableRef.getHandler();
      if (join != null) {
        PropertyPath joined = expandCrossApply(join.getTableRef(), dialect, constraints, aliasSet, aliases, columnNames);

        if (joined != null) {
          join = new JoinClause(join.getJoinType(), joined, join.getCondition(), join.getUsingColumns(), join.getHints());

          // A table without its own chain only needs its join replaced by the rewritten one.
          if (!tableRef.hasPolicy()) return new PropertyPath(tableRef.getSchema(), tableRef.getTable(), tableRef.getName(), tableRef
              .getAlias(), join);
        }
      }
      if (!tableRef.hasPolicy()) return null;
      PropertyPath rewritten = rewriteCrossApplyJoins((PropertyPath)tableRef.clone(), aliases, columnNames);

      // Links are popped tail first. So for base table T with links A and B, the result is T -> A
      // (suffix 2) -> B (suffix 1) -> T's existing join.
      int aliasIndex = 1;
      Stack links = new Stack();
      JoinLink link = rewritten.getPolicy();
      while (link != null) {
        links.push(link);
        link = link.getNext();
      }

      int linkCount = links.size();
      while (links.size() > 0) {
        JoinLink current = (JoinLink)links.pop();

        NodeList arguments = new NodeList();

        FunctionCall function = (FunctionCall)current.getFunction().clone();
        String alias = current.getAlias();
        // An empty alias is allowed only for a single-function chain. Aliases are stored
        // lower-cased so that the check in rewriteQuery ignores case.
        if (StringUtil.isNullOrEmpty(alias)) { if (linkCount > 1) throw new Exception("Table-valued function '" + function.getName() + "' in CROSS APPLY clause requires an alias"); }
        else
          aliasSet.add(alias.toLowerCase());
        NodeList outputColumns = current.getColumns();
        if (outputColumns.size() > 0) {
          // The arguments are OUTPARNUM (the output column count), then P1..Pn (column names
          // prefixed by the alias), then INPARNUM (the original argument count), the cloned
          // arguments and CA (the link's text). For f(x) with alias a and columns c1, c2 this
          // gives 2, a.c1, a.c2, 1, x, CA.
          arguments.add(new ParamMarker("OUTPARNUM", new ColumnRef(new ConstantValue(4, outputColumns.size(), null))));

          for (int k = 0; k < outputColumns.size(); k++) {
            ChangeFilter column = (ChangeFilter)outputColumns.get(k);

            String columnName = StringUtil.isNullOrEmpty(alias) ? column.name : new StringBuilder().append(alias).append(".").append(column.name).toString();
            arguments.add(new ParamMarker("P" + (k + 1), new ColumnRef(new ConstantValue(DataType.STRING, columnName))));
          }

          arguments.add(new ParamMarker("INPARNUM", new ColumnRef(new ConstantValue(4, function.getArguments().size(), null))));

          for (Expression argument : function.getArguments()) {
            arguments.add((Expression)argument.clone());
          }

          // The link is detached from the links after it, so the text covers this function only.
          JoinLink detached = new JoinLink(current.getFunction(), current.getAlias(), current.getColumns(), null);

          DatabaseProvider provider = DatabaseProvider.createDefault();
          String serialized = provider.formatJoin(detached);

          if (serialized == null) throw new Exception(CrossApplyFunction.ERROR_MESSAGE);
          arguments.add(new ParamMarker("CA", new ColumnRef(new ConstantValue(DataType.STRING, serialized))));

          function = new FunctionCall(CrossApplyFunction.NAME, function.getQualifier(), arguments);
        } else
        {
          // Without declared columns, the call becomes the single argument of a TableFunction.NAME
          // call.
          arguments.add(function);
          function = new FunctionCall(TableFunction.NAME, function.getQualifier(), arguments);
        }NodeList selectColumns = new NodeList();
        selectColumns.add(function);

        InsertNode select = new WrappedSelectStatement(new SelectStatement(dialect), false, false);

        select.setConstraints(constraints);
        select.setColumns(selectColumns);
        select.setParent(new PropertyPath("#DUMMY", alias));
        // The derived table keeps the link's alias and chains to the joins built so far.
        PropertyPath applied = new PropertyPath(null, null, "_ca1234567890" + aliasIndex++, alias, join, null, select, null, null, null);

        join = new JoinClause(JoinType.INNER, applied, null);
      }

      PropertyPath result = new PropertyPath(rewritten.getSchema(), rewritten.getTable(), rewritten.getName(), rewritten
        .getAlias(), join);

      return result;
    }
    finally
    {
      aliases.pop();
      columnNames.pop();
    }
  }

  @Override
  protected InsertNode rewriteQuery(DataStatement statement) throws Exception
  {
    // Only SELECT statements are rewritten, and only on a clone of the query.
    InsertNode query = statement.getParseResult().getStatement().getQuery();
    if (!(query instanceof SelectStatement)) return null;
    PropertyPath from = query.getParent();

    HashSet aliasSet = new HashSet();
    Stack aliases = new Stack();
    Stack columnNames = new Stack();

    InsertNode copy = (InsertNode)query.clone();
    PropertyPath expanded = expandCrossApply(from, copy.getDialect(), copy
      .getConstraints(), aliasSet, aliases, columnNames);
    if (expanded == null) return null;

    NodeList columns = new NodeList();
    for (ColumnNode column : copy.getColumns()) {
      ColumnNode replacement = column;
      // A column whose table is a placeholder with one of the applied aliases is rebuilt on a bare
      // reference to that alias; every other column is cloned.
      if ((column.getTable() != null) && (column.getTable().isPlaceholder())) {
        String alias = column.getTable().getAlias();
        if ((alias != null) && (aliasSet.contains(alias.toLowerCase()))) {
          replacement = new ExpressionColumn(new PropertyPath(alias), column.getColumnName(), 
            column.getColumnAlias());
        }
      }
      columns.add(replacement == column ? (ColumnNode)column.clone() : replacement);
    }
    copy.setColumns(columns);
    copy.setParent(expanded);
    return copy;
  }

  @Override
  protected QueryResult execute(Session session, SessionBinding bindings, boolean enabled) throws Exception
  {
    // The caller's flag is replaced by false.
    return super.execute(session, bindings, false);
  }
}
