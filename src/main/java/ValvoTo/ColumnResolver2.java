/*
 * Resolves the column references of a parsed query against its table references and turns each
 * clause's expressions into node trees that a metadata plan can read. resolveTables fixes the
 * order of work: expand the join chain and its ON conditions, then the select items, the query
 * condition, the GROUP BY and ORDER BY analysis, the WHERE clause, DISTINCT and LIMIT, and
 * cross-apply subqueries. Each resolved column is registered in the shared columnMap under
 * "alias.name", with a clause and an ordinal. bindResults later pushes these columns into the
 * parent resolver's map, expanding stars, then checks the grouping rules and hands the columns,
 * grouped by table, to the plan. Nested subqueries are built by a fresh resolver with its own
 * QueryPlanner.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Builder whose per-query state is the column map and the aggregate flag. Both are filled during
 * resolveTables, read in bindResults, and cleared by reset.
 */
public class ColumnResolver2 extends BaseBuilder<ConnectionContext2>
{
    /**
     * Columns this resolver has registered, keyed by "alias.name". A child resolver also writes
     * into it through bindStarColumns, because it receives its parent's map.
     */
    private ColumnMap columnMap = new ColumnMap();

    private Session session;

    private SessionContext2 scope;

    /**
     * Result of resolveAggregates, passed to plan.setEntries. It stays false when the query has
     * neither GROUP BY expressions nor ORDER BY items.
     */
    private boolean hasAggregate = false;

    /**
     * session and scope are assigned after initialize, so they are still null while initialize
     * runs.
     */
    ColumnResolver2(ConnectionContext2 connect, Session s, SqlNode query, BaseBuilder<ConnectionContext2> parent,
            SessionContext2 context)
    {
        super(connect, query, parent);
        this.initialize();
        this.session = s;
        this.scope = context;
    }

    /**
     * Matches the name against eleven FunctionNames constants through StringUtil.sameText.
     * buildSelectItem calls it first, so these names become AggregateNode before any function
     * registry lookup.
     */
    public static boolean isAggregateFunction(String name)
    {
        return StringUtil.sameText(name, FunctionNames.COUNT)
                || StringUtil.sameText(name, FunctionNames.GROUP_CONCAT)
                || StringUtil.sameText(name, FunctionNames.BIT_OR)
                || StringUtil.sameText(name, FunctionNames.BIT_XOR)
                || StringUtil.sameText(name, FunctionNames.BIT_AND)
                || StringUtil.sameText(name, FunctionNames.VARIANCE)
                || StringUtil.sameText(name, FunctionNames.STDDEV)
                || StringUtil.sameText(name, FunctionNames.MIN)
                || StringUtil.sameText(name, FunctionNames.SUM)
                || StringUtil.sameText(name, FunctionNames.AVG)
                || StringUtil.sameText(name, FunctionNames.MAX);
    }

    /**
     * Three names that make buildSelectItem wrap the call in a WindowFunctionNode. It does this
     * both on the non-server path and on the forced-server path.
     */
    public static boolean isWindowFunction(String name)
    {
        return StringUtil.sameText(name, "TumblingWindow")
                || StringUtil.sameText(name, "HoppingWindow")
                || StringUtil.sameText(name, "_ROW_NUMBER_");
    }

    /**
     * True only for a table-valued reference whose table name is NativeQuery. tableRef must not be
     * null.
     */
    public static boolean isNativeQueryColumn(PropertyPath tableRef)
    {
        return tableRef.isTableValued()
                && StringUtil.sameText(tableRef.getTableName(), "NativeQuery");
    }

    /**
     * Always throws. The " for 'table'" part is left out when the table or its qualified name is
     * null.
     */
    public static void throwAmbiguousColumn(String name, PropertyPath table)
            throws Exception
    {
        throw new Exception("Ambiguous column name '" + name + "' "
                + ((table == null || table.getQualifiedName() == null) ? "" : " for '" + table.getQualifiedName() + "'"));
    }

    /**
     * Always throws, keeping the given cause, which may be null.
     */
    static void throwUnknownTable(String tableName, Exception cause)
            throws Exception
    {
        throw new Exception("Unknown table '" + tableName + "'", cause);
    }

    /**
     * Walks from the column's parent up to the topmost node, so the message quotes the text of the
     * whole statement tree.
     */
    private static void throwStarNotAllowed(BaseColumnNode column)
            throws Exception
    {
        Node root = column == null ? null : column.getParentNode();
        if (root != null)
        {
            while (root.getParentNode() != null)
                root = root.getParentNode();
        }
        throw new Exception("* cannot be put into clause " + root.getText());
    }

    /**
     * Always throws. A null column is reported by the name "..". With a parent node the message
     * also carries the text of the topmost ancestor; without one it holds only the name.
     */
    private static void throwUnknownColumn(BaseColumnNode column, Exception cause)
            throws Exception
    {
        String name = (column == null) ? ".." : column.getName();
        Node root = column == null ? null : column.getParentNode();
        if (root != null)
        {
            while (root.getParentNode() != null)
                root = root.getParentNode();
            throw new Exception(new StringBuilder().append("Unknown column name '").append(name).append("'")
                    .append("in ").append(root.getText()).toString(), cause);
        }
        else
            throw new Exception("Unknown column name '" + name + "'", cause);
    }

    /**
     * An empty exprText means the ungrouped node is the whole key, so only the column text is
     * quoted. Otherwise the enclosing expression is quoted instead. Always throws.
     */
    private static void throwNotInGroupBy(String columnText, String exprText, String clause)
            throws Exception
    {
        StringBuilder builder = new StringBuilder();
        if (exprText.length() == 0)
            builder.append("Column or expression '").append(columnText);
        else
            builder.append("Expression '").append(exprText);
        builder.append("' is invalid in the ").append(clause)
                .append(" clause because it is not contained in either an aggregate function or the GROUP BY clause.");
        throw new Exception(builder.toString());
    }

    /**
     * Merges this child resolver's columns into the parent's map, and does nothing when there is
     * no parent map. Each parent star reference is replaced by one registered column per child
     * group. Each named parent reference is linked, through addReference, to the matching child
     * columns outside WHERE. Last, every child WHERE column is registered in the parent. The
     * clause argument is not used.
     */
    private void bindStarColumns(ColumnMap parentMap, ColumnMap thisMap, int clause)
            throws Exception
    {
        if (parentMap == null)
            return;

        // A snapshot of the parent's columns, because the loop below removes and registers entries
        // in parentMap while it walks them.
        ArrayList<BaseColumnNode> parentRefList = new ArrayList<BaseColumnNode>();
        for (ColumnMap.ColumnGroup columnGroup : parentMap.values())
        {
            for (BaseColumnNode tk : columnGroup.getColumns())
                parentRefList.add(tk);
        }

        Iterator<BaseColumnNode> iterator = parentRefList.iterator();
        while (iterator.hasNext())
        {
            BaseColumnNode parentColRef = iterator.next();

            String parentRefCol = parentColRef.getName();
            // Used only to build the "table.column" lookup key for references that are not stars.
            String parentRefTbl = parentColRef.getTable().getTableName();
            if (parentRefCol.equals("*"))
            {
                // Columns expanded from the star take consecutive ordinals, starting at the
                // star's own ordinal. Only one column per group is registered.
                int starClauses = parentColRef.getOrdinal();
                for (ColumnMap.ColumnGroup thisColList : thisMap.values())
                {

                    // hasMultipleColumns counts only non-WHERE columns, so a group fed from two
                    // select positions cannot be matched to the single star.
                    if (thisColList.hasMultipleColumns())
                        ColumnResolver2.throwAmbiguousColumn(parentColRef.getName(), parentColRef.getTable());

                    // The star entry is dropped from the parent, so only the columns expanded from
                    // it remain there.
                    parentMap.removeColumn(parentColRef);

                    // Only the first non-WHERE column of each group is registered. For example, a
                    // star at ordinal 5 over groups a.x and a.y registers a.x at 5 and a.y at 6,
                    // unless a column is in GROUP BY or ORDER BY, where computeOrdinal gives
                    // Integer.MAX_VALUE instead.
                    for (BaseColumnNode thisColRef : thisColList.getColumns())
                    {
                        if (thisColRef.isInWhere())
                            continue;
                        parentMap.register(thisColRef.getClause(), starClauses++,
                                thisColRef);
                        break;
                    }
                }
            }
            else
            {
                // The child group is looked up by the parent reference's table name and column
                // name joined by a dot.
                String parentTblCol = parentRefTbl + "." + parentRefCol;
                if (thisMap.containsKey(parentTblCol))
                {
                    ColumnMap.ColumnGroup thisColList = thisMap.get(parentTblCol);
                    if (thisColList.hasMultipleColumns())
                        ColumnResolver2.throwAmbiguousColumn(parentColRef.getName(), parentColRef.getTable());

                    for (BaseColumnNode thisColRef : thisColList.getColumns())
                    {
                        if (thisColRef.isInWhere())
                            continue;
                        parentColRef.addReference(thisColRef);
                    }
                }
            }
        }

        // Child WHERE columns go to the parent with ordinal -1, and computeOrdinal then turns that
        // into Integer.MAX_VALUE because they are in WHERE.
        for (ColumnMap.ColumnGroup thisColList : thisMap.values())
        {
            for (BaseColumnNode thisColRef : thisColList.getColumns())
            {
                if (thisColRef.isInWhere())
                    parentMap.register(thisColRef.getClause(), -1,
                            thisColRef);
            }
        }

    }

    /**
     * Each registered column must already carry a table. Its clause comes from the builder's
     * current clause, and ordinal -1 asks computeOrdinal for a new one.
     */
    private void registerColumn(BaseColumnNode column)
            throws Exception
    {
        Assertions.check(column.getTable() != null);
        columnMap.register(this.getCurrentClause(), -1, column);
    }

    /**
     * Gives an unqualified column a table, then registers it. With no tables it throws unknown
     * column. With one table, or for an outer reference, the first table is taken. With several
     * tables, a star is copied once per table from listTableRefs, and any other name is bound to
     * the scope's root table, or reported as ambiguous when the root is null. Qualified columns
     * are registered unchanged.
     */
    protected void resolveColumn(BaseColumnNode colRef, List<PropertyPath> tableRefs)
            throws Exception
    {
        Assertions.check(colRef != null);
        // Only a constant may come without a name.
        Assertions.check((colRef.isConstant() || (!StringUtil.isEmpty(colRef.getName()))));
        if (colRef.getTable() == null)
        {
            String refName = colRef.getName();
            // throwUnknownColumn always throws, so the code below never runs with an empty list.
            if (tableRefs.size() == 0)
                ColumnResolver2.throwUnknownColumn(colRef, (Exception) null);
            if (tableRefs.size() > 1 && !colRef.isOuterReference())
            {
                if (refName.equalsIgnoreCase("*"))
                {
                    for (PropertyPath tref : tableRefs)
                    {
                        for (PropertyPath tab : ColumnResolver2.listTableRefs(tref))
                        {
                            // Each copy is registered on its own. A star over tables a and b
                            // therefore gives one entry per table alias, not a single unqualified
                            // star, and the original star is not registered.
                            BaseColumnNode col2 = colRef.copy();
                            col2.setTable(tab);
                            this.registerColumn(col2);
                        }
                    }
                    return;
                }
                // Several tables and a plain name: the scope's root table is taken as the owner.
                PropertyPath tab = this.scope.getRoot();
                if (tab == null)
                    ColumnResolver2.throwAmbiguousColumn(refName, (PropertyPath) null);

                colRef.setTable(tab);
            }
            else
            {
                colRef.setTable(tableRefs.get(0));
            }
        }
        registerColumn(colRef);
    }

    /**
     * Appends the leaf table references reachable from start. The joined table's chain comes
     * first, by recursion, then the source chain followed to its end. A reference with neither a
     * source nor a subquery, or with a subquery, is added as it is.
     */
    private static void flattenJoins(List<PropertyPath> result, PropertyPath start)
    {
        if (start.hasJoin())
            flattenJoins(result, start.getJoin().getTable());

        PropertyPath from = start.getSource();
        InsertNode subquery = start.getSubquery();
        if ((from == null) && (subquery == null))
        {
            result.add(start);
            return;
        }
        else if (from != null)
            start = from;
        else if (subquery != null)
        {
            result.add(start);
            return;
        }
        flattenJoins(result, start);
    }

    /**
     * A reference with a source is flattened through flattenJoins, and otherwise the reference
     * itself is used. The tables of its join-link chain are appended afterwards, in link order.
     */
    public static List<PropertyPath> listTableRefs(PropertyPath table)
    {
        List<PropertyPath> res = new ArrayList<PropertyPath>();
        if (table.getSource() != null)
            flattenJoins(res, table.getSource());
        else
            res.add(table);

        for (JoinLink join = table.getJoinLink(); join != null; join = join
                .getNext())
            res.add(join.getTable());
        return res;
    }

    /**
     * Builds the node for one column item. Function names are tested in order: aggregate, the
     * unpivot marker, DISTINCT, the reserved and context names, then registry functions split into
     * server-side, window and local. The arguments are then built as children. Other items go to
     * buildExpression for their expression or become column reference nodes.
     */
    private LeafNode buildSelectItem(ColumnNode item, Node parentNode, boolean useWhereClause,
            List<PropertyPath> tableRefs)
            throws Exception
    {
        LeafNode node;
        if (item instanceof FunctionCall)
        {
            FunctionCall tfc = (FunctionCall) item;
            // arguments of a locally evaluated function are built without a parent node
            boolean detachArgs = false;
            boolean forceServer = false;
            String func = tfc.getName();
            // Uppercased once, so every name test below sees the same form. A null name stays
            // null.
            if (func != null)
                func = func.toUpperCase();
            if (ColumnResolver2.isAggregateFunction(func))
            {
                // Rejects nested aggregates such as SUM(COUNT(x)): the inner call's parent is
                // already an aggregate.
                if (parentNode != null && parentNode.isAggregate())
                    throw new Exception("Cannot perform an aggregate function on an expression containing an aggregate");
                node = new AggregateNode(tfc, parentNode);
            }
            else if (StringUtil.sameText(func, "_@@@UNPIVOT@@@_"))
            {
                node = new UnpivotNode(tfc, parentNode);
            }
            else if (StringUtil.sameText(func, "DISTINCT"))
            {
                node = new DistinctNode(tfc, parentNode);
            }
            else if (StringUtil.sameText(func, ReservedFunctionNode.NAME))
            {
                node = new ReservedFunctionNode(func, parentNode);
            }
            else if (StringUtil.sameText(func, ContextFunctionNode.NAME))
            {
                node = new ContextFunctionNode(func, parentNode, this.getConnection());
            }
            else
            {
                ConnectionContext2 conn = this.getConnection();

                FunctionRegistry serverScope = conn.getFunctionRegistry(this.getQuery());
                FunctionInfo funRef = serverScope.findFunction(tfc);
                // The registry must know the function for this query.
                Assertions.check(funRef != null);

                if ((funRef != null) && funRef.isServerSide())
                {
                    // Uppercased table aliases of the columns used in the arguments. They decide
                    // whether the whole call can be bound to a single table.
                    HashMap<String, PropertyPath> columnTableRefs = new HashMap<String, PropertyPath>();
                    for (Expression expr : tfc.getArguments())
                    {
                        // These argument nodes are built without a parent only to see which tables
                        // they touch. They are not kept; the arguments are built again as children
                        // further down, unless the method returns early with a table-bound node.
                        LeafNode node2 = this.buildExpression(expr, tfc.getAlias(), (Node) null,
                                (JoinClause) null, useWhereClause, tableRefs);

                        this.collectAliases(node2, columnTableRefs);
                    }

                    // Example: a server-side call whose arguments use only alias t leaves one
                    // entry, T, so the call becomes a TableBoundFunctionNode on t.
                    if (columnTableRefs.size() == 1)
                    {
                        PropertyPath tref = null;
                        // The loop keeps the last value, which with a size of one is the only
                        // table.
                        for (Iterator<PropertyPath> iterator = columnTableRefs.values().iterator(); iterator
                                .hasNext();)
                        {
                            tref = iterator.next();
                        }
                        return new TableBoundFunctionNode(tfc, parentNode, tref);
                    }
                    // A call whose arguments hold no columns, for example one over constants, is
                    // bound to the only table when the query reads exactly one.
                    if ((columnTableRefs.size() == 0) && (tableRefs.size() == 1))
                    {
                        PropertyPath tref = tableRefs.get(0);
                        return new TableBoundFunctionNode(tfc, parentNode, tref);
                    }

                    // A call that spans several tables is kept only if lookupFunction(func, 1,
                    // null) finds a definition whose argument range allows the real count. For
                    // example, 3 arguments against min 1 and max 2 throws. A failed lookup gives
                    // null and also throws.
                    FunctionInfo fref2 = null;
                    try
                    {
                        fref2 = serverScope.lookupFunction(func, 1, null);
                    }
                    catch (Exception ignored) {
                        // a failed lookup is reported as unsupported below
                    }

                    int expectedCount = tfc.getArguments().size();
                    if ((fref2 == null) || (fref2.getMinArgs() > expectedCount)
                            || (fref2.getMaxArgs() < expectedCount))
                    {
                        throw new Exception("Statement clause with server-side function is not supported: "
                                + DatabaseProvider.createDefault().render(tfc));
                    }

                    // Reaching this point forces a ServerFunctionNode below, whatever the parent
                    // is.
                    forceServer = true;
                }
                else if (ColumnResolver2.isWindowFunction(func))
                {
                    // Only the unwrapped function is kept from this WindowFunctionNode, and the
                    // arguments below are built from it. A forced-server window call creates its
                    // node again further down.
                    WindowFunctionNode wfe = (WindowFunctionNode) WindowFunctionNode.create(tfc,
                            parentNode);
                    tfc = wfe.getFunction();
                }

                if (!forceServer)
                {
                    // A call that is not server-side still goes to the server when it sits under a
                    // reserved function, under an aggregate, or in WHERE, GROUP BY or ORDER BY.
                    // Directly in a select list, where parentNode is null, it is evaluated
                    // locally.
                    forceServer = (parentNode != null)
                            && (((parentNode instanceof ReservedFunctionNode)) || (parentNode
                                    .isAggregate()) || (parentNode.isInWhere())
                                    || (parentNode.isInGroupBy()) || (parentNode.isInOrderBy()));
                }

                if (forceServer)
                {
                    if (ColumnResolver2.isWindowFunction(func))
                    {
                        node = WindowFunctionNode.create(tfc, parentNode);
                        WindowFunctionNode wfe2 = (WindowFunctionNode) node;
                        tfc = wfe2.getFunction();
                    }
                    else
                    {
                        // The call is compiled, so the server node carries an evaluable form along
                        // with the original call.
                        CompiledExpression refExpr = ExpressionCompiler.INSTANCE.compile((Expression) tfc);

                        ConnectionProvider connProvider = conn.getProvider();
                        node = new ServerFunctionNode(tfc,
                                refExpr, func, parentNode, connProvider);
                    }
                }
                else
                {
                    node = new LocalFunctionNode(func, parentNode);
                    detachArgs = true;
                }
            }

            // This runs for every function kind that reaches it, aggregates and DISTINCT included.
            // A local function's arguments get a null parent, and every other node becomes the
            // parent of its arguments.
            for (Expression expr : tfc.getArguments())
            {
                node.addChild(
                        null,
                        buildExpression(expr, tfc.getAlias(), detachArgs ? null
                                : node, (JoinClause) null, useWhereClause, tableRefs));
            }
        }
        else
        {
            // Items other than function calls: an item that wraps an expression is built from that
            // expression, with the item's alias.
            Expression expr = (Expression) item.getExpression();
            if (expr != null)
                node = buildExpression(expr, item.getAlias(), parentNode, (JoinClause) null,
                        useWhereClause, tableRefs);
            else if ((item instanceof ExpressionColumn) || (item instanceof StarColumnRef) || (item instanceof ColumnRef))
            {
                // A star whose table alias starts with this prefix becomes a ResultColumnExpr with
                // clause 0 instead of a column reference.
                if ((((item instanceof StarColumnRef))
                        && (item.getTable() != null)
                        && (item.getTable().getAlias() != null)
                        && (item.getTable().getAlias()
                                .startsWith("mq1234567890"))))
                {
                    node = new ResultColumnExpr(0, item.getName(), item.getTable());
                }
                else
                {
                    node = new ColumnReferenceNode(item, parentNode, item.getTable());
                }
            }
            else
            {
                // Items with no expression that are not one of the three column kinds cannot be
                // built.
                throw new Exception("Not supported clause: " + item.getName());
            }
        }

        return node;
    }

    /**
     * Depth-first walk that records each column's table under its uppercased alias. It skips null
     * aliases and the default alias. A later column with the same alias overwrites the entry, so
     * the map size is the number of distinct aliases.
     */
    private void collectAliases(Node node, HashMap<String, PropertyPath> aliases)
            throws Exception
    {
        if (node.getChildren() != null)
        {
            for (LeafNode child : node.getChildren())
            {
                this.collectAliases(child, aliases);
            }
        }
        if ((node instanceof BaseColumnNode))
        {
            PropertyPath tref = ((BaseColumnNode) node).getTable();
            if (tref != null)
            {
                String alias = tref.getAlias();
                if ((alias != null) && (!alias.equalsIgnoreCase(BaseColumnNode.DEFAULT_ALIAS)))
                {
                    aliases.put(alias.toUpperCase(), tref);
                }
            }
        }
    }

    /**
     * Builds condition nodes. Binary expressions and predicates build both sides under the new
     * node, NOT builds its single operand, and a subquery becomes a placeholder holding its
     * correlated columns. Any other kind throws.
     */
    private LeafNode buildCondition(AbstractRowProcessor xpr, String aliasName, Node parentNode, JoinClause join,
            boolean useWhereClause, List<PropertyPath> tableRefs)
            throws Exception
    {
        LeafNode node;
        List<Handler> subQueryNodes;
        if ((xpr instanceof BinaryExpression))
        {
            BinaryNode tb = new BinaryNode((BinaryExpression) xpr,
                    parentNode, join, useWhereClause);
            tb.setLeft(this.buildExpression(
                    ((BinaryExpression) xpr).getLeft(), (String) null, tb,
                    (JoinClause) null, useWhereClause, tableRefs));
            tb.setRight(this.buildExpression(
                    ((BinaryExpression) xpr).getRight(), (String) null, tb,
                    (JoinClause) null, useWhereClause, tableRefs));
            node = tb;
        }
        else if ((xpr instanceof BinaryPredicate))
        {
            PredicateNode pred = new PredicateNode((BinaryPredicate) xpr,
                    parentNode, join, useWhereClause);
            Expression e1 = ((BinaryPredicate) xpr).getLeft();
            Expression e2 = ((BinaryPredicate) xpr).getRight();

            // A one-sided predicate gets a boolean "true" column on its missing side. When both
            // sides are null, both stay null and buildExpression turns each into a null constant.
            if ((e1 == null) && (e2 != null))
                e1 = new ColumnRef(DataType.BOOLEAN, "true");
            if ((e2 == null) && (e1 != null))
                e2 = new ColumnRef(DataType.BOOLEAN, "true");
            LeafNode a = this.buildExpression(e1, (String) null, pred,
                    (JoinClause) null, useWhereClause, tableRefs);
            LeafNode b = this.buildExpression(e2, (String) null, pred,
                    (JoinClause) null, useWhereClause, tableRefs);
            pred.setLeft(a);
            pred.setRight(b);
            node = pred;
        }
        else if ((xpr instanceof NotExpression))
        {
            NotNode tne = new NotNode((NotExpression) xpr,
                    parentNode, join, useWhereClause);
            // Unlike the binary cases, NOT passes the join on to its operand.
            tne.addChild(null, this.buildExpression(
                    ((NotExpression) xpr).getOperand(), (String) null, tne, join,
                    useWhereClause, tableRefs));
            node = tne;
        }
        else if ((xpr instanceof SubqueryNode))
        {
            // The subquery's correlated columns are collected before the placeholder is made.
            // collectColumns later skips the placeholder itself.
            InsertNode subQuery = ((SubqueryNode) xpr).getQuery();
            subQueryNodes = this.buildSubqueryColumns(subQuery, tableRefs);
            SubqueryExpression subQueryExpr = new SubqueryExpression(subQuery);
            node = new ConditionExpr2Placeholder(subQueryNodes, subQueryExpr,
                    aliasName, parentNode, useWhereClause, this.session, this.scope);
        }
        else
        {
            throw new Exception("Expression is not supported by condition clause: " + xpr.toString());
        }
        return node;
    }

    /**
     * Builds the subquery with a fresh, parentless resolver and a new QueryPlanner. It then
     * returns a Handler for each column the plan lists for each outer table, skipping an outer
     * table that the subquery's FROM chain shadows. Callers treat a non-empty result as a
     * correlated subquery.
     */
    private List<Handler> buildSubqueryColumns(InsertNode subQuery, List<PropertyPath> tableRefs)
            throws Exception
    {
        ColumnResolver2 resolver = new ColumnResolver2(this.getConnection(), this.session, subQuery, (BaseBuilder<ConnectionContext2>) null,
                this.scope);
        MetadataSource plan = new QueryPlanner();
        resolver.build(plan);

        // The plan gets the session context only after build has run on it.
        plan.setSessionContext(this.scope);
        // Lowercased alias mapped to each table in the subquery's own FROM and join chain. A table
        // with an empty alias is left out.
        Hashtable<String, PropertyPath> tableMap = new Hashtable<String, PropertyPath>();
        for (PropertyPath tref = subQuery.getFrom(); tref != null;)
        {
            if (!StringUtil.isEmpty(tref.getAlias()))
                tableMap.put(tref.getAlias().toLowerCase(), tref);
            JoinClause join = tref.getJoin();
            tref = join == null ? null : join.getTable();
        }

        List<Handler> handlerRefs = new ArrayList<Handler>();
        for (PropertyPath tref : tableRefs)
        {
            String qualifier = tref.getAlias();
            if (!StringUtil.isEmpty(qualifier))
            {
                qualifier = qualifier.toLowerCase();
            }
            // Example: outer "orders o" and inner "orders o" share the alias and the table name,
            // so the outer table is skipped. An inner "customers o" would not shadow it.
            if (qualifier != null && tableMap.containsKey(qualifier))
            {
                PropertyPath oldRef = tableMap.get(qualifier);
                if (StringUtil.sameText(tref.getTableName(), oldRef.getTableName()))
                    continue;
            }

            // plan.getColumns is asked by the outer table's alias as it stands, not lowercased.
            for (BaseColumnNode c : plan.getColumns(tref.getAlias()))
            {
                handlerRefs.add(new Handler(c));
            }
        }
        return handlerRefs;
    }

    /**
     * Dispatches by expression kind. Null becomes a null constant. Non-constant column nodes go to
     * buildSelectItem, row processors to buildCondition, constant column refs and literals to
     * LiteralNode, SELECT subqueries to one of four subquery nodes, and expression lists to
     * ListNode. Everything else throws.
     */
    private LeafNode buildExpression(Expression expr, String aliasName, Node parentNode, JoinClause join,
            boolean useWhereClause, List<PropertyPath> tableRefs)
            throws Exception
    {
        if (expr == null)
            expr = new ColumnRef(ConstantValue.nullValue());
        // Subqueries are excluded here so that they reach the subquery branch below.
        if ((expr instanceof ColumnNode) && expr.getConstant() == null && !(expr instanceof SubqueryExpression))
            return this.buildSelectItem(
                    (ColumnNode) expr, parentNode, useWhereClause, tableRefs);
        if ((expr instanceof AbstractRowProcessor))
            return this.buildCondition(
                    (AbstractRowProcessor) expr, aliasName, parentNode, join, useWhereClause, tableRefs);
        // A ColumnRef reaches this point only when getConstant is non-null, because the test above
        // takes the others.
        if ((expr instanceof ColumnRef) || (expr instanceof LiteralExpr))
            return new LiteralNode(
                    (ColumnNode) expr, parentNode, aliasName);
        if ((expr instanceof PairExpression))
        {
            // pair expressions fall through to the checks below
        }
        if ((expr instanceof SubqueryExpression))
        {
            InsertNode subQuery = ((SubqueryExpression) expr).getQuery();
            if ((subQuery instanceof SelectQuery))
            {
                // A subquery with a predicate parent that has a left operand is compared by value.
                // One select item gives a scalar node, and more give a row node that carries the
                // column count.
                boolean hasLeftOperand = (parentNode != null)
                        && ((parentNode instanceof PredicateNode))
                        && (((PredicateNode) parentNode).hasLeftOperand());

                if (hasLeftOperand)
                {
                    int colsCount = ((SelectQuery) subQuery).getSelectItems().size();
                    if (colsCount == 1)
                    {
                        return new ScalarSubqueryNode((SubqueryExpression) expr, aliasName, parentNode, useWhereClause, this.session, this.scope);
                    }
                    else
                    {
                        return new RowSubqueryNode((SubqueryExpression) expr, aliasName, parentNode, useWhereClause, this.session, this.scope, colsCount);
                    }
                }
                // Otherwise, a subquery that uses outer tables becomes a correlated node, and one
                // with no outer columns a plain subquery node.
                List<Handler> regularTries = this.buildSubqueryColumns(subQuery, tableRefs);
                if ((regularTries != null) && (regularTries.size() != 0))
                {
                    boolean hasParent = parentNode != null;
                    return new CorrelatedSubqueryNode(hasParent, regularTries, (SubqueryExpression) expr, aliasName, parentNode, useWhereClause, this.session, this.scope);
                }
                return new SubqueryExprNode((SubqueryExpression) expr, aliasName, parentNode, useWhereClause, this.session, this.scope);
            }
        }
        if ((expr instanceof ExpressionList))
            return this.buildArgumentList((ExpressionList) expr, aliasName, parentNode, join,
                    useWhereClause, tableRefs);
        // Non-SELECT subqueries and pair expressions also end here.
        throw new Exception("Expression is not supported: " + expr.toString());
    }

    /**
     * Each item is built with the ListNode as its parent, and complete is called once all children
     * have been added.
     */
    private LeafNode buildArgumentList(ExpressionList expr, String aliasName, Node parentNode, JoinClause join,
            boolean useWhereClause, List<PropertyPath> tableRefs)
            throws Exception
    {
        Expression[] args = expr.getItems();
        ListNode listNode = new ListNode(parentNode);
        for (Expression arg : args)
        {
            listNode.addChild(null, this.buildExpression(arg, aliasName, listNode, join,
                    useWhereClause, tableRefs));
        }
        listNode.complete();
        return listNode;
    }

    /**
     * Collects the column nodes of a tree, children first. When items is given, an ORDER BY
     * ordinal such as "ORDER BY 2", or an ORDER BY, GROUP BY or HAVING name equal to a select
     * alias, is replaced by a newly built copy of that select item. The copy's columns are then
     * collected with items set to null, so the substitution cannot repeat.
     */
    protected ArrayList<BaseColumnNode> collectColumns(Node root, NodeList<ColumnNode> items, JoinClause join,
            boolean useWhereClause, List<PropertyPath> tables)
            throws Exception
    {
        ArrayList<BaseColumnNode> columnsRefs = new ArrayList<BaseColumnNode>();

        if (root == null)
            return columnsRefs;

        List<LeafNode> children = root.getChildren();
        if (children != null)
        {
            // Walks an array copy, because a substitution below can replace children of this node
            // during the walk.
            for (LeafNode xpr : children.toArray(new LeafNode[children.size()]))
            {
                columnsRefs.addAll(this.collectColumns(xpr, items, join,
                        useWhereClause, tables));
            }
        }

        // Placeholders hold subquery columns of their own and are not collected as columns.
        if (((root instanceof BaseColumnNode)) && (!(root instanceof ConditionExpr2Placeholder)))
        {
            BaseColumnNode colRef = (BaseColumnNode) root;
            int targetIndex = -1;

            if (colRef.isInOrderBy())
            {
                targetIndex = this.parseOrdinal(colRef.getRefName());
                if (targetIndex >= 0)
                {
                    // Ordinals are 1-based. With three select items, "ORDER BY 0" and "ORDER BY 4"
                    // throw, and "ORDER BY 3" maps to index 2.
                    if ((targetIndex == 0) || (targetIndex > items.size()))
                    {
                        throw new Exception("The ORDER BY position number " + targetIndex + " is out of range of the number of items in the select list.");
                    }

                    targetIndex--;
                }

            }

            // With no ordinal, ORDER BY, GROUP BY and HAVING columns try to match a select alias.
            if ((targetIndex < 0)
                    && ((colRef.isInOrderBy())
                            || (colRef.isInGroupBy()) || (colRef.isInHaving())))
            {
                targetIndex = this.findSelectIndex(colRef, items);
            }

            if (targetIndex >= 0)
            {
                // the reference points at a select item: substitute the item's expression
                ColumnNode item = items.get(targetIndex);
                Node itemParent = root.getParentNode();
                LeafNode node = this.buildExpression(
                        item, item.getAlias(), itemParent, join, useWhereClause, tables);
                // A top-level reference has no parent to patch, so only the new node's columns are
                // returned.
                if (itemParent != null)
                {
                    itemParent.replaceChild(colRef, node);
                }
                return this.collectColumns(node,
                        null, join, useWhereClause, tables);
            }
            columnsRefs.add(colRef);

        }

        return columnsRefs;
    }

    /**
     * Chains comma-listed tables through resolveSelect.
     */
    private PropertyPath applyDefaultJoin(SqlNode query, PropertyPath curr)
    {
        return resolveSelect(query, curr);
    }

    /**
     * Sends the GROUP BY expressions, which come from getFromList, the ORDER BY items and the
     * select items to resolveAggregates, and keeps its answer for bindResults.
     */
    private void computeAggregate(SqlNode query, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        this.hasAggregate = resolveAggregates(this.selectExpressions(query),
                this.orderExpressions(query), tableRefs, this.selectItems(query));
    }

    /**
     * Returns the GROUP BY list through getFromList.
     */
    private NodeList<Expression> selectExpressions(SqlNode query)
            throws Exception
    {
        return this.getFromList(query);
    }

    /**
     * Returns the ORDER BY list.
     */
    private NodeList<OrderItem> orderExpressions(SqlNode query)
            throws Exception
    {
        return this.getOrderByList(query);
    }

    /**
     * Returns the select items.
     */
    private NodeList<ColumnNode> selectItems(SqlNode query)
            throws Exception
    {
        return this.getSelectItems(query);
    }

    /**
     * Resolves the WHERE condition through resolveFromClause.
     */
    private void resolveSelectList(SqlNode query, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        this.resolveFromClause(query, tableRefs);
    }

    /**
     * Sets DISTINCT and LIMIT on the plan through applyWhereFlags.
     */
    private void applyResultFlags(SqlNode query, MetadataSource plan)
            throws Exception
    {
        this.applyWhereFlags(query, plan);
    }

    /**
     * Resolves cross-apply subqueries through bindRelations.
     */
    private void applyJoins(MetadataSource plan, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        this.bindRelations(plan, tableRefs);
    }

    /**
     * With no tables, join expansion is skipped. Otherwise expandJoinChain requires exactly one
     * starting table.
     */
    private void validateSingleTable(ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        if (tableRefs.size() > 0)
            this.expandJoinChain(tableRefs);
    }

    /**
     * Resolves the select list through resolveExpressionList.
     */
    private void resolveFromItems(SqlNode query, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        this.resolveExpressionList(query.getSelectItems(), tableRefs);
    }

    /**
     * Finds the select item whose alias equals the column's reference name. If the column is
     * qualified and the item has a non-empty table alias, a matching alias returns at once and a
     * different one skips the item. Otherwise a second match throws ambiguous, and no match
     * returns -1. For example, ORDER BY total with two unqualified items aliased total throws.
     */
    private int findSelectIndex(BaseColumnNode colRef, NodeList<ColumnNode> items)
            throws Exception
    {
        if (items == null)
            return -1;
        String colName = colRef.getRefName();
        PropertyPath tab = colRef.getTable();
        String alias = tab == null ? null : tab.getAlias();
        int i = -1;
        int selectedIndex = -1;
        for (ColumnNode item : items)
        {
            i++;
            if (StringUtil.sameText(colName, item.getAlias()))
            {
                if (alias != null)
                {
                    PropertyPath t1 = item.getTable();
                    if (t1 != null)
                    {
                        String alias1 = t1.getAlias();
                        if (!StringUtil.isEmpty(alias1))
                            if (StringUtil.sameText(alias1, alias))
                                return i;
                            else
                                continue;
                    }
                }
                if (selectedIndex >= 0)
                    ColumnResolver2.throwAmbiguousColumn(colName, tab);
                selectedIndex = i;
            }
        }

        return selectedIndex;
    }

    /**
     * Builds and resolves the ORDER BY items and the GROUP BY expressions under ResultSource2
     * parents, and reports whether the query counts as aggregated. It returns true when an ORDER
     * BY column is an aggregate, or when some ORDER BY expression does not repeat a GROUP BY
     * expression. Repeated ones are moved to the GROUP BY side. It returns false when both lists
     * are missing or empty.
     */
    private boolean resolveAggregates(NodeList<Expression> expressions, NodeList<OrderItem> orderItems,
            List<PropertyPath> tableRefs, NodeList<ColumnNode> items)
            throws Exception
    {
        if (((expressions == null) || (expressions.size() == 0)) && ((orderItems == null) || (orderItems.size() == 0)))
        {
            return false;
        }

        ResultSource2 orderExprParent = null;
        ArrayList<BaseColumnNode> orderColRefs = null;
        boolean orderHasAggregate = false;
        if ((orderItems != null) && (orderItems.size() > 0))
        {
            // Links each built ORDER BY node back to its OrderItem, through the parent.
            Hashtable<LeafNode, OrderItem> exprMap = new Hashtable<LeafNode, OrderItem>();
            orderExprParent = new ResultSource2(
                    null, orderItems);
            orderExprParent.setOrderItemMap(exprMap);
            for (OrderItem item : orderItems)
            {
                LeafNode n1 = this.buildExpression(item.getExpression(), (String) null,
                        orderExprParent, (JoinClause) null, false, tableRefs);
                orderExprParent.addChild(null, n1);
                exprMap.put(n1, item);
            }

            // The first pass replaces select ordinals and aliases and resolves the remaining
            // columns. The second pass, with no items, gathers the columns of the tree as it now
            // stands.
            for (BaseColumnNode colRef : this.collectColumns(orderExprParent, items, null, false, tableRefs))
            {
                this.resolveColumn(colRef, tableRefs);
            }
            orderColRefs = this.collectColumns(orderExprParent,
                    null, null, false, tableRefs);
            for (BaseColumnNode colRef : orderColRefs)
            {
                if (colRef.isAggregate())
                {
                    orderHasAggregate = true;
                    break;
                }
            }
        }

        ArrayList<BaseColumnNode> selectColRefs = null;
        ResultSource2 selectParent = null;
        if ((expressions != null) && (expressions.size() > 0))
        {
            // The ORDER BY items go to the grouping parent only when ORDER BY holds no aggregate.
            selectParent = new ResultSource2(expressions, orderHasAggregate ? null
                    : orderItems);
            for (Expression expr : expressions)
            {
                selectParent.addChild(
                        null,
                        buildExpression(expr, (String) null, selectParent,
                                (JoinClause) null, false, tableRefs));
            }

            for (BaseColumnNode colRef : collectColumns(selectParent, items, null, false, tableRefs))
            {
                this.resolveColumn(colRef, tableRefs);
            }

            selectColRefs = collectColumns(
                    selectParent, null, null, false,
                    tableRefs);
        }
        if ((!orderHasAggregate) && (orderColRefs != null) && (selectColRefs != null))
        {
            // order expressions that repeat a grouping expression are moved onto the grouping side
            List<LeafNode> orderNodes = orderExprParent.getChildren();
            List<LeafNode> selectNodes = selectParent.getChildren();
            // Walks ORDER BY from the end, so removing a node does not shift the nodes still to be
            // visited.
            for (int x = orderNodes.size() - 1; x >= 0; x--)
            {
                LeafNode xpr = orderNodes.get(x);
                boolean foundXpr = false;
                for (int y = 0; y < selectNodes.size(); y++)
                {
                    LeafNode xpr2 = selectNodes.get(y);
                    if (xpr.sameAs((Node) xpr2))
                    {
                        selectParent.markOrdered(xpr2);

                        for (BaseColumnNode ref : collectColumns(xpr,
                                null, null, false,
                                tableRefs))
                        {
                            // The moved expression's columns are unregistered, so they are no
                            // longer kept as ORDER BY columns in the map.
                            columnMap.removeColumn(ref);
                        }

                        orderExprParent.removeChild(xpr);
                        foundXpr = true;
                        break;
                    }
                }
                if (!foundXpr)
                {
                    // One ORDER BY expression missing from GROUP BY ends the walk with true, and
                    // the earlier ORDER BY nodes are not visited.
                    return true;
                }
            }
        }

        return orderHasAggregate;
    }

    /**
     * Accepts digits only: "2" gives 2, while "-1", "x" or null give -1. A digit string too large
     * for an int makes Integer.parseInt throw.
     */
    private int parseOrdinal(String text)
            throws Exception
    {
        if ((text != null) && (text.matches("[0-9]+")))
            return Integer.parseInt(text);
        return -1;
    }

    /**
     * Builds the condition with no parent, collects its columns (replacing select references when
     * items is given), and resolves each against tableRefs. A null condition is ignored.
     */
    private void resolveCondition(AbstractRowProcessor condition, ArrayList<PropertyPath> tableRefs,
            JoinClause join, boolean useWhereClause, NodeList<ColumnNode> items)
            throws Exception
    {
        if (condition == null)
            return;
        List<BaseColumnNode> columnsRefs = this.collectColumns(
                this.buildExpression((Expression) condition, (String) null, (Node) null, join,
                        useWhereClause, tableRefs),
                items, join, useWhereClause, tableRefs);
        for (BaseColumnNode colRef : columnsRefs)
        {
            this.resolveColumn(colRef, tableRefs);
        }
    }

    /**
     * Checks the grouping rules over all registered columns. A star may not appear in WHERE or
     * GROUP BY, nor under an aggregate root that disallows it, and GROUP BY may not hold an
     * aggregate. The top-level expressions of GROUP BY, ORDER BY and plain HAVING columns become
     * keys. ORDER BY keys are checked against GROUP BY keys only when there is an aggregate or a
     * GROUP BY; HAVING keys are always checked.
     */
    private static void validateGrouping(
            TreeMap<String, TableColumns> columns)
            throws Exception
    {
        boolean hasAggregate = false;
        HashSet<LeafNode> gbKeys = new HashSet<LeafNode>();
        HashSet<LeafNode> oeKeys = new HashSet<LeafNode>();
        HashSet<LeafNode> heKeys = new HashSet<LeafNode>();
        for (TableColumns colList : columns.values())
        {
            for (BaseColumnNode colRef : colList.asList())
            {
                if (colRef.isAggregate())
                    hasAggregate = true;
                boolean isStar = StringUtil.sameText(colRef.getName(),
                        "*");
                if (isStar)
                {
                    if ((colRef.isInWhere()) || (colRef.isInGroupBy()))
                    {
                        ColumnResolver2.throwStarNotAllowed(colRef);
                    }
                    if (colRef.isAggregate())
                    {
                        Node aggregate;
                        // Climbs to the topmost node. If that root is an aggregate, it must allow
                        // a star, or the star is rejected.
                        for (aggregate = colRef; aggregate.getParentNode() != null; aggregate = aggregate.getParentNode());
                        if (aggregate.isAggregate()
                                && !((AggregateExpression) aggregate).allowsStar())
                        {
                            ColumnResolver2.throwStarNotAllowed(colRef);
                        }
                    }
                }
                // A GROUP BY or ORDER BY column is filed once, under its own clause, and skips the
                // HAVING test.
                if (colRef.isInGroupBy())
                {
                    if (colRef.isAggregate())
                        throw new Exception("Cannot use an aggregate in GROUP BY clause");
                    addGroupKey(colRef, gbKeys);
                    continue;
                }
                if (colRef.isInOrderBy())
                {
                    addGroupKey(colRef, oeKeys);
                    continue;
                }
                if (!colRef.isAggregate() && !colRef.isConstant() && colRef.isInHaving())
                    addGroupKey(colRef, heKeys);
            }
        }

        if ((hasAggregate) || (gbKeys.size() > 0))
            checkUngrouped(oeKeys, gbKeys, "ORDER BY");
        checkUngrouped(heKeys, gbKeys, "HAVING");
    }

    /**
     * Climbs while the node is a LeafNode that has a parent, keeping the last one, so the key is
     * the node just below the clause root. For example, t.a inside t.a + 1 under the GROUP BY root
     * gives the t.a + 1 node as its key.
     */
    private static void addGroupKey(BaseColumnNode colRef, HashSet<LeafNode> groupKeys)
    {
        Node key = colRef;
        for (Node test = colRef; ((test instanceof LeafNode))
                && (test.getParentNode() != null); test = test.getParentNode())
        {
            key = (LeafNode) test;
        }
        ((HashSet) groupKeys).add(key);
    }

    /**
     * Keys that are aggregates pass. For any other key, the first sub-expression that matches no
     * group key is reported, and the whole key is quoted as well when the two differ.
     */
    private static void checkUngrouped(HashSet<LeafNode> set2, HashSet<LeafNode> set3, String clause)
            throws Exception
    {
        for (LeafNode xpr : set2)
        {
            if (xpr.isAggregate())
                continue;
            Node ungrouped = findUngroupedExpr(xpr, set3);
            if (ungrouped != null)
            {
                throwNotInGroupBy(ungrouped.getText(), xpr == ungrouped ? "" : xpr.getText(), clause);
            }
        }
    }

    /**
     * Returns null when xpr equals a group key by sameAs, or sits directly under a GroupingNode.
     * Otherwise it searches its non-constant, non-aggregate children and returns the first
     * ungrouped one. A node whose child list holds only grouped, constant or aggregate children is
     * grouped. A node with no child list that matched nothing is itself ungrouped. For example,
     * with key a, the expression a + b reports b.
     */
    static Node findUngroupedExpr(Node xpr, HashSet<LeafNode> groupKeys)
            throws Exception
    {
        for (LeafNode leafNode : groupKeys)
        {
            if (xpr.sameAs((Node) leafNode))
            {
                return null;
            }
        }
        if ((xpr.getParentNode() != null)
                && ((xpr.getParentNode() instanceof GroupingNode)))
        {
            return null;
        }
        List<LeafNode> children = xpr.getChildren();
        if (children != null)
        {
            for (Node child : children)
            {
                if ((!child.isConstant()) && (!child.isAggregate()))
                {
                    Node res = ColumnResolver2.findUngroupedExpr(child, groupKeys);
                    if (res != null)
                    {
                        return res;
                    }
                }
            }
            return null;
        }
        return xpr;
    }

    /**
     * Returns the cached per-table view while groupCache is set.
     */
    private TreeMap<String, TableColumns> collectTableGroups()
            throws Exception
    {
        return this.columnMap.getTableGroups();
    }

    /**
     * Runs the resolution steps in a fixed order once the base class has found the tables. Join
     * expansion goes first because it appends the joined tables to tableRefs, and every later step
     * resolves columns against that list. The ORDER BY analysis runs before WHERE, so its
     * removeColumn calls only affect columns registered up to then.
     */
    @Override
    protected ArrayList<PropertyPath> resolveTables(MetadataSource plan, SqlNode query)
            throws Exception
    {
        ArrayList<PropertyPath> tableRefs = super.resolveTables(plan, query);
        this.validateSingleTable(tableRefs);
        this.resolveFromItems(query, tableRefs);
        this.resolveCondition(query.getCondition(), tableRefs, null, false, null);
        this.computeAggregate(query, tableRefs);
        this.resolveSelectList(query, tableRefs);
        this.applyResultFlags(query, plan);
        this.applyJoins(plan, tableRefs);
        return tableRefs;
    }

    /**
     * clear empties the map but leaves groupCache, which is why the cache is nulled separately.
     */
    @Override
    protected void reset(List<QueryBuilder<ConnectionContext2>> builders)
    {
        super.reset(builders);
        this.columnMap.clear();
        this.columnMap.groupCache = null;
    }

    /**
     * A child resolver first pushes its columns into its parent's map. This map's columns are then
     * checked for grouping errors and given to the plan with the aggregate flag. The second
     * getTableGroups call returns the cached result of the first.
     */
    @Override
    protected void bindResults(int clause, MetadataSource plan)
            throws Exception
    {
        ColumnResolver2 parent = (ColumnResolver2) this.getParent();
        this.bindStarColumns(parent == null ? null : parent.columnMap, this.columnMap, clause);
        validateGrouping(this.collectTableGroups());
        plan.setEntries(collectTableGroups(), this.hasAggregate);
    }

    /**
     * The base class picks the default table, and resolveSelect then chains comma-listed tables
     * onto it.
     */
    @Override
    protected PropertyPath resolveDefaultJoin(SqlNode query)
    {
        PropertyPath def = super.resolveDefaultJoin(query);
        return applyDefaultJoin(query, def);
    }

    /**
     * Each item is built with its alias and no parent. Its columns are collected without
     * select-item substitution and resolved.
     */
    protected void resolveExpressionList(NodeList<ColumnNode> list, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        for (ColumnNode item : list)
        {
            LeafNode node = this.buildExpression(item, item.getAlias(),
                    (Node) null, (JoinClause) null, false, tableRefs);

            ArrayList<BaseColumnNode> colRefs = this.collectColumns(node,
                    null, (JoinClause) null, false, tableRefs);
            for (BaseColumnNode colRef : colRefs)
            {
                this.resolveColumn(colRef, tableRefs);
            }

        }
    }

    /**
     * Returns the GROUP BY list. A query that is not a SelectQuery makes the cast throw
     * ClassCastException.
     */
    protected NodeList<Expression> getFromList(SqlNode query)
            throws Exception
    {
        return ((SelectQuery) query).getGroupBy();
    }

    protected NodeList<OrderItem> getOrderByList(SqlNode query)
            throws Exception
    {
        return ((SelectQuery) query).getOrderBy();
    }

    protected NodeList<ColumnNode> getSelectItems(SqlNode query)
            throws Exception
    {
        return query.getSelectItems();
    }

    /**
     * Resolves WHERE with useWhereClause set to true, passing the select items on to
     * collectColumns.
     */
    protected void resolveFromClause(SqlNode query, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        this.resolveCondition(
                ((SelectQuery) query).getWhere(), tableRefs, (JoinClause) null, true, query.getSelectItems());
    }

    /**
     * A limit of -1 means no limit. A missing LIMIT gives -1, and a constant that is not an
     * integer falls back to the -1 default passed to getInt.
     */
    protected void applyWhereFlags(SqlNode query, MetadataSource plan)
            throws Exception
    {
        SelectQuery select = (SelectQuery) query;
        plan.setDistinct(select.isDistinct());
        plan.setLimit(select.getLimit() == null ? -1 : select.getLimit().getConstant().getInt(-1));
    }

    /**
     * Starting from the single table, it follows each join, appending the joined table to
     * tableRefs before resolving that join's condition. For example, "a JOIN b ON p JOIN c ON q"
     * yields [a, b, c], with p resolved against [a, b].
     */
    protected void expandJoinChain(ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        Assertions.check(tableRefs.size() == 1);
        PropertyPath tref = tableRefs.get(0);
        for (JoinClause join = tref.getJoin(); join != null; join = tref.getJoin())
        {
            tref = join.getTable();
            tableRefs.add(tref);
            this.resolveCondition(join.getCondition(), tableRefs, join, false,
                    null);
        }
    }

    /**
     * Index 0 is the base table and is skipped. For each cross-apply table, the subquery's
     * correlated columns have attach called with null, are resolved against the outer tables, and
     * are given to the plan in a dispatcher keyed by that subquery.
     */
    protected void bindRelations(MetadataSource plan, ArrayList<PropertyPath> tableRefs)
            throws Exception
    {
        for (int index = 1; index < tableRefs.size(); index++)
        {
            PropertyPath tref = tableRefs.get(index);
            if (CrossApplyRewriter.isCrossApplyAlias(tref))
            {
                List<Handler> handlerRefs = this.buildSubqueryColumns(
                        tref.getSubquery(), tableRefs);

                for (Handler handlerRef : handlerRefs)
                {
                    BaseColumnNode column = handlerRef.getColumn();
                    handlerRef.attach((Node) null);
                    this.resolveColumn(column, tableRefs);
                }

                HandlerDispatcher disp = new HandlerDispatcher(handlerRefs);
                plan.setDispatcher(tref.getSubquery(), disp);
            }
        }
    }

    /**
     * When the default table has no join and the query lists several tables, it builds a chain of
     * inner joins from the list. The query condition goes only on the join created first, which
     * links the last two tables. For example, FROM a, b, c gives a joined to b with no condition,
     * and b joined to c on the query condition.
     */
    protected PropertyPath resolveSelect(SqlNode query, PropertyPath tref)
    {
        SelectQuery select = (SelectQuery) query;
        AbstractRowProcessor selectCondition = query.getCondition();
        NodeList<PropertyPath> list = select.getTables();
        if ((tref.getJoin() == null) && (list.size() > 1))
        {
            // chain the listed tables into inner joins, from the last one back to the first
            PropertyPath chain = list.get(list.size() - 1);
            for (int index = list.size() - 2; index >= 0; index--)
            {
                JoinClause join = new JoinClause(JoinType.INNER, chain, selectCondition);
                PropertyPath item = list.get(index);
                chain = new PropertyPath(item.getCatalog(), item.getTable(), item.getTableName(), item.getAlias(), join, null,
                        item.getSubquery(), null, item.getJoinLink(), item.getHints());

                selectCondition = null;
            }
            tref = chain;
        }

        return tref;
    }

    /**
     * A literal that stands for a named result column of the given table. It reports itself
     * constant except while translate runs, and it binds nothing against the plan.
     */
    class ResultColumnExpr extends LiteralNode
    {
        /**
         * True only during translate. The finally block resets it, so an exception does not leave
         * it set.
         */
        private boolean inTranslation = false;

        public ResultColumnExpr(int clause, String aliasName, PropertyPath tref)
        {
            super(new ColumnRef(new ConstantValue(DataType.UNKNOWN, aliasName)),
                    null, aliasName, aliasName);

            this.setClause(clause);
            this.setSourceClause(clause);
            this.setTable(tref);
        }

        @Override
        public void bindMetadata(MetadataSource plan)
                throws Exception
        {
        }

        @Override
        public TranslatedNode translate(Listener listener)
                throws Exception
        {
            try
            {
                this.inTranslation = true;
                return super.translate(listener);
            }
            finally
            {
                this.inTranslation = false;
            }
        }

        /**
         * Constant outside translation, so the grouping checks pass over it. During translate it
         * reports itself as not constant.
         */
        @Override
        public boolean isConstant()
        {
            return !this.inTranslation;
        }

        /**
         * A copy uses the source clause as both its clause and its source clause.
         */
        @Override
        protected BaseColumnNode copyExpr()
                throws Exception
        {
            return new ResultColumnExpr(this.getSourceClause(), this.getName(),
                    this.getTable());
        }
    }

    /**
     * Per-table column list built by getTableGroups. Its index is -1 until setIndex is called.
     */
    public class ColumnList extends ArrayList<BaseColumnNode>
            implements TableColumns
    {
        private int index = -1;

        @Override
        public int getIndex()
        {
            return this.index;
        }

        @Override
        public void setIndex(int index)
        {
            this.index = index;
        }

        @Override
        public List<BaseColumnNode> asList()
        {
            return this;
        }

        @Override
        public void addColumn(BaseColumnNode colRef)
        {
            add(colRef);
        }
    }

    /**
     * Groups registered columns by "alias.name", ordered by NameComparator. groupCache holds the
     * per-table view, and ordinalCounter hands out ordinals.
     */
    public class ColumnMap extends TreeMap<String, ColumnMap.ColumnGroup>
    {
        private TreeMap<String, TableColumns> groupCache = null;
        /**
         * Starts at -1, so the generated ordinals run 9999, 19999, 29999, and so on.
         */
        private int ordinalCounter = -1;

        public ColumnMap()
        {
            super(new NameComparator());
        }

        // columns of WHERE, GROUP BY and ORDER BY sort last; others without an ordinal get increasing ones
        private int computeOrdinal(int currentOrdinal, LeafNode xpr)
        {
            if ((xpr != null) && ((xpr.isInWhere()) || (xpr.isInGroupBy()) || (xpr.isInOrderBy())))
            {
                return Integer.MAX_VALUE;
            }
            if (currentOrdinal >= 0)
            {
                return currentOrdinal;
            }

            // Each column with a negative ordinal outside WHERE, GROUP BY and ORDER BY takes the
            // next step of 10000.
            this.ordinalCounter += 10000;
            return this.ordinalCounter;
        }

        private String qualifyName(String columnName, String tableAlias)
        {
            // A null alias yields the key "null.name", by string concatenation.
            return tableAlias + "." + columnName;
        }

        /**
         * Finds or creates the group for the column's alias-qualified reference name, and binds
         * the column into it. The group stores the node returned by bindTo, not colRef itself.
         * groupCache is not reset here.
         */
        public void register(int clause, int ordinal, BaseColumnNode colRef)
                throws Exception
        {
            String colName = qualifyName(colRef.getRefName(),
                    colRef.getTableAlias());
            ColumnResolver2.ColumnMap.ColumnGroup g;
            if (containsKey(colName))
            {
                g = get(colName);
            }
            else
            {
                g = new ColumnResolver2.ColumnMap.ColumnGroup();
                put(colName, g);
            }
            g.bindColumn(clause, computeOrdinal(ordinal, colRef), colRef);
        }

        /**
         * Removes the column through the group recorded on it, which must be set, and drops the
         * map key once that group is empty. The per-table cache is cleared in every case.
         */
        public void removeColumn(BaseColumnNode column)
        {
            ColumnResolver2.ColumnMap.ColumnGroup g = column.getGroup();
            String key = qualifyName(column.getRefName(),
                    column.getTableAlias());
            Assertions.check(g != null, "Associated node is not assigned");
            g.getColumns().remove(column);
            if (g.getColumns().size() == 0)
                remove(key);
            this.groupCache = null;
        }

        /**
         * Regroups every column by its table's qualified name, the form that validateGrouping and
         * plan.setEntries use. The result is cached until removeColumn or reset clears it.
         */
        public TreeMap<String, TableColumns> getTableGroups()
                throws Exception
        {
            if (this.groupCache != null)
                return this.groupCache;

            TreeMap<String, TableColumns> retval = new TreeMap<String, TableColumns>(new NameComparator());
            for (ColumnGroup g : values())
            {
                for (BaseColumnNode colRef : g.getColumns())
                {
                    String tableName = colRef.getTable().getQualifiedName();
                    TableColumns list;
                    if (retval.containsKey(tableName))
                    {
                        list = retval.get(tableName);
                    }
                    else
                    {
                        list = new ColumnResolver2.ColumnList();
                        retval.put(tableName, list);
                    }
                    list.addColumn(colRef);
                }
            }

            this.groupCache = retval;
            return retval;
        }

        /**
         * A flat list of all columns, in key order, group by group.
         */
        public List<BaseColumnNode> getAllColumns()
        {
            List<BaseColumnNode> retval = new ArrayList<BaseColumnNode>();

            for (ColumnGroup group : values())
            {
                for (BaseColumnNode colRef : group.getColumns())
                {
                    retval.add(colRef);
                }
            }
            return retval;
        }

        /**
         * All column nodes registered under one "alias.name" key, in registration order.
         */
        public class ColumnGroup
        {
            private ArrayList<BaseColumnNode> columns = new ArrayList<BaseColumnNode>();

            /**
             * bindTo returns a bound node for the clause and this group. The node gets the
             * ordinal, replaces colRef in its parent node, and is stored, so the expression tree
             * and the map hold the same node.
             */
            public void bindColumn(int clause, int ordinalPos, BaseColumnNode colRef) throws Exception
            {
                Assertions.check(colRef != null);

                Node parent = colRef.getParentNode();
                BaseColumnNode newRef = colRef.bindTo(clause, this);
                newRef.setOrdinal(ordinalPos);

                if (parent != null)
                    parent.replaceChild(colRef, newRef);
                this.columns.add(newRef);
            }

            /**
             * WHERE columns are not counted: one select column plus any number of WHERE columns is
             * not multiple.
             */
            public boolean hasMultipleColumns()
            {
                int count = 0;
                for (BaseColumnNode column : this.columns)
                {
                    if (!column.isInWhere())
                        count++;
                }
                return count > 1;
            }

            public ArrayList<BaseColumnNode> getColumns()
            {
                return this.columns;
            }

        }

    }
}
