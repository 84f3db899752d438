package ValvoTo;

/** A planner node whose value is bound as a parameter when its SQL is sent. */
public interface ParamExpression extends LeafNode {
    Object getParamValue() throws Exception;
}
