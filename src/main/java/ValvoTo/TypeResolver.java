package ValvoTo;

import java.sql.Types;

/**
 * Works out the type of a select item that no table column gives: a function call (the return
 * type of the function that the lookup finds for it, e.g. FunctionRegistry::findFunction), a
 * parameter marker or a wrapped expression (text), or a column (the column's own type). Results
 * can be NULL.
 */
public class TypeResolver {
    /** The type of one expression, worked out with a resolver of its statement. */
    public interface Typing {
        ExpressionType resolve(ExpressionResolver resolver) throws Exception;
    }

    /** Finds the function that a call names. */
    public interface FunctionLookup {
        FunctionInfo find(FunctionCall call) throws Exception;
    }

    private final FunctionLookup functions;

    public TypeResolver(FunctionLookup functions) {
        this.functions = functions;
    }

    public Typing forExpression(ColumnExpression e) {
        if (e instanceof FunctionCall) {
            return resolver -> of(functions.find((FunctionCall) e).getReturnType());
        }
        if (e instanceof ParamMarker || e instanceof WrappedExpression) {
            return resolver -> of(Types.VARCHAR);
        }
        return resolver -> {
            ColumnInfo3 column = resolver.resolveColumn(e);
            return column == null ? of(Types.VARCHAR)
                    : new ExpressionType(column.getType(), column.getPrecision(), column.getScale(), column.isNullable());
        };
    }

    /** A nullable value of the type with the type's usual precision and scale. */
    static ExpressionType of(int type) {
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return new ExpressionType(type, 1, 0, true);
            case Types.TINYINT: return new ExpressionType(type, 3, 0, true);
            case Types.SMALLINT: return new ExpressionType(type, 5, 0, true);
            case Types.INTEGER: return new ExpressionType(type, 10, 0, true);
            case Types.BIGINT: return new ExpressionType(type, 19, 0, true);
            case Types.REAL: return new ExpressionType(type, 7, 0, true);
            case Types.FLOAT: case Types.DOUBLE: return new ExpressionType(type, 15, 0, true);
            case Types.DECIMAL: case Types.NUMERIC: return new ExpressionType(type, 38, 10, true);
            case Types.DATE: return new ExpressionType(type, 10, 0, true);
            case Types.TIME: return new ExpressionType(type, 8, 0, true);
            case Types.TIMESTAMP: return new ExpressionType(type, 26, 6, true);
            default: return new ExpressionType(type, 2000, 0, true);
        }
    }
}
