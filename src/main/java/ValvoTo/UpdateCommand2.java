package ValvoTo;

/** Rows handed to a bulk copy, with the connection context they were read under. */
public class UpdateCommand2 {
    private final DataSet rows;
    private final Object context;

    public UpdateCommand2(DataSet rows, Object context) {
        this.rows = rows;
        this.context = context;
    }

    public DataSet getRows() { return rows; }

    public Object getContext() { return context; }
}
