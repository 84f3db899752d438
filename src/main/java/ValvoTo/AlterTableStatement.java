package ValvoTo;

/**
 * ALTER TABLE as the SQL writers take it.
 */
public class AlterTableStatement extends AlterStatement {

    public AlterTableStatement(DialectDef dialect) { super(dialect); }

    @Override
    public Object clone() {
        AlterTableStatement s = new AlterTableStatement(database);
        s.copyFrom(this);
        return s;
    }
}
