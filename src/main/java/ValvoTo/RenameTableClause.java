package ValvoTo;

/** The RENAME TO action as an ALTER TABLE statement holds it (its clause); a RenameSource. */
public class RenameTableClause extends RenameSource {
    public RenameTableClause(TableRef target) {
        super(target);
    }
}
