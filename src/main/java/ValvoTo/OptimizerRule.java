package ValvoTo;

/** Rules applied when two filters are merged. */
public enum OptimizerRule {
    None, ValuePropagation
}
