package ValvoTo;

/** How far range conditions propagate through joins, weakest first (compareTo follows the order). */
public enum PropagationLevel {
    Inactive, ValuePropagation, Optimized
}
