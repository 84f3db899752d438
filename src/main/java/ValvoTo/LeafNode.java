package ValvoTo;

/** A node that can stand under another one: every node except the roots' containers. */
public interface LeafNode extends Node {
    /** A column that no source has claimed yet. */
    default boolean isUnresolved() { return false; }
}
