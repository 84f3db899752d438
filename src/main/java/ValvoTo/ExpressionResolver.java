package ValvoTo;

import java.util.Hashtable;

/**
 * What an expression's type is worked out from: the connection, the parameters and variables, the
 * scope of names, and the descriptions of the columns and functions it uses.
 */
public abstract class ExpressionResolver {

    protected Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /** False while column references must not be resolved (a constant context). */
    protected boolean columnAccessEnabled = true;

    public abstract ConnectionProperties4 getConnection();

    public abstract ParameterList getParameters();

    public abstract ParameterList getVariables();

    public abstract ScopeInfo getScope();

    public abstract ColumnInfo3 resolveColumn(ColumnExpression expr) throws Exception;

    public abstract FunctionResult resolveFunction(FunctionCall func) throws Exception;

    public boolean isColumnAccessEnabled() {
        return columnAccessEnabled;
    }

    public Hashtable<String, Object> getAttributes() {
        return attributes;
    }
}
