package ValvoTo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the row changes that a connection commits (for example the id of an inserted row) to the
 * watchers registered on it.
 */
public class EventDispatcher {

    /** What a statement changed: its source, its statement and its kind (1 insert, 2 update, 3 delete). */
    public static class ChangeEvent {
        private final Object source;
        private final NameParser statement;
        private final int kind;

        public ChangeEvent(Object source, NameParser statement, int kind) {
            this.source = source;
            this.statement = statement;
            this.kind = kind;
        }

        public Object getSource() { return source; }

        public NameParser getStatement() { return statement; }

        public int getKind() { return kind; }
    }

    /** Receives the changed rows (RowChange items) and the affected row count. */
    public interface Watcher {
        void rowsChanged(ChangeEvent event, List<?> rows, int rowCount) throws SqlException;
    }

    private final List<Watcher> watchers = new CopyOnWriteArrayList<Watcher>();

    public void addWatcher(Watcher watcher) { watchers.add(watcher); }

    public void removeWatcher(Watcher watcher) { watchers.remove(watcher); }

    public List<Watcher> getWatchers() { return watchers; }

    /** Calls each watcher in turn; the first failure stops the dispatch and is thrown. */
    public void dispatch(ChangeEvent event, List<Watcher> watchers, List<?> rows, int rowCount) throws SqlException {
        for (Watcher w : watchers) w.rowsChanged(event, rows, rowCount);
    }
}
