package ValvoTo;

/** One action of an ALTER TABLE statement; its kind is a StatementType or an AlterActionType. */
public abstract class AlterAction {
    private final Enum<?> type;

    protected AlterAction(Enum<?> type) { this.type = type; }

    public Enum<?> getType() { return type; }
}
