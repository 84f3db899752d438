package ValvoTo;

import java.util.HashSet;
import java.util.Set;

/**
 * Walks a statement and lets subclasses replace its parts: select items and function calls
 * (rewriteFunction), conditions (rewriteCondition), other values (rewriteValue) and table sources
 * (rewriteTableRef). Statement nodes are changed in place; expressions and table sources are
 * rebuilt along a changed path and come back as the same instance when nothing changed.
 */
abstract class QueryRewriter {

    /** The query being rewritten. */
    protected Scope currentNode;

    /** The clause of the current query being rewritten (COLUMNS, TABLE, CRITERIA, ...). */
    protected ClauseType clauseContext;

    private int changes;

    /** Rewrites the statement of a command; true when something changed. */
    public boolean rewriteRoot(BatchQuery query) throws Exception {
        return query != null && rewriteRoot(query.getNode());
    }

    public boolean rewriteRoot(NameParser parsed) throws Exception {
        return parsed != null && rewriteRoot(parsed.getSqlNode());
    }

    public boolean rewriteRoot(SqlNode node) throws Exception {
        int before = changes;
        rewriteStatement(node);
        return changes != before;
    }

    /** Rewrites a statement and the queries nested in it, in place. */
    protected void rewriteStatement(SqlNode node) throws Exception {
        if (node instanceof UnionStatement) {
            UnionStatement union = (UnionStatement) node;
            for (InsertNode q : union.getQueries()) rewriteStatement(q);
            rewriteOrderBy(union.getOrderBy());
            return;
        }
        if (!(node instanceof InsertNode)) {
            rewriteDataStatement(node);
            return;
        }
        InsertNode q = (InsertNode) node;
        Scope saved = currentNode;
        ClauseType savedClause = clauseContext;
        currentNode = new Scope(q);
        try {
            clauseContext = ClauseType.COLUMNS;
            NodeList<ColumnNode> cols = q.getColumns(), newCols = rewriteList(cols);
            if (newCols != cols) q.setColumns(changed(newCols));
            clauseContext = ClauseType.TABLE;
            PropertyPath from = q.getParent();
            PropertyPath newFrom = rewriteTableRef(from);
            if (newFrom != from) q.setParent(changed(newFrom));
            if (q instanceof SelectStatement2) {
                SelectStatement2 s = (SelectStatement2) q;
                clauseContext = ClauseType.CRITERIA;
                AbstractRowProcessor w = s.getWhereCondition();
                AbstractRowProcessor nw = w == null ? null : rewriteCondition(w);
                if (nw != w) s.setWhereCondition(changed(nw));
                clauseContext = ClauseType.HAVING;
                AbstractRowProcessor h = s.getHaving();
                AbstractRowProcessor nh = h == null ? null : rewriteCondition(h);
                if (nh != h) s.setHaving(changed(nh));
                clauseContext = ClauseType.GROUPBY;
                NodeList<Expression> groups = s.getGroupBy();
                for (int i = 0; groups != null && i < groups.size(); i++) {
                    Expression g = rewriteValue(groups.get(i));
                    if (g != groups.get(i)) groups.set(i, changed(g));
                }
            } else {
                clauseContext = ClauseType.CRITERIA;
                AbstractRowProcessor f = q.getFilter();
                AbstractRowProcessor nf = f == null ? null : rewriteCondition(f);
                if (nf != f) q.setFilter(changed(nf));
            }
            clauseContext = ClauseType.ORDERBY;
            rewriteOrderBy(q.getOrderBy());
        } finally {
            currentNode = saved;
            clauseContext = savedClause;
        }
    }

    /** INSERT, UPDATE and DELETE: the values they write, their filter and the query an INSERT reads. */
    private void rewriteDataStatement(SqlNode node) throws Exception {
        if (node == null) return;
        ClauseType savedClause = clauseContext;
        clauseContext = ClauseType.COLUMNS;
        NodeList<ColumnNode> cols = node.getColumns(), newCols = rewriteList(cols);
        if (newCols != cols) node.setColumns(changed(newCols));
        clauseContext = ClauseType.CRITERIA;
        AbstractRowProcessor f = node.getFilter();
        AbstractRowProcessor nf = f == null ? null : rewriteCondition(f);
        if (nf != f) node.setFilter(changed(nf));
        clauseContext = ClauseType.COLUMNS;
        if (node instanceof InsertStatement) {
            InsertStatement ins = (InsertStatement) node;
            for (NodeList<Expression> row : ins.getValues()) {
                for (int i = 0; i < row.size(); i++) {
                    Expression r = rewriteValue(row.get(i));
                    if (r != row.get(i)) row.set(i, changed(r));
                }
            }
            if (ins.getSelect() != null) rewriteStatement(ins.getSelect());
        }
        clauseContext = savedClause;
    }

    private void rewriteOrderBy(NodeList<OrderItem> items) throws Exception {
        for (int i = 0; items != null && i < items.size(); i++) {
            Expression e = items.get(i).getExpression();
            Expression r = rewriteValue(e);
            if (r != e) items.get(i).setExpression(changed(r));
        }
    }

    /**
     * Rewrites the items of a list (a select list) through rewriteObject, in place. A subclass may
     * return another list, which then replaces the statement's list.
     */
    @SuppressWarnings("unchecked")
    protected <T> NodeList<T> rewriteList(NodeList<T> list) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            Object r = rewriteObject(list.get(i));
            if (r != list.get(i)) list.set(i, (T) changed(r));
        }
        return list;
    }

    /** Rewrites one node of any kind; the node itself when nothing changed. */
    protected Object rewriteObject(Object o) throws Exception {
        if (o instanceof ColumnExpression) return rewriteFunction((ColumnExpression) o);
        if (o instanceof Expression) return rewriteValue((Expression) o);
        if (o instanceof PropertyPath) return rewriteTableRef((PropertyPath) o);
        return o;
    }

    private <T> T changed(T value) {
        changes++;
        return value;
    }

    protected AbstractRowProcessor rewriteCondition(AbstractRowProcessor condition) throws Exception {
        return (AbstractRowProcessor) rewriteValue(condition);
    }

    /** Rewrites any expression: columns and calls through rewriteFunction, the rest by their operands. */
    protected Expression rewriteValue(Expression e) throws Exception {
        if (e == null) return null;
        if (e instanceof ColumnNode && !(e instanceof WrappedExpression)) return (Expression) rewriteFunction((ColumnExpression) e);
        if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            AbstractRowProcessor l = rewriteCondition(b.getLeft()), r = rewriteCondition(b.getRight());
            return l == b.getLeft() && r == b.getRight() ? e : new BinaryExpression(l, b.getOperator(), r);
        }
        if (e instanceof BinaryPredicate) {
            BinaryPredicate p = (BinaryPredicate) e;
            Expression l = rewriteValue(p.getLeft()), r = rewriteValue(p.getRight());
            return l == p.getLeft() && r == p.getRight() ? e : new BinaryPredicate(l, p.getOperator(), p.getQuantifier(), r, p.getEscape());
        }
        if (e instanceof NotExpression) {
            AbstractRowProcessor o = ((NotExpression) e).getOperand(), r = rewriteCondition(o);
            return r == o ? e : new NotExpression(r);
        }
        if (e instanceof CastExpression) {
            CastExpression c = (CastExpression) e;
            if (c.getQuery() != null) rewriteStatement(c.getQuery());
            Expression o = rewriteValue(c.getOperand());
            return o == c.getOperand() ? e : new CastExpression(o, c.getSubquery(), c.getComparison(), c.getQuantifier());
        }
        if (e instanceof PairExpression) {
            PairExpression p = (PairExpression) e;
            Expression l = rewriteValue(p.getLeft()), r = rewriteValue(p.getRight());
            return l == p.getLeft() && r == p.getRight() ? e : new PairExpression(p.getOperator(), l, r);
        }
        if (e instanceof WrappedExpression) {
            WrappedExpression w = (WrappedExpression) e;
            Expression b = rewriteValue(w.getBody());
            return b == w.getBody() ? e : b instanceof PairExpression ? new WrappedExpression(w.getKind(), (PairExpression) b) : b;
        }
        if (e instanceof SubqueryNode) {
            rewriteStatement(((SubqueryNode) e).getQuery());
        }
        return e;
    }

    protected ColumnExpression rewriteFunction(ColumnExpression expr) throws Exception {
        return expr instanceof ColumnNode ? rewriteFunction((ColumnNode) expr) : expr;
    }

    /** Rewrites the operands of a select item or call; the item itself is kept when they do not change. */
    protected ColumnNode rewriteFunction(ColumnNode node) throws Exception {
        if (node instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) node;
            NodeList<Expression> args = new NodeList<Expression>();
            boolean changed = false;
            for (Expression a : f.getArguments()) {
                Expression r = rewriteValue(a);
                changed |= r != a;
                args.add(r);
            }
            return changed ? withArguments(f, args) : node;
        }
        if (node instanceof SubqueryExpression) {
            rewriteStatement(((SubqueryExpression) node).getQuery());
            return node;
        }
        if (node instanceof ExpressionColumn && node.getExpression() instanceof Expression) {
            Expression v = (Expression) node.getExpression();
            Expression r = rewriteValue(v);
            if (r == v) return node;
            ExpressionColumn c = (ExpressionColumn) node.clone();
            c.setValue(r);
            return c;
        }
        return node;
    }

    /** A copy of a call with other arguments, keeping its alias, owner, qualifier and OVER clause. */
    protected static FunctionCall withArguments(FunctionCall f, NodeList<? extends SqlExpr> args) {
        FunctionCall copy = new FunctionCall(f.getName(), f.getAlias(), args, f.isAliased(), f.isDistinct());
        copy.setOwner(f.getOwner());
        copy.setQualifier(f.getQualifier());
        copy.setOverClause(f.getOverClause());
        return copy;
    }

    protected PropertyPath rewriteTableRef(PropertyPath table) throws Exception {
        if (table instanceof TableRef) return rewriteTableRef((TableRef) table);
        return rewriteSource(table);
    }

    protected TableRef rewriteTableRef(TableRef table) throws Exception {
        return TableRef.of(rewriteSource(table));
    }

    /** Rewrites a source's nested query in place, and rebuilds it when its nested join or its join changed. */
    private PropertyPath rewriteSource(PropertyPath p) throws Exception {
        if (p == null) return null;
        if (p.hasQuery()) rewriteStatement(p.getQuery());
        PropertyPath parent = p.getParent();
        PropertyPath newParent = parent == null ? null : rewriteTableRef(parent);
        JoinClause j = p.getHandler();
        JoinClause newJoin = j;
        if (j != null) {
            PropertyPath t = rewriteTableRef(j.getTable());
            AbstractRowProcessor c = j.getCondition() == null ? null : rewriteCondition(j.getCondition());
            if (t != j.getTable() || c != j.getCondition()) {
                newJoin = new JoinClause(j.getType(), t, c, j.getUsing(), j.getOptions(), j.isLateral(), j.isReversed());
            }
        }
        if (newParent == parent && newJoin == j) return p;
        return new TableRef(p.getSchema(), p.getTable(), p.getName(), p.getAlias(), newJoin, newParent, p.getQuery(),
                p.getContext(), p.getPolicy(), p.getLimit());
    }

    /**
     * Normalizes a parsed statement as a provider's capabilities say: nothing unless
     * AllowNormalizeSQL is set; with the FunctionSubstitute option of NormalizationOptions, calls
     * of functions the provider does not list are replaced by equivalents it does list.
     */
    public static boolean normalize(SqlNode statement, PropertyBag capabilities) throws Exception {
        if (statement == null || capabilities == null || !capabilities.getBoolean(ConfigKey.AllowNormalizeSQL, false)) {
            return false;
        }
        String[] options = capabilities.getStringArray(ConfigKey.NormalizationOptions, new String[0]);
        return normalize(statement, options, capabilities.getString(ConfigKey.StringFunctions, ""),
                capabilities.getString(ConfigKey.NumericFunctions, ""), capabilities.getString(ConfigKey.TimeDateFunctions, ""));
    }

    /** Runs the NormalizationOptions given on a statement; functionLists are the provider's comma lists of functions. */
    static boolean normalize(SqlNode statement, String[] options, String... functionLists) throws Exception {
        boolean substitute = false;
        for (String o : options) substitute |= "FunctionSubstitute".equalsIgnoreCase(o);
        if (!substitute) return false;
        Set<String> supported = new HashSet<String>();
        for (String list : functionLists) {
            for (String f : list.split(",")) {
                if (!f.trim().isEmpty()) supported.add(f.trim().toUpperCase());
            }
        }
        return new FunctionSubstitution(supported).rewriteRoot(statement);
    }

    /**
     * Replaces the calls that a function rewriter takes when the provider lacks the function and
     * has the one it is rewritten to; the commands of CommandRegistry (LEN, NVL, STDEV, ...) are
     * the provider's own and always apply. With no function list every rewriter applies.
     */
    static final class FunctionSubstitution extends QueryRewriter {

        private static final ExpressionConverter CONVERTER = new ExpressionConverter();
        private final Set<String> supported;
        private final Rewriter[] rewriters = {new MicrosecondExtractRewriter(), new CurrentTimeRewriter()};
        private final ExpressionRewriter[] functionRewriters = {new CurTimeRewriter(), new TimestampAddConverter()};

        FunctionSubstitution(Set<String> supported) {
            this.supported = supported;
        }

        /** The call with its first argument, when it is a bare name such as the unit of TIMESTAMPADD, as a KeywordNode. */
        private static FunctionCall withKeywordUnit(FunctionCall f) {
            NodeList<Expression> args = f.getArguments();
            String unit = args.isEmpty() || args.get(0) instanceof KeywordNode ? null : KeywordNode.keywordOf(args.get(0));
            if (unit == null) return f;
            NodeList<Expression> copy = new NodeList<Expression>(args);
            copy.set(0, new KeywordNode(unit));
            return withArguments(f, copy);
        }

        private boolean missing(String name) {
            return !supported.isEmpty() && !supported.contains(name.toUpperCase());
        }

        /** True when the provider has every function the expression calls. */
        private boolean available(SqlExpr e) {
            if (!(e instanceof FunctionCall)) return true;
            FunctionCall f = (FunctionCall) e;
            if (!f.getName().isEmpty() && missing(f.getName())) return false;
            for (Expression a : f.getArguments()) {
                if (!available(a)) return false;
            }
            return true;
        }

        @Override
        protected ColumnNode rewriteFunction(ColumnNode node) throws Exception {
            ColumnNode n = super.rewriteFunction(node);
            if (!(n instanceof FunctionCall)) return n;
            for (Rewriter r : CommandRegistry.registeredCommands) {
                if (r.matches(n)) return (ColumnNode) CONVERTER.convert((Expression) r.rewrite(n));
            }
            if (!supported.isEmpty() && !missing(n.getName())) return n;
            for (Rewriter r : rewriters) {
                if (r.canRewrite(n)) {
                    SqlExpr out = CONVERTER.convert((Expression) r.rewrite(n));
                    if (out instanceof ColumnNode && available(out)) return (ColumnNode) out;
                }
            }
            FunctionCall call = withKeywordUnit((FunctionCall) n);
            for (ExpressionRewriter r : functionRewriters) {
                // TIMESTAMPADD is rewritten only in its form unit, count, value
                boolean shape = !(r instanceof TimestampAddConverter)
                        || (call.getArguments().size() == 3 && call.getArguments().get(0) instanceof KeywordNode);
                if (shape && r.isTimestampAdd(call)) {
                    Expression out = CONVERTER.convert(r.translate(call));
                    if (out instanceof ColumnNode && available(out)) return (ColumnNode) out;
                }
            }
            return n;
        }
    }

    /** The query a rewriter is in: its sources are looked up by alias or name. */
    static final class Scope {

        private final InsertNode node;

        Scope(InsertNode node) {
            this.node = node;
        }

        public InsertNode getNode() {
            return node;
        }

        public String getLabel() {
            return node.getLabel();
        }

        /** The source with the alias or name, the main table for null. */
        public TableRef findTableRef(String aliasOrName) {
            return TableRef.of(node.findByName(aliasOrName));
        }
    }
}
