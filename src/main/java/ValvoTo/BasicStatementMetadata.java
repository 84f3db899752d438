/*
 * Carries only a statement's kind. The context and options accessors return null, and the
 * parameter list, type map and property table are created with the object and handed out directly,
 * so every caller gets the same mutable instances and any change they make stays on this metadata.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What a provider knows of a statement it does not analyze: how it would run it, nothing else.
 */
public class BasicStatementMetadata implements StatementMetadata {

    private final StatementKind kind;
    /**
     * Hashtable takes no null keys or values, so a put with either throws NullPointerException.
     */
    private final Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
    private final Hashtable<TypeKey, List<Object>> typeMap = new Hashtable<TypeKey, List<Object>>();
    private final List<Object> parameters = new ArrayList<Object>();

    public BasicStatementMetadata(StatementKind kind) {
        this.kind = kind;
    }

    public StatementKind getKind() {
        return kind;
    }

    @Override
    public ExecutionContext getContext() {
        return null;
    }

    @Override
    public Command getOptions() {
        return null;
    }

    @Override
    public List<Object> getParameters() {
        return parameters;
    }

    @Override
    public Hashtable<TypeKey, List<Object>> getTypeMap() {
        return typeMap;
    }

    @Override
    public Hashtable<Object, Object> getProperties() {
        return properties;
    }
}
