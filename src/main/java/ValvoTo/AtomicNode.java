package ValvoTo;

/** A planner node that is planned whole: its children are not taken apart. */
public interface AtomicNode extends LeafNode {
}
