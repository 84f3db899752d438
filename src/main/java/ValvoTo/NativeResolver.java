/*
 * Turns a query's pushable nodes into per-table condition plans and SQL clause strings (WHERE,
 * plus ORDER BY, LIMIT and OFFSET when the whole query could be absorbed), and separately builds
 * join range plans for each input table. analyze runs once and creates the range holder whose
 * column mapper collectPlans later uses; before it runs, no mapper is passed. buildWhereClauses
 * refreshes conditionPlans, which hasExactPlan reads, and matchClause fills columnPlans, which
 * getParams reads. collectPlans may reset limit and offset to -1, and that change persists for
 * later calls.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NativeResolver {

    private RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
    /**
     * Set by analyze so that later calls return at once and the range plans are built only once.
     */
    private boolean done = false;
    /**
     * Per-table plans from the most recent buildWhereClauses call; it is cleared at the start of
     * each call.
     */
    private HashMap<PropertyPath, ConditionPlan> conditionPlans = new HashMap<>();
    /**
     * Column references seen by matchClause, keyed by upper-cased table alias; buildWhereClauses
     * does not clear it, so entries accumulate across calls.
     */
    private HashMap<String, ItemList> columnPlans = new HashMap<>();
    /**
     * A value of -1 means "do not push down"; buildWhereClauses emits LIMIT only for limit >= 0
     * and OFFSET only for offset > 0.
     */
    private int limit, offset;
    private PlanContext options;
    /**
     * Stays null until analyze creates it; while null, collectPlans evaluates conditions without a
     * column mapper.
     */
    private RangeHolder rangeHolder;

    public NativeResolver(int limit, int offset, PlanContext options) throws Exception {
        this.limit = limit;
        this.offset = offset;
        this.options = options;
    }

    private boolean isEqualOperator(CompareOp op) {
        return op.equals(CompareOp.EQUAL);
    }

    private boolean isAndOperator(LogicOperator op) {
        return op.equals(LogicOperator.And);
    }

    /**
     * Walks the nodes once, building ORDER BY text into orderMap and condition plans into planMap.
     * The flag orderable records whether every node was fully absorbed, and only then do limit and
     * offset survive. It starts true only in partial-scan mode with a single table. Subqueries,
     * correlated, aggregate and derived nodes clear it and are skipped.
     */
    private void collectPlans(
            List<Node> nodes, List<PropertyPath> tables,
            HashMap<PropertyPath, ConditionPlan> planMap, HashMap<PropertyPath, String> orderMap,
            SessionContext2 context) throws Exception {
        DatabaseProvider provider = DatabaseProvider.createDefault();
        boolean subplanMode =
                options != null && options.getMode() == ScanMode.Partial;
        boolean singleTable = tables.size() == 1;
        boolean orderable = subplanMode && singleTable;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.isCorrelated() || node.isSubquery()
                    || node.isAggregate() || node.isDerived()) {
                orderable = false;
                continue;
            }
            // With a single table, this inner loop runs exactly once, and the break ends it either
            // way.
            if (singleTable && subplanMode && node.isRangeable()) {
                for (PropertyPath table : tables) {
                    String order = buildOrderBy(node, table, provider);
                    if (order != null) {
                        orderMap.put(table, order);
                        // A node turned into ORDER BY text is taken out of the caller's list, and
                        // i is stepped back so the next node is not skipped.
                        nodes.remove(i);
                        i--;
                    } else {
                        orderable = false;
                    }
                    break;
                }
            } else {
                if (node.isPushable()) {
                    // Without range support the node is left as it is, but limit and offset can no
                    // longer be pushed.
                    if (!options.supportsRange()) {
                        orderable = false;
                        continue;
                    }
                    // Called for its exception: a join whose ON condition is an AND with both
                    // sides evaluating true aborts the whole build.
                    prepareJoin(node);
                    ColumnMapper mapper =
                            rangeHolder == null ? null : rangeHolder.getMapper();
                    ConditionPlan plan;
                    ExpressionCollector params;
                    for (PropertyPath table : tables) {
                        // Each table gets its own collector, so parameters gathered for one table
                        // do not mix with another's.
                        params = new ExpressionCollector();
                        plan = evaluatePlan(node, table, mapper, params, context);
                        if (plan != null) {
                            plan.normalize();
                            if (plan.isConflict()) {
                                orderable = false;
                            }
                            // A plan is kept if it is complete or, failing that, exact; otherwise
                            // it is dropped and pushdown of limit and offset is switched off.
                            if (plan.isComplete()) {
                                planMap.put(table, plan);
                            } else {
                                if (plan.isExact()) {
                                    planMap.put(table, plan);
                                } else {
                                    orderable = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Limit and offset are only pushed down when every node could be handled
        if (!orderable) {
            limit = -1;
            offset = -1;
        }
    }

    private void prepareJoin(Node node) throws Exception {
        if (node instanceof JoinNode) {
            JoinNode join = (JoinNode) node;
            Expression on = join.getCondition();
            isUnsupportedCondition(on);
        }
    }

    /**
     * Evaluates casts and IN predicates through the options and reports whether the result is a
     * true EvalResult. NOT passes straight through to its inner expression. For an AND where both
     * sides are true, an exception naming the SQL is thrown; for example, "a IN (...) AND b IN
     * (...)" with both true throws, while an AND with only one true side falls through to false.
     * OR uses the non-short-circuit |, so both sides are always checked and a throwing AND on the
     * right still throws even if the left is true.
     */
    private boolean isUnsupportedCondition(Expression expr) throws Exception {
        if (expr instanceof CastExpression
                || (expr instanceof BinaryPredicate
                && ((BinaryPredicate) expr).getOperator() == CompareOp.IN)) {
            Object value = options.evaluate(expr);
            return value instanceof EvalResult && ((EvalResult) value).isTrue();
        }
        if (expr instanceof NotExpression) {
            return isUnsupportedCondition(((NotExpression) expr).getInner());
        }
        if (expr instanceof BinaryExpression) {
            if (((BinaryExpression) expr).getOperator()
                    == LogicOperator.And
                    && isUnsupportedCondition(((BinaryExpression) expr).getLeft())
                    && isUnsupportedCondition(((BinaryExpression) expr).getRight())) {
                DatabaseProvider provider = DatabaseProvider.createDefault();
                throw new Exception("WHERE clause or its part is not supported: "
                        + provider.toSql(expr));
            } else if (((BinaryExpression) expr).getOperator()
                    == LogicOperator.Or) {
                return isUnsupportedCondition(((BinaryExpression) expr).getLeft())
                        | isUnsupportedCondition(((BinaryExpression) expr).getRight());
            }
        }
        return false;
    }

    /**
     * Returns null unless the feature is enabled, the node is an ORDER BY node whose parts match
     * no ORDER BY clause, and it has at least one item. For items a ascending and b descending it
     * yields " ORDER BY a, b DESC"; the leading space lets it follow the WHERE text directly.
     */
    private String buildOrderBy(
            Node node, PropertyPath table, DatabaseProvider provider) throws Exception {
        if (!options.isEnabled()) {
            return null;
        }
        if (!(node instanceof OrderByNode)) {
            return null;
        }
        if (!matchClause(node, table, getClauses(ClauseType.OrderBy), null, null, null)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        NodeList<OrderItem> orders = ((OrderByNode) node).getOrderBy();
        if (orders == null || orders.size() == 0) {
            return null;
        }
        sb.append(" ORDER BY ");
        boolean started = false;
        for (OrderItem item : orders) {
            if (started) {
                sb.append(", ");
            }
            sb.append(provider.toSql(item.getExpression()));
            if (item.getDirection().equals(SortDirection.Desc)) {
                sb.append(" DESC");
            }
            started = true;
        }
        return sb.toString();
    }

    /**
     * Recursively builds a condition plan for one table. Leaf predicates are resolved with an
     * exactness flag from matchClause. A compound node needs plans for both sides, otherwise the
     * whole result is null, and it joins them with and/or. A wrapper negates the plan of its first
     * child. The same params collector is shared by the whole tree.
     */
    private ConditionPlan evaluatePlan(
            Node node, PropertyPath table, ColumnMapper mapper,
            ExpressionCollector params, SessionContext2 context) throws Exception {
        if (node instanceof SimplePredicate) {
            // A column map is created only when a mapper exists, which lets matchClause record
            // mapped columns.
            ColumnMap colMap = mapper == null ? null : new ColumnMap();
            boolean exact = matchClause(node, table, getClauses(ClauseType.Where),
                    mapper, colMap, params);
            return ((SimplePredicate) node).resolve(
                    options, exact, table, colMap, params, context);
        }
        if (node instanceof CompoundExpression) {
            CompoundExpression cond = (CompoundExpression) node;
            ConditionPlan left = evaluatePlan(
                    cond.getLeft(), table, mapper, params, context);
            if (left == null) {
                return null;
            }
            ConditionPlan right = evaluatePlan(
                    cond.getRight(), table, mapper, params, context);
            if (right == null) {
                return null;
            }
            return cond.getOperator() == LogicOperator.And
                    ? left.and(right, context) : left.or(right);
        }
        if (node instanceof WrapperExpression) {
            ConditionPlan child = evaluatePlan(
                    (Node) ((WrapperExpression) node).getChildren().get(0),
                    table, mapper, params, context);
            if (child == null) {
                return null;
            }
            return child.negate(context);
        }
        return null;
    }

    private List<Object> getClauses(ClauseType clauseType) {
        return options.getClauses(clauseType);
    }

    /**
     * Reports whether the node is fully answerable from the given table's own columns, and records
     * side information on the way. A node matching any clause in the list fails at once: a
     * parameter node is added to params, and otherwise colMap is emptied.
     */
    private boolean matchClause(
            Node node, PropertyPath table, List<Object> clauses,
            ColumnMapper mapper, ColumnMap colMap, ExpressionCollector params) {
        if (node.matchesAny(clauses)) {
            if (node instanceof ParamExpression && params != null) {
                params.add(node);
            } else {
                if (colMap != null) {
                    colMap.clear();
                }
            }
            return false;
        } else {
            List<LeafNode> children = node.getChildren();
            if (children != null) {
                boolean result = true;
                // With no colMap and no params there is nothing to record, so the first failing
                // child ends the walk. Otherwise every child is still visited, so all columns are
                // recorded or mapped.
                for (LeafNode child : children) {
                    if (!matchClause(child, table, clauses, mapper,
                            colMap, params)) {
                        if (colMap == null && params == null) {
                            return false;
                        }
                        result = false;
                    }
                }
                return result;
            } else {
                if (node instanceof ColumnNode
                        && ((ColumnNode) node).isColumnRef()) {
                    // Every column reference leaf is logged under the table's upper-cased alias,
                    // whether or not it matches, so getParams can find it case-insensitively.
                    ColumnRef ref = (ColumnRef) ((ColumnNode) node).getRef();
                    ParamInfo paramInfo = new ParamInfo(
                            ref.getName(), ref.getType(), ref.getString());
                    String alias = table.getAlias().toUpperCase();
                    ItemList list;
                    if (columnPlans.containsKey(alias)) {
                        list = columnPlans.get(alias);
                    } else {
                        list = new ItemList();
                        columnPlans.put(alias, list);
                    }
                    list.add(paramInfo);
                }
                if (node.isConstant()) {
                    return true;
                }
            }
            // Reached only by leaves that are not constants; any other non-column leaf makes the
            // whole condition unusable, so the collected mappings are discarded.
            if (!(node instanceof ColumnNode)) {
                if (colMap != null) {
                    colMap.clear();
                }
                return false;
            }
            ColumnNode col = (ColumnNode) node;
            PropertyPath ref = col.getTableRef();
            if (ScanUtil.sameName(ref.getAlias(), table.getAlias())) {
                return true;
            }
            if (mapper == null) {
                return false;
            }
            // A foreign column still returns false, but a mapped equivalent is recorded; colMap is
            // non-null here when called from evaluatePlan, which creates it exactly when a mapper
            // exists.
            ColumnNode mapped = mapper.map(col, table);
            if (mapped != null) {
                colMap.put(col, mapped);
            }
            return false;
        }
    }

    /**
     * Builds a join range plan for the target table, where options is the QueryOptions argument
     * and not the PlanContext field. Under anything but AND, the level is lowered to whichever of
     * ValuePropagation and the incoming level compares lower. Null subplans are passed on to the
     * RangeAnalyzer combiners unchanged.
     */
    private RangePlan buildRangePlan(Node node, PropertyPath target,
            List<PropertyPath> allowed, boolean left, boolean inner,
            PropagationLevel level, QueryOptions options) throws Exception {
        if (node instanceof SimplePredicate) {
            return buildPredicatePlan((SimplePredicate) node,
                    target, allowed, left, inner, level);
        }
        if (node instanceof CompoundExpression) {
            CompoundExpression cond = (CompoundExpression) node;
            PropagationLevel mode = level;
            if (!isAndOperator(((CompoundExpression) node).getOperator())) {
                mode = PropagationLevel.ValuePropagation;
                if (mode.compareTo(level) > 0) {
                    mode = level;
                }
            }
            RangePlan leftPlan = buildRangePlan(cond.getLeft(),
                    target, allowed, left, inner, mode, options);
            RangePlan rightPlan = buildRangePlan(cond.getRight(),
                    target, allowed, left, inner, mode, options);
            return cond.getOperator() == LogicOperator.And
                    ? RangeAnalyzer.combineAnd(
                            leftPlan, rightPlan, mode, options) : RangeAnalyzer.combineOr(
                    leftPlan, rightPlan, mode, options);
        }
        return null;
    }

    /**
     * Makes a range plan from one predicate when one side is a column of the target table and the
     * other sides are columns of allowed tables. For t1.a = t2.b with target t2 and allowed [t1],
     * this gives a plan keyed on t2.b with a condition on t1.a. With target t1 and allowed empty,
     * t2.b fails referencesTables and the result is null.
     */
    private RangePlan buildPredicatePlan(SimplePredicate pred,
            PropertyPath target, List<PropertyPath> allowed,
            boolean left, boolean inner, PropagationLevel level) {
        ConditionList list = null;
        ColumnNode targetCol = null;
        PropagationLevel mode;
        if (pred.isInactive()) {
            mode = PropagationLevel.Inactive;
        } else {
            // Equality keeps the incoming level; other operators are capped at ValuePropagation,
            // and an inactive predicate is always Inactive.
            if (isEqualOperator(pred.getOperator())) {
                mode = level;
            } else {
                mode = PropagationLevel.ValuePropagation;
                if (mode.compareTo(level) > 0) {
                    mode = level;
                }
            }
        }
        for (LeafNode child : pred.getChildren()) {
            if (!(child instanceof ColumnNode)) {
                return null;
            }
            if (child.isUnresolved()) {
                return null;
            }
            if (ScanUtil.sameName(
                    ((TableAccess) child).getTableRef().getAlias(),
                    target.getAlias())) {
                targetCol = (ColumnNode) child;
            } else {
                if (!referencesTables(child, allowed)) {
                    return null;
                }
                // On a non-inner join, propagation at ValuePropagation needs a constant side and a
                // null-safe predicate; otherwise mode becomes Inactive, also for conditions added
                // later in this loop.
                if (mode == PropagationLevel.ValuePropagation && left && !inner) {
                    if (!child.isConstant() || !pred.isNullSafe()) {
                        mode = PropagationLevel.Inactive;
                    }
                }
                if (list == null) {
                    list = new ConditionList();
                }
                list.add(new RangeCondition(new ColumnKey((ColumnNode) child),
                        pred.getOperator(), mode));
            }
        }
        if (targetCol != null && list != null) {
            ColumnKey target2 = new ColumnKey(targetCol);
            RangeSpec spec = new RangeSpec(target2, list);
            return new RangePlan(target2, spec);
        } else {
            return null;
        }
    }

    /**
     * A leaf passes if it is constant or if it accesses a table whose alias is in allowed; an
     * inner node passes only if every child does. With an empty allowed list, only constants pass.
     */
    private boolean referencesTables(Node node, List<PropertyPath> allowed) {
        List<LeafNode> children = node.getChildren();
        if (children == null || children.size() == 0) {
            if (node.isConstant()) {
                return true;
            }
            if (!(node instanceof TableAccess)) {
                return false;
            }
            for (PropertyPath table : allowed) {
                PropertyPath ref = ((TableAccess) node).getTableRef();
                if (ScanUtil.sameName(ref.getAlias(), table.getAlias())) {
                    return true;
                }
            }
            return false;
        } else {
            for (LeafNode child : children) {
                if (!referencesTables(child, allowed)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * options here is the QueryOptions argument, which shadows the PlanContext field. Only
     * pushable, non-derived join roots that are neither subqueries nor rangeable produce range
     * plans.
     */
    public void analyze(List<Node> roots, List<PropertyPath> inputs,
            QueryOptions options) throws Exception {
        if (done) {
            return;
        }
        for (Node root : roots) {
            if (root.isSubquery() || root.isRangeable()) {
                continue;
            }
            if (!root.isPushable() || root.isDerived()) {
                continue;
            }
            if (root instanceof JoinNode) {
                JoinClause join = ((JoinNode) root).getJoin();
                boolean left = join != null;
                boolean inner = left && join.getType().equals(JoinType.INNER);
                List<PropertyPath> added = new ArrayList<>();
                // Each input sees only the inputs before it as allowed sources. For inputs [A, B,
                // C], A gets [], B gets [A] and C gets [A, B]. The plan is stored even when it is
                // null.
                for (int i = 0; i < inputs.size(); i++) {
                    PropertyPath current = inputs.get(i);
                    RangePlan plan = buildRangePlan(root, current, added, left,
                            inner, PropagationLevel.Optimized, options);
                    rangeAnalyzer.store(current, plan, options);
                    added.add(current);
                }
            }
        }
        initRangeHolder(inputs, options);
        done = true;
    }

    private void initRangeHolder(List<PropertyPath> inputs, QueryOptions options)
            throws Exception {
        if (rangeHolder == null) {
            rangeHolder = new RangeHolder(inputs, rangeAnalyzer, options);
        }
    }

    public RangePlan planRange(PropertyPath target, int pass,
            QueryOptions options) throws Exception {
        return rangeAnalyzer.plan(
                target, pass, PropagationLevel.Optimized, options);
    }

    /**
     * Cross product of the two lists in a-major order; for example, 2 and 3 clauses give 6, and an
     * empty side gives an empty result.
     */
    private List<WhereClause> combinePlans(List<WhereClause> a,
            List<WhereClause> b, SessionContext2 context) throws Exception {
        List<WhereClause> result = new ArrayList<>();
        for (WhereClause i : a) {
            for (WhereClause j : b) {
                result.add(i.and(j, context));
            }
        }
        return result;
    }

    /**
     * Returns at least one string. Index 0 is pre-filled with the filters alone, or an empty
     * string, for the case where no table produced a plan. Several plans multiply out through
     * combinePlans, and each result gets "WHERE" and the filters ANDed on.
     */
    public String[] buildWhereClauses(List<Node> nodes,
            List<PropertyPath> outputs, SessionContext2 context, String filters)
            throws Exception {
        HashMap<PropertyPath, String> orderMap = new HashMap<>();
        conditionPlans.clear();
        // The copy is needed because collectPlans removes ORDER BY nodes from the caller's list.
        List<Node> originalNodes = new ArrayList<>(nodes);
        collectPlans(nodes, outputs, conditionPlans, orderMap, context);
        List<WhereClause> combined = new ArrayList<>();
        for (PropertyPath target : outputs) {
            ConditionPlan plan = conditionPlans.containsKey(target)
                    ? conditionPlans.get(target) : null;
            if (plan != null) {
                List<WhereClause> list = plan.getClauses();
                combined = combined.size() > 0
                        ? combinePlans(combined, list, context) : list;
            }
        }
        String[] clauses = new String[combined.size() > 0 ? combined.size() : 1];
        clauses[0] = filters != null ? "WHERE " + filters : "";
        for (int i = 0; i < combined.size(); i++) {
            clauses[i] = "WHERE " + combined.get(i).getSql();
            if (filters != null) {
                clauses[i] += " AND " + filters;
            }
        }
        if (clauses.length > 1) {
            // The ORDER BY is not added here, so its node goes back to the caller's list.
            nodes.clear();
            nodes.addAll(originalNodes);
            return clauses;
        }
        StringBuilder sb = new StringBuilder(clauses[0]);
        // Only the first output table's ORDER BY is used, so outputs must be non-empty.
        PropertyPath first = outputs.get(0);
        String order = orderMap.containsKey(first)
                ? orderMap.get(first) : "";
        if (order.length() > 0) {
            sb.append(order);
        }
        boolean limitSupported = options.isLimitAllowed(offset);
        boolean offsetSupported = options.isOffsetSupported();
        if (limit >= 0 && limitSupported) {
            int limit2 = limit;
            // When OFFSET cannot be sent, the skipped rows must still be fetched; limit 10 with
            // offset 5 gives " LIMIT 15", while with offset support it gives " LIMIT 10 OFFSET 5".
            if (offset >= 0 && !offsetSupported) {
                limit2 += offset;
            }
            sb.append(" LIMIT ").append(limit2);
        }
        if (offset > 0 && offsetSupported) {
            sb.append(" OFFSET ").append(offset);
        }
        clauses[0] = sb.toString();
        return clauses;
    }

    /**
     * Returns null for an alias with no recorded column references; the lookup upper-cases the
     * alias just as matchClause does.
     */
    public ItemList getParams(PropertyPath key) {
        String search = key.getAlias().toUpperCase();
        return columnPlans.containsKey(search)
                ? columnPlans.get(search) : null;
    }

    /**
     * Reflects only the plans from the most recent buildWhereClauses call.
     */
    public boolean hasExactPlan(PropertyPath key) {
        ConditionPlan plan = conditionPlans.containsKey(key)
                ? conditionPlans.get(key) : null;
        return plan != null && plan.isExact();
    }
}
