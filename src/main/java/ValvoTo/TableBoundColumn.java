package ValvoTo;

/** A planner column bound to its table: it is compared with the table even when the name has none. */
public interface TableBoundColumn extends TableAccess {
}
