package ValvoTo;

/** The pseudo function that carries a table-valued function call whole to the engine. */
public final class TableFunction {
    public static final String NAME = "_@@@TABLEFUNCTION@@@_";

    private TableFunction() {
    }
}
