package ValvoTo;

import java.util.Map;
import java.util.Vector;

/** Receives the rows of a task's result, their values as text. */
public interface RowWriter {
    /** Whether rows are passed on as they come instead of kept until the end. */
    void setStreaming(boolean streaming);

    /** The positions of the columns by lower-case name. */
    void setColumnMap(Map<String, Integer> columns);

    void addRow(Vector<String> row) throws Exception;
}
