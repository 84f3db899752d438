package ValvoTo;

/** The kinds of ALTER TABLE action that are not column actions. */
public enum AlterActionType {
    RENAME_TABLE
}
