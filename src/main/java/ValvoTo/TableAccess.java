package ValvoTo;

/** A planner node that reads one table. */
public interface TableAccess {
    PropertyPath getTableRef();
}
