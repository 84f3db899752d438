/*
 * Forwards row streaming and column reads to the wrapped delegate, but only through the Streamable
 * or ColumnAccessor interfaces it actually implements. Otherwise each call falls back to false, an
 * empty array or null, and advancing onto a row or reading a column is reported to tracker when
 * one is set.
 */
package ValvoTo;

class DelegatingStatement
        extends BaseWrapper
        implements ColumnAccessor, Streamable {

    protected DelegatingStatement(Database database, ResultCursor cursor,
            ResultFlags resultFlags) {
        super(database, cursor, resultFlags);
    }

    @Override
    public boolean moveNext() throws Exception {
        // The tracker is told only when the delegate both advanced and reports a current row; a
        // true from moveNext with no row is still returned, but unrecorded.
        if ((delegate instanceof Streamable)
                && ((Streamable) delegate).moveNext()) {
            if (((Streamable) delegate).hasRow()) {
                if (tracker != null) {
                    tracker.record(name, 3, 1);
                }

            }

            return true;
        }

        return false;
    }

    @Override
    public boolean hasRow() {
        if (delegate instanceof Streamable) {
            return ((Streamable) delegate).hasRow();
        }

        return false;
    }

    @Override
    public ProcedureColumnInfo[] getColumnInfos() {
        if (delegate instanceof ColumnAccessor) {
            return ((ColumnAccessor) delegate).getColumnInfos();
        }
        // An empty array, never null, when the delegate cannot describe its columns.
        return new ProcedureColumnInfo[0];
    }

    @Override
    public Object getValue(String columnName, int type) throws Exception {
        if (delegate instanceof ColumnAccessor) {
            // Recorded before the delegate read, so a read that throws is still counted.
            if (tracker != null) {
                tracker.record(name, 3, 1);
            }

            return ((ColumnAccessor) delegate).getValue(columnName, type);
        }

        return null;
    }

    @Override
    public Object getValueAt(int index) throws Exception {
        if (delegate instanceof ColumnAccessor) {
            if (tracker != null) {
                tracker.record(name, 3, 1);
            }

            return ((ColumnAccessor) delegate).getValueAt(index);
        }

        return null;
    }
}
