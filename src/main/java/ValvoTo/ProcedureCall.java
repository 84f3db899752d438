package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A CALL whose arguments are written in its text, CALL proc(1, 'a', @v): the procedure is its
 * parent and each argument a literal or a parameter (@name); the provider binds them to the
 * procedure's parameters in order. The text is sent as written where a statement is rendered.
 */
class ProcedureCall extends RawNode implements SelectSource {
    private final List<ColumnRef> arguments;

    ProcedureCall(String sql, PropertyPath procedure, List<ColumnRef> arguments) throws Exception {
        super(new SqlFormatter(sql), null);
        this.parent = procedure;
        this.arguments = arguments;
    }

    @Override
    public List<ColumnRef> getArguments() { return arguments; }

    /** EXEC proc @a = 1, @b = @v: the arguments by the names of the procedure's parameters. */
    static class Named extends RawNode implements ColumnSource {
        private final NodeList<ColumnNode> columns;

        Named(String sql, PropertyPath procedure, NodeList<ColumnNode> columns) throws Exception {
            super(new SqlFormatter(sql), null);
            this.parent = procedure;
            this.columns = columns;
        }

        @Override
        public NodeList<ColumnNode> getColumns() { return columns; }
    }

    /**
     * The call of a CALL or EXEC statement whose arguments are literals and @names; null when its
     * values come as ? markers (or as anything else), which the provider then takes in order.
     */
    static RawNode of(String sql, String database) throws Exception {
        SqlNode parsed = SqlParser.parse(sql);
        if (!(parsed instanceof SelectQuery) || parsed.getParent() == null || parsed.getParent().getContext() == null) return null;
        FunctionCall call = parsed.getParent().getContext();
        PropertyPath procedure = new PropertyPath(call.getOwner() != null ? call.getOwner() : database, null, call.getName());
        NodeList<ParameterEntry> named = ((SelectQuery) parsed).getParameters();
        if (named != null && !named.isEmpty()) {
            NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
            for (ParameterEntry p : named) {
                ColumnRef value = argument(p.getValue());
                if (value == null) return null;
                columns.add(new ExpressionColumn(p.getName().replaceFirst("^@", ""), value));
            }
            return new Named(sql, procedure, columns);
        }
        List<ColumnRef> arguments = new ArrayList<ColumnRef>();
        for (Expression e : call.getArguments()) {
            ColumnRef value = argument(e);
            if (value == null) return null;
            arguments.add(value);
        }
        return new ProcedureCall(sql, procedure, arguments);
    }

    /** A literal as its value, @name as a parameter; null for a ? marker or an expression. */
    private static ColumnRef argument(Expression e) {
        if (e instanceof LiteralExpr) return new ColumnRef(((LiteralExpr) e).getConstant());
        if (e instanceof ExpressionColumn && ((ExpressionColumn) e).getName().startsWith("@")) return new ColumnRef(((ExpressionColumn) e).getName());
        return null;
    }
}
