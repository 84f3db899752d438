package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the planner's expression tree: select items, conditions and their operands, each with
 * its parent, its children (null for a leaf), the clause it belongs to and the handlers bound to
 * its leaves.
 */
public interface Node {
    int CLAUSE_SELECT = 0;
    int CLAUSE_WHERE = 1;
    int CLAUSE_GROUP_BY = 2;
    int CLAUSE_ORDER_BY = 3;
    int CLAUSE_HAVING = 4;

    /** The tree state of a node. */
    final class State {
        Node parent;
        List<LeafNode> children;
        int clause = CLAUSE_SELECT;
        int position;
        String text;
        String qualifier;
        final Map<LeafNode, Handler> handlers = new HashMap<LeafNode, Handler>();

        public State(Node parent, boolean container) {
            this.parent = parent;
            if (container) children = new ArrayList<LeafNode>();
            if (parent != null) clause = parent.getClause();
        }
    }

    State state();

    default List<LeafNode> getChildren() { return state().children; }

    default Node getParentNode() { return state().parent; }

    default Node getParent() { return getParentNode(); }

    default void setParentNode(Node parent) { state().parent = parent; }

    default String getText() { return state().text; }

    default int getClause() { return state().clause; }

    default void setClause(int clause) { state().clause = clause; }

    default int getPosition() { return state().position; }

    default void setPosition(int position) { state().position = position; }

    /** Adds a child; the name is unused by plain nodes. */
    default void addChild(String name, LeafNode child) {
        State s = state();
        if (s.children == null) s.children = new ArrayList<LeafNode>();
        if (child != null) {
            s.children.add(child);
            child.setParentNode(this);
        }
    }

    default boolean removeChild(LeafNode child) {
        return state().children != null && state().children.remove(child);
    }

    default void replaceChild(LeafNode old, LeafNode replacement) {
        List<LeafNode> c = state().children;
        int i = c == null ? -1 : c.indexOf(old);
        if (i < 0) throw new IllegalArgumentException("Not a child of this node: " + old.getText());
        c.set(i, replacement);
        replacement.setParentNode(this);
    }

    default void setHandler(LeafNode leaf, Handler handler) { state().handlers.put(leaf, handler); }

    default Handler getHandler(LeafNode leaf) { return state().handlers.get(leaf); }

    default boolean isInWhere() { return getClause() == CLAUSE_WHERE || getClause() == CLAUSE_HAVING; }

    default boolean isInGroupBy() { return getClause() == CLAUSE_GROUP_BY; }

    default boolean isInOrderBy() { return getClause() == CLAUSE_ORDER_BY; }

    default boolean isInHaving() { return getClause() == CLAUSE_HAVING; }

    /** True when this node or a child is an aggregate. */
    default boolean isAggregate() {
        if (getChildren() != null) for (LeafNode c : getChildren()) if (c.isAggregate()) return true;
        return false;
    }

    /** True when every child is constant (a childless node is not). */
    default boolean isConstant() {
        if (getChildren() == null || getChildren().isEmpty()) return false;
        for (LeafNode c : getChildren()) if (!c.isConstant()) return false;
        return true;
    }

    default boolean isSubquery() { return false; }

    default boolean isCorrelated() {
        if (getChildren() != null) for (LeafNode c : getChildren()) if (c.isCorrelated()) return true;
        return false;
    }

    /** Computed by the engine rather than read from a source. */
    default boolean isDerived() { return false; }

    /** A condition whose columns can be turned into a range on one table (ORDER BY items). */
    default boolean isRangeable() { return false; }

    /** A condition that can be sent to the server as part of a WHERE clause. */
    default boolean isPushable() { return isInWhere() && !isAggregate() && !isSubquery(); }

    /** True when the node's kind or function name is one of the given clause names. */
    default boolean matchesAny(List<Object> clauses) {
        if (clauses == null) return false;
        for (Object o : clauses) {
            if (o == null) continue;
            String s = o.toString();
            if (s.equalsIgnoreCase(getClass().getSimpleName()) || (getText() != null && s.equalsIgnoreCase(getText()))) return true;
        }
        return false;
    }

    /** Structural equality: same kind, text and children. */
    default boolean sameAs(Node other) {
        if (other == null || other.getClass() != getClass()) return false;
        if (getText() == null ? other.getText() != null : !getText().equalsIgnoreCase(other.getText())) return false;
        List<LeafNode> a = getChildren(), b = other.getChildren();
        if (a == null || b == null) return a == b;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!a.get(i).sameAs(b.get(i))) return false;
        return true;
    }

    /** Called once resolution is done; completes the children first. */
    default void complete() throws Exception {
        if (getChildren() != null) for (LeafNode c : getChildren()) c.complete();
    }

    /** The expansion of a child (a "*" column) into one resolved column. */
    default void expand(LeafNode child, ColumnNode column) {
        if (!(column instanceof LeafNode)) throw new IllegalArgumentException("Not a planner column: " + column.getName());
        List<LeafNode> c = state().children;
        int i = c.indexOf(child);
        LeafNode leaf = (LeafNode) column;
        if (i >= 0) {
            // The first expansion takes the star's place; later ones follow it.
            int j = i + 1;
            while (j < c.size() && c.get(j).getPosition() == Integer.MIN_VALUE) j++;
            c.add(j, leaf);
            leaf.setPosition(Integer.MIN_VALUE);
        } else {
            c.add(leaf);
        }
        leaf.setParentNode(this);
    }

    default String getNameText() { return getText(); }

    default String k() { return state().qualifier; }

    /** A DISTINCT root, planned ahead of the other roots. */
    default boolean isDistinctRoot() { return this instanceof DistinctNode; }
}
