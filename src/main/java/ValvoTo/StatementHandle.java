package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * The statements of one command text, run one after the other (e.g. a script of several
 * statements): the current one, whether more follow, and the mode they run in.
 */
class StatementHandle {
    private final List<BaseStatement> statements;
    private final int mode;
    private int index;
    private boolean closed;

    StatementHandle(List<BaseStatement> statements, int mode) {
        this.statements = new ArrayList<>(statements);
        this.mode = mode;
    }

    /** The current statement, or null when the handle is closed or past the last one. */
    BaseStatement getStatement() {
        return closed || index >= statements.size() ? null : statements.get(index);
    }

    /** Moves to the next statement; false when there is none. */
    boolean hasMore() {
        if (closed || index + 1 >= statements.size()) return false;
        index++;
        return true;
    }

    int getMode() {
        return mode;
    }

    boolean isClosed() {
        return closed;
    }

    /** Releases the statements that have not run yet and closes the handle. */
    void release() throws Exception {
        if (closed) return;
        closed = true;
        Exception first = null;
        for (int i = index; i < statements.size(); i++) {
            try {
                statements.get(i).release();
            } catch (Exception ex) {
                if (first == null) first = ex;
            }
        }
        if (first != null) throw first;
    }
}
