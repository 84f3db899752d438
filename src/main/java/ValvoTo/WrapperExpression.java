package ValvoTo;

/** A condition that wraps one child (NOT). */
public interface WrapperExpression extends LeafNode {
}
