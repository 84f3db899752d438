package ValvoTo;

import java.util.List;

/**
 * One step of a chain of statement rewriters. Each step rewrites the statement in place; what a
 * step does not handle goes on to the next step. Errors that do not stop the chain are collected
 * in the shared list.
 */
public abstract class SqlVisitor {

    protected final SqlVisitor next;
    protected final List<Exception> errors;

    /** The errors list, under the name the table resolver reads. */
    protected final List<Exception> sharedErrors;

    protected SqlVisitor(SqlVisitor next, List<Exception> errors) {
        this.next = next;
        this.errors = errors;
        this.sharedErrors = errors;
    }

    public SqlVisitor getNext() { return next; }

    public List<Exception> getErrors() { return errors; }

    /** Rewrites the statement; by default hands it to the next step, or to rewriteWithTables() with a metadata provider. */
    public void visit(SqlNode node, Context context) throws Exception {
        if (context instanceof MetadataProvider) rewriteWithTables(node, (MetadataProvider) context);
        else if (next != null) next.visit(node, context);
    }

    /** Rewrites the statement with the tables of the provider; by default hands it to the next step. */
    public void rewriteWithTables(SqlNode node, MetadataProvider context) throws Exception {
        if (next != null) next.rewriteWithTables(node, context);
    }

    public void visit(SelectStatement statement, Context context) throws Exception {
        visit((SqlNode) statement, context);
    }

    public void rewrite(SqlNode node, Context context) throws Exception {
        visit(node, context);
    }

    public void rewrite(SqlNode node, MetadataProvider provider) throws Exception {
        if (node instanceof SelectStatement) process((SelectStatement) node, provider);
        else if (next != null) next.rewrite(node, provider);
    }

    /** Rewrites a query with the column metadata of the provider; by default hands it to the next step. */
    public void process(SelectStatement statement, MetadataProvider provider) throws Exception {
        if (next != null) next.rewrite(statement, provider);
    }
}
