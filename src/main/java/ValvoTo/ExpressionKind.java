package ValvoTo;

/** What a select expression is for the planner: a plain column, a constant or a computed value. */
public enum ExpressionKind {
    COLUMN, CONSTANT, COMPUTED
}
