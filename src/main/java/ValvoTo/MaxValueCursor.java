/*
 * Wraps a result cursor and passes navigation and value reads through to it, while recording the
 * largest marker-column value seen when stepping with next(). The marker column is located once,
 * at construction, by label or name. When it is to be excluded, column lists and index arguments
 * are shifted so callers never see it, and its values are then read as strings. Values are
 * compared according to the marker's SQL type, and the result is read back with getMaxValue().
 */
package ValvoTo;

import java.sql.Types;

/**
 * Tracks the highest value of the marker column
 * while iterating over a result cursor.
 *
 */
class MaxValueCursor extends ResultCursor implements DataSet {
    private MergeOptions options;
    private ResultCursor delegate;
    private boolean excludeMarker;

    /**
     * Largest non-null marker value so far; stays null until next() has sampled one.
     */
    private Object maxValue;
    /**
     * 0-based position of the marker in the delegate's columns; -1 when no column matched, and
     * then no maximum is tracked.
     */
    private int markerIndex = -1;
    /**
     * Placeholder until resolveMarkerType() runs; updateMax() reads this field directly.
     */
    private int markerType = Types.TIMESTAMP;
    private boolean typeUnresolved = true;

    private ColumnInfo[] cachedColumns;

    private String[] columnNames;
    private int[] columnIndexes;

    private StringBuilder buffer;
    private boolean closed = false;

    /**
     * Ctor. This will find the marker-column in the result set.
     *
     * @param delegate The base result cursor.
     * @param options The merge options.
     * @param excludeMarker True if the marker should be excluded, else false.
     * @exception Exception Pass an originating exception up the call stack. 
     */
    /** Over the rows of a data set, e.g. the filtered rows a CACHE statement transfers. */
    public MaxValueCursor(DataSet rows, MergeOptions options, boolean excludeMarker) throws Exception {
        // A data set that is not already a cursor is wrapped in a PreparedHandle.DataSetCursor, so
        // the main constructor always receives a ResultCursor.
        this(rows instanceof ResultCursor ? (ResultCursor) rows : new PreparedHandle.DataSetCursor(rows), options, excludeMarker);
    }

    public MaxValueCursor(ResultCursor delegate, MergeOptions options, boolean excludeMarker)
        throws Exception {
        this.delegate = delegate;
        this.options = options;
        this.excludeMarker = excludeMarker;
        // The delegate's columns must be readable at this point, because the marker position is
        // fixed here and never searched again.
        this.findMarkerColumn();
        return;
    }

    @Override
    public boolean first() throws Exception {
        return this.delegate.first();
    }

    @Override
    public boolean next() throws Exception {
        // Only next() samples the marker; first() and absolute() move the delegate without
        // touching the maximum. resolveMarkerType() runs while the argument is evaluated, so
        // markerType is already set when updateMax() compares.
        boolean hasRow = this.delegate.next();
        if ( (this.markerIndex != -1) && hasRow ) {
            this.updateMax(this.delegate.getValueAs(this.markerIndex, this.resolveMarkerType()));
        }
        return hasRow;
    }

    @Override
    public boolean absolute(int idx) throws Exception {
        return this.delegate.absolute(idx);
    }

    @Override
    public void close() throws Exception {
        this.delegate.close();
        return;
    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        // Built once and cached. The excluded form drops the marker entry, so columns [id, ts,
        // name] with the marker at 1 become [id, name].
        if (null == this.cachedColumns) {
            if (this.excludeMarker) {
                ColumnInfo[] old = this.delegate.getColumns();
                // The marker column at markerIndex is skipped, since the result is one
                // entry shorter.
                ColumnInfo[] ret = new ColumnInfo[old.length - 1];
                int k = 0;
                for (int i=0; i < old.length; i++) {
                    if (i != this.markerIndex) {
                        ret[k++] = old[i];
                    }
                }
                this.cachedColumns = ret;
            } else {
                this.cachedColumns = this.delegate.getColumns();
            }
        }
        return this.cachedColumns;
    }

    @Override
    public Object getValue(int idx) throws Exception {
        // Skip the excluded marker column
        if (this.excludeMarker) {
            // Caller positions at or past the marker move one further: with the marker at 1,
            // position 1 reads delegate column 2 and position 0 stays 0.
            if (idx >= this.markerIndex) {
                idx++;
            }
        }
        return this.delegate.getValue(idx);
    }

    @Override
    public Object getValueAs(int col, int outType) throws Exception {
        // Skip the excluded marker column
        if (this.excludeMarker) {
            // Same index shift as getValue().
            if (col >= this.markerIndex) {
                col++;
            }
        }
        return this.delegate.getValueAs(col, outType);
    }

    @Override
    public int getCursorType() {
        return this.delegate.getCursorType();
    }

    @Override
    public int getRowCount() {
        // Any failure of the delegate's count is reported as -1.
        try {
            return this.delegate.getRowCount();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void setObserver(Observer obs) {
        this.delegate.setObserver(obs);
        return;
    }

    public Object getMaxValue() {
        return this.maxValue;
    }

    private int resolveMarkerType() throws Exception {
        // Resolved on first use and then cached. An excluded marker is fetched as VARCHAR;
        // otherwise the column's declared type is used.
        if (this.typeUnresolved) {
            if (excludeMarker) {
                this.markerType = Types.VARCHAR;
            } else {
                this.markerType = this.delegate.getColumns()[this.markerIndex].getType();
            }
            this.typeUnresolved = false;
        }
        return this.markerType;
    }

    private void findMarkerColumn() throws Exception {
        ColumnInfo[] cols = this.delegate.getColumns();
        // Each column is checked by label before name, and the first column matching
        // options.markerColumn wins.
        for (int i=0; i < cols.length; i++) {
            if ((null != cols[i].getLabel()) && (DriverUtils.isEqual(this.options.markerColumn, cols[i].getLabel())) ) {
                this.markerIndex = i;
                break;
            }
            if (DriverUtils.isEqual(this.options.markerColumn, cols[i].getName())) {
                this.markerIndex = i;
                break;
            }
        }
        return;
    }

    private void updateMax(Object newVal) throws DataException {
        // Null values never change the maximum, and the first non-null value is taken as it is.
        if (null == newVal) {
            return;
        }
        if (null == this.maxValue) {
            this.maxValue = newVal;
            return;
        }
        // For any type not handled below, that first value is kept for good.
        if ( (this.markerType == Types.TIMESTAMP) || (this.markerType == Types.DATE)) {
            if (((DateCalculator)newVal).compareWith((DateCalculator)this.maxValue) > 0) {
                this.maxValue = newVal;
            }
        } else if (this.markerType == Types.BIGINT) {
            if (((Long)newVal).longValue() > ((Long)this.maxValue).longValue()) {
                this.maxValue = newVal;
            }
        } else if (this.markerType == Types.INTEGER) {
            if (((Integer)newVal).intValue() > ((Integer)this.maxValue).intValue()) {
                this.maxValue = newVal;
            }
        } else if (this.markerType == Types.VARCHAR) {
            // first attempt to compare them as hex-values
            String s = (String)newVal;
            // A value is only compared with a value of the same form, so a hex string against a
            // numeric string leaves the maximum unchanged.
            String os = (String)this.maxValue;
            // Hex values are compared as strings, CDC positions by their parts,
            // anything else as numbers.
            if (s.startsWith("0x") && os.startsWith("0x")) {
                // Comparisons are only valid if the two encoded values are of the same length
                if ( (s.length() == os.length()) && (s.compareTo(os) > 0) ) {
                    // Equal-length hex strings compare lexicographically, so 0x0A beats 0x09
                    // because 'A' sorts after '9'.
                    this.maxValue = newVal;
                }
            } else if (s.startsWith("mysql_cdc") && os.startsWith("mysql_cdc")) {
                String[] oHex = CdcPosition.split(os);
                String[] nHex = CdcPosition.split(s);
                // The second split part decides first. On a tie, the third part is compared as an
                // int, with 0 for unparsable text, so a new third part of 12 replaces an old 7.
                int c = nHex[1].compareTo(oHex[1]);
                if (c == 0) {
                    int oMax = DriverUtils.toInt(oHex[2], 0);
                    if (DriverUtils.toInt(nHex[2], 0) > oMax) {
                        this.maxValue = newVal;
                    }
                } else {
                    if (c > 0) {
                        this.maxValue = newVal;
                    }
                }
            } else if ((DriverUtils.isNumeric(s)) && (DriverUtils.isNumeric(os))) {
                // Both strings passed isNumeric(), and Long.MIN_VALUE is passed as the fallback to
                // toLong().
                long nl = DriverUtils.toLong(s, Long.MIN_VALUE);
                long ol = DriverUtils.toLong(os, Long.MIN_VALUE);
                if (nl > ol) {
                    this.maxValue = newVal;
                }
            }
        }
    }
}
