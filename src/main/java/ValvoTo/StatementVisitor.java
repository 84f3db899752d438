package ValvoTo;

/**
 * Callbacks of a StatementWalker: each query of a statement (nested ones included), each select
 * item, each table source and each condition, in the order they are met.
 */
public interface StatementVisitor {

    default void visitQuery(SqlNode query) throws Exception {
    }

    default void visitColumn(ColumnNode column) throws Exception {
    }

    default void visitTable(PropertyPath table) throws Exception {
    }

    default void visitCondition(AbstractRowProcessor condition) throws Exception {
    }
}
