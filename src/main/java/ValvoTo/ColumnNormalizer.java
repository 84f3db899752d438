/*
 * Rewrites a statement's selected columns so each nested property path becomes its outermost path,
 * with the join conditions of every level attached to it. visit recurses through both sides of
 * join nodes and hands each other qualifying statement to a VisitContext on this visitor. It then
 * normalizes each selected column and writes the list back only when something changed. normalize
 * climbs to the outermost parent and copies it. On the way back down, each level adds its own
 * joins through ConditionUtil.attachCondition.
 */
package ValvoTo;

import java.util.List;

class ColumnNormalizer extends SqlVisitor {
    public ColumnNormalizer(SqlVisitor sqlvisitor, List<Exception> list) {
        super(sqlvisitor, list);
    }

    @Override
    public void visit(SqlNode sqlnode, Context context) throws Exception {
        // Only InsertNode instances go further; any other node returns with no change.
        if (!(sqlnode instanceof InsertNode)) {
            return;
        }
        // Join nodes are not rewritten themselves; the left side is visited, then the right.
        if (sqlnode instanceof JoinNode2) {
            visit(((JoinNode2) sqlnode).getLeft(), context);
            visit(((JoinNode2) sqlnode).getRight(), context);
            return;
        }
        SelectStatement2 statement = (SelectStatement2) sqlnode;
        statement.accept(new VisitContext(this, errors, context));
        NodeList nodelist = statement.getSelectedColumns();
        // Records whether any slot was replaced, so setSelectedColumns is called only on change.
        boolean modified = false;
        for (int i = 0; i < nodelist.size(); i++) {
            // Every selected column must be a PropertyPath; any other node type fails this cast
            // with ClassCastException.
            PropertyPath propertypath = (PropertyPath) nodelist.get(i);
            // A path with a parent is flattened first, so the single-source test below sees the
            // normalized path.
            if (propertypath.hasParent()) {
                propertypath = normalize(propertypath);
                nodelist.set(i, propertypath);
                modified = true;
            }
            // A single-source column must also pass canPushDown to be normalized; otherwise the
            // whole statement is rejected with an error that quotes its text.
            if (SelectAnalysis.isSingleSource(propertypath)) {
                if (SelectAnalysis.canPushDown(propertypath)) {
                    nodelist.set(i, normalize(propertypath));
                    modified = true;
                } else {
                    throw ErrorFactory2.create("Normalization No Support Exception",
                            "Normalization is not supported for the SQL statement '{0}'.",
                            new Object[]{statement.toString()});
                }
            }
        }

        if (modified) {
            statement.setSelectedColumns(nodelist);
        }
    }

    /**
     * The recursion reaches the outermost parent first and copies it with two fields set to null,
     * and each level attaches its own joins as the calls return. For a path c whose parent is b,
     * whose parent is a, the copy of a gets a's joins, then b's, then c's.
     */
    private static PropertyPath normalize(PropertyPath propertypath) throws Exception {
        PropertyPath result = propertypath;
        if (propertypath.hasParent()) {
            result = normalize(propertypath.getParent());
        } else {
            result = new PropertyPath(
                    propertypath.getSchema(),
                    propertypath.getTable(),
                    propertypath.getName(),
                    propertypath.getAlias(),
                    null,
                    null,
                    propertypath.getQuery(),
                    propertypath.getContext(),
                    propertypath.getPolicy(),
                    propertypath.getLimit());
        }
        // When push-down is allowed, the handler and every join that LiteralCheck.collectJoins
        // finds from its path are attached. Otherwise only the handler's own join is attached,
        // with its path as given.
        if (SelectAnalysis.canPushDown(propertypath)) {
            NodeList handlers = new NodeList();
            if (propertypath.hasHandler()) {
                handlers.add(propertypath.getHandler());
                LiteralCheck.collectJoins(handlers, propertypath.getHandler().getPath());
            }

            for (int i2 = 0; i2 < handlers.size(); i2++) {
                JoinClause join = (JoinClause) handlers.get(i2);
                PropertyPath target = join.getPath();
                // walk up to the outermost path
                for (; target.hasParent(); target = target.getParent())
                    ;
                // Each join target is attached as a copy of its outermost path, with the same two
                // fields nulled as in the root copy.
                result = ConditionUtil.attachCondition(result,
                        new PropertyPath(
                                target.getSchema(),
                                target.getTable(),
                                target.getName(),
                                target.getAlias(),
                                null,
                                null,
                                target.getQuery(),
                                target.getContext(),
                                target.getPolicy(),
                                target.getLimit()),
                        join.getJoinType(),
                        join.isReversed(),
                        join.isLateral(),
                        join.getCondition());
            }

        } else {
            JoinClause join = propertypath.getHandler();
            result = ConditionUtil.attachCondition(
                    result,
                    join.getPath(),
                    join.getJoinType(),
                    join.isReversed(),
                    join.isLateral(),
                    join.getCondition()
            );
        }
        return result;
    }
}
