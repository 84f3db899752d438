/*
 * A rename action carrying the target table reference; getNewName reads the target's name, or
 * returns null when no target was given.
 */
package ValvoTo;

/** RENAME TO target: the table's new name. */
public class RenameSource extends AlterAction {
    private final TableRef target;

    public RenameSource(TableRef target) {
        super(AlterActionType.RENAME_TABLE);
        this.target = target;
    }

    public TableRef getTarget() { return target; }

    public String getNewName() { return target == null ? null : target.getName(); }
}
