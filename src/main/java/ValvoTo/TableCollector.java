package ValvoTo;

/**
 * Walks a FROM source with its join chain and adds to a list what the matcher makes of each
 * source it accepts.
 */
public class TableCollector implements QueryVisitor {

    private final NodeList<PropertyPath> sources;
    private final TableMatcher matcher;

    public TableCollector(NodeList<PropertyPath> sources, TableMatcher matcher) {
        this.sources = sources;
        this.matcher = matcher;
    }

    public NodeList<PropertyPath> getSources() { return sources; }

    /** The kind of a source as the matchers see it. */
    public static SourceKind kindOf(PropertyPath p) {
        if (p.hasQuery()) return SourceKind.NestedQuery;
        if (p.hasParent()) return SourceKind.NestedJoin;
        if (p.hasContext()) return SourceKind.TVF;
        if (p.getLimit() != null) return SourceKind.Pivot;
        return SourceKind.SimpleTable;
    }

    /** The FROM sources of a statement: the listed tables of a select, else its main table. */
    public static NodeList<PropertyPath> sourcesOf(SqlNode node) {
        NodeList<PropertyPath> list = new NodeList<PropertyPath>();
        if (node instanceof SelectStatement2) {
            for (PropertyPath p : ((SelectStatement2) node).getSelectedColumns()) if (p != null) list.add(p);
        } else if (node instanceof UnionStatement) {
            for (InsertNode q : ((UnionStatement) node).getQueries()) list.addAll(sourcesOf(q));
        } else if (node != null && node.getParent() != null) {
            list.add(node.getParent());
        }
        return list;
    }

    @Override
    public void visitExpr(PropertyPath source) throws SqlException {
        for (PropertyPath p = source; p != null; p = p.getHandler() == null ? null : p.getHandler().getTable()) {
            SourceKind kind = kindOf(p);
            if (matcher.isApplicable(p, kind)) sources.add(matcher.createSource(p, kind));
            if (matcher.shouldRecurse(p, kind)) {
                if (kind == SourceKind.NestedJoin) {
                    visitExpr(p.getParent());
                } else if (kind == SourceKind.NestedQuery) {
                    for (PropertyPath s : sourcesOf(p.getQuery())) visitExpr(s);
                }
            }
        }
    }

    @Override
    public void visitNode(SqlNode node) throws SqlException {
        for (PropertyPath s : sourcesOf(node)) visitExpr(s);
    }

    @Override
    public void visitSource(ColumnNode column) {
    }

    @Override
    public void visitClause(AbstractRowProcessor clause) {
    }
}
