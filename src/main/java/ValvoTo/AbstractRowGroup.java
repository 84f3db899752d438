package ValvoTo;

/**
 * A row group whose values a subclass computes (e.g. the context settings), under a name the
 * subclass sets.
 */
public abstract class AbstractRowGroup extends RowGroup {
    protected String name = "";

    @Override
    public String getName() {
        return name;
    }
}
