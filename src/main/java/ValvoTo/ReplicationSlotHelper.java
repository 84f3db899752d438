package ValvoTo;

/**
 * The schema helper of a PostgreSQL destination that has a logical replication slot: the slot's
 * name and its pending changes, read with pg_logical_slot_peek_changes.
 */
public class ReplicationSlotHelper extends SchemaHelper {
    protected final String slotName;
    protected final DriverSettings settings;

    public ReplicationSlotHelper(SqlExecutor access, String slotName, DriverSettings settings) {
        super(access);
        this.slotName = slotName;
        this.settings = settings;
    }

    public String getSlotName() { return slotName; }

    /** The changes the slot holds (lsn, xid, data), without consuming them. */
    public QueryResult peekChanges() throws Exception {
        if (slotName == null || slotName.isEmpty()) throw new SqlException("PostgreSQL", "No logical replication slot is set.");
        ItemList params = new ItemList();
        params.add(new ParamInfo("slot", slotName));
        return access.executeQuery("SELECT lsn, xid, data FROM pg_logical_slot_peek_changes(?, NULL, NULL)", params);
    }
}
