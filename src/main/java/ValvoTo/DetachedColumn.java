package ValvoTo;

/** A planner column that belongs to another statement (an outer query) and is never attached to this planner. */
public interface DetachedColumn {
}
