package ValvoTo;

import java.util.List;

/**
 * Walks a statement for a SqlVisitor and hands each nested query to it, as VisitContext does:
 * with a Context through visit, with a MetadataProvider through rewrite.
 */
class ColumnVisitor extends VisitContext {

    private final MetadataProvider provider;

    public ColumnVisitor(SqlVisitor visitor, List<Exception> errors, Context context) {
        super(visitor, errors, context);
        this.provider = null;
    }

    public ColumnVisitor(SqlVisitor visitor, List<Exception> errors, MetadataProvider provider) {
        super(visitor, errors, provider);
        this.provider = provider;
    }

    @Override
    protected void run(SqlNode node) throws Exception {
        if (provider != null) visitor.rewrite(node, provider);
        else visitor.visit(node, context);
    }
}
