/*
 * Static predicates over a parsed SELECT plan: whether its columns contain aggregates, whether it
 * is a constant aggregate query, and whether a chain of joined tables meets the join conditions.
 * The join checks recurse through PropertyPath parent links and JoinClause handlers, and
 * unwrapLeft and unwrapRight find the innermost table on each side before canPushDown compares
 * names or aliases.
 */
package ValvoTo;

class SelectAnalysis {
    protected static final String NO_TABLE_MARKER = "NO_TABLE_QUERY_TABLE";

    /**
     * Stops at the first column for which containsAggregate is true.
     */
    public static boolean anyMatches(NodeList<ColumnNode> columns) {
        boolean detected = false;

        for (ColumnNode col : columns) {
            if (containsAggregate(col)) {
                detected = true;
                break;
            }
        }

        return detected;
    }
    /**
     * Only function calls count. A non-aggregate function is searched recursively through its
     * arguments, while an aggregate counts unless it has exactly one argument that is a ColumnRef.
     * For example, UPPER(MAX(c)) with c a ColumnRef gives false, but a two-argument aggregate
     * gives true.
     */
    public static boolean containsAggregate(Expression expr) {
        boolean ret = false;
        if (expr instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) expr;
            NodeList args = f.getArguments();
            boolean canSupport = FunctionNames.isAggregate(f.getName());
            if (!canSupport) {
                for (Object e : args) {
                    if (containsAggregate((Expression) e)) {
                        return true;
                    }
                }
            } else {
                boolean isCountWithColumn = false;
                if (1 == args.size() && (args.get(0) instanceof ColumnRef)) {
                    isCountWithColumn = true;
                }
                if (!isCountWithColumn) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    /**
     * True only for a SelectStatement2 with more than one selected column.
     */
    protected static boolean hasMultipleFromItems(SelectQuery plan) {
        boolean requireStdSql = false;
        if (plan instanceof SelectStatement2 && ((SelectStatement2) plan).getSelectedColumns().size() > 1) {
            requireStdSql = true;
        }

        return requireStdSql;
    }
    /**
     * Any GROUP BY, or any SUM, COUNT or COUNT_BIG column, rules the query out at once. Other
     * aggregates set hasConstant when their first argument is a ColumnRef and set canSupport
     * otherwise. A parameter marker sets hasConstant only with no parent or the no-table label,
     * and every other column sets canSupport. The result is true only when something set
     * hasConstant and nothing set canSupport; for example MAX(c) alone with c a ColumnRef gives
     * true.
     */
    protected static boolean isConstantAggregateQuery(SelectQuery plan) {
        if(plan.getGroupBy().size() > 0) {
            return false;
        }
        boolean hasConstant = false;
        boolean canSupport = false;
        for(ColumnNode column : plan.getColumns()) {
            if(column instanceof FunctionCall) {
                FunctionCall fc = (FunctionCall)column;
                String funcName = fc.getName();
                if(OsUtils.areEqual("SUM", OsUtils.normalizeName(funcName)) || OsUtils.areEqual("COUNT", OsUtils.normalizeName(funcName))
                        || OsUtils.areEqual("COUNT_BIG", OsUtils.normalizeName(funcName))) {
                    return false;
                }
                else if(FunctionNames.isAggregate(funcName)) {
                    if (fc.getArguments().get(0) instanceof ColumnRef) {
                        hasConstant = true;
                    } else {
                        canSupport = true;
                    }
                }
            }
            else if(column instanceof ParamMarker) {
                if(null == plan.getParent() || OsUtils.areEqual(NO_TABLE_MARKER, plan.getLabel())) {
                    hasConstant = true;
                }
            }
            else {
                canSupport = true;
            }
        }
        return !canSupport && hasConstant;
    }
    /**
     * True when the table has a parent, or when following handler links reaches a table that has
     * one; a table with neither gives false.
     */
    protected static boolean isSingleSource(PropertyPath table) {
        boolean present = false;
        if(table.hasParent()) {
            present = true;
        }
        else if(table.hasHandler()){
            present = isSingleSource(table.getHandler().getTable());
        }
        return present;
    }
    /**
     * The parent chain must pass first. For a joined table, the condition must link the innermost
     * left and right tables by column or be absent, and its join type must equal the right table's
     * own next join type; the right side is then checked recursively.
     */
    protected static boolean canPushDown(PropertyPath table) {
        boolean present = true;
        if(table.hasParent()) {
            present = canPushDown(table.getParent());
        }
        if(present) {
            if(table.hasHandler()) {
                JoinClause join = table.getHandler();
                PropertyPath left = table;
                if(table.hasParent()) {
                    left = unwrapLeft(table.getParent());
                }

                PropertyPath right = unwrapRight(join.getTable());
                boolean joinOnColumns = isJoinOnColumns(join.getCondition(), left, right)
                        || null == join.getCondition();
                boolean matchingJoinTypes = true;
                if(right.hasHandler()) {
                    matchingJoinTypes = join.getJoinType() == right.getHandler().getJoinType();
                }
                present = joinOnColumns && matchingJoinTypes;
                if(present) {
                    present = canPushDown(right);
                }
            }
        }
        return present;
    }
    /**
     * Requires a joinable binary predicate, whose two sides are then read as columns. It matches
     * when table names or aliases line up in either direction, so with source A and target B both
     * A.id = B.id and B.id = A.id match.
     */
    protected static boolean isJoinOnColumns(AbstractRowProcessor condition, PropertyPath source, PropertyPath target) {
        boolean match = false;

        if(condition instanceof BinaryPredicate && ConditionUtil.isJoinable(condition)) {
            ExpressionColumn left = (ExpressionColumn)((BinaryPredicate)condition).getLeft();
            ExpressionColumn right = (ExpressionColumn)((BinaryPredicate)condition).getRight();

            final boolean namesForward = OsUtils.areEqual(source.getResolvedName(), left.getTableName())
                    && OsUtils.areEqual(target.getResolvedName(), right.getTableName());
            final boolean namesReverse = OsUtils.areEqual(source.getResolvedName(), right.getTableName())
                    && OsUtils.areEqual(target.getResolvedName(), left.getTableName());
            final boolean aliasesForward = OsUtils.areEqual(source.getAlias(), left.getTable().getAlias())
                    && OsUtils.areEqual(target.getAlias(), right.getTable().getAlias());
            final boolean aliasesReverse = OsUtils.areEqual(source.getAlias(), right.getTable().getAlias())
                    && OsUtils.areEqual(target.getAlias(), left.getTable().getAlias());
            if(namesForward || namesReverse || aliasesForward || aliasesReverse) {
                match = true;
            }
        }
        return match;
    }
    /**
     * A null join passes; otherwise every condition along the chain of handler joins must be
     * joinable.
     */
    protected static boolean hasSafeJoin(JoinClause join) {
        boolean original = true;
        if(join != null) {
            original = ConditionUtil.isJoinable(join.getCondition());
            if(original) {
                original = hasSafeJoin(join.getTable().getHandler());
            }
        }
        return original;
    }
    /**
     * Follows handler links to the last joined table.
     */
    private static PropertyPath unwrapLeft(PropertyPath left) {
        PropertyPath original = left;
        if(left.hasHandler()) {
            original = unwrapLeft(left.getHandler().getTable());
        }
        return original;
    }
    /**
     * Follows parent links to the outermost parent.
     */
    private static PropertyPath unwrapRight(PropertyPath right) {
        PropertyPath original = right;
        if(right.hasParent()) {
            original = unwrapRight(right.getParent());
        }
        return original;
    }
}
