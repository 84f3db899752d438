package ValvoTo;

/**
 * The schema helper of a PostgreSQL destination that has a logical replication slot: the slot's
 * name and the destination's settings.
 */
public class ReplicationSlotHelper extends SchemaHelper {
    protected final String slotName;
    protected final DriverSettings settings;

    public ReplicationSlotHelper(SqlExecutor access, String slotName, DriverSettings settings) {
        super(access);
        this.slotName = slotName;
        this.settings = settings;
    }
}
