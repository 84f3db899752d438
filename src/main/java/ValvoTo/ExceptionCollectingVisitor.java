/*
 * Visitor for the FormulaAlias phase that runs each accepted node as its own BatchQuery and adds
 * any exception to the caller's list instead of throwing it, so one failing node does not stop the
 * rest. Only SelectQuery nodes with at least one column are accepted.
 */
package ValvoTo;

import java.util.List;

final class ExceptionCollectingVisitor extends BaseVisitor {

    private List<Exception> errors;

    public ExceptionCollectingVisitor(MetadataProvider context, List<Exception> errors) {
        super(Phase.FormulaAlias, context);
        this.errors = errors;
    }

    @Override
    protected void visitNode(SqlNode node) {
        try {
            Executor executor = new Executor();
            executor.execute(new BatchQuery(node));
        } catch (Exception ex) {
            this.errors.add(ex);
        }
    }

    @Override
    protected boolean accepts(SqlNode node) {
        if(!(node instanceof SelectQuery)) {
            return false;
        }
        if(node.getColumns().size() == 0) {
            return false;
        }

        return true;
    }
}
