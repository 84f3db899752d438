package ValvoTo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The reply to one command on a server connection: an update count, or a result set whose rows
 * are read from the packets as next() asks for them, in the text protocol (COM_QUERY) or the
 * binary one (prepared statements). Further results of a multi-result reply are read past on
 * close, so the connection is free for the next command.
 */
public class ResultSetImpl extends ResultCursor implements DataSet, ExecutionResult {
    static final int NOT_NULL_FLAG = 1, PRI_KEY_FLAG = 2, UNSIGNED_FLAG = 32, BINARY_FLAG = 128,
        AUTO_INCREMENT_FLAG = 512;
    static final int BINARY_CHARSET = 63;

    /** One column definition of a result set. */
    static final class Column {
        String schema, table, orgTable, name, orgName;
        int charset, type, flags, decimals;
        long length;

        boolean is(int flag) { return (flags & flag) != 0; }
    }

    protected ConnectionContext statement;
    protected ConnectionOptions connection;
    protected Session session;
    protected PacketQueue reader;
    private Column[] columns;
    private final LinkedList<Object[]> fetched = new LinkedList<Object[]>();
    private Object[] row;
    private boolean binary, rowsDone = true, outOnly, closed;
    private int affectedRows = -1, rowCount;
    /** The header of the current result has been read; status holds its server status flags. */
    protected boolean headerRead;
    protected int status;
    /** The columns of the current result, null for an OK reply; metadataFlag: more results follow. */
    protected Integer columnCount;
    protected boolean metadataFlag;
    /** A further result of the reply that a subclass has opened ahead of this one, if any. */
    protected ResultSetImpl pendingResult;
    private Long lastInsertId;
    private Observer observer;

    public ResultSetImpl(ConnectionContext statement, ConnectionOptions connection) {
        this.statement = statement;
        this.connection = connection;
    }

    /** Attaches the session and the queue that the reply is read from. */
    public void bind(Session session, PacketQueue reader) {
        this.session = session;
        this.reader = reader;
    }

    /** Attaches a reply and forgets what was read of an earlier one. */
    public void init(Session session, PacketQueue reader) {
        bind(session, reader);
        columns = null;
        row = null;
        fetched.clear();
        headerRead = false;
        rowsDone = true;
        affectedRows = -1;
        lastInsertId = null;
        rowCount = 0;
    }

    /** Rows come in the binary protocol of prepared statements. */
    void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * Reads the reply header and, for a result set, its columns. Returns the update count, or -1
     * for a result set.
     */
    public int execute() throws Exception {
        readMetadata();
        return columns == null ? affectedRows : -1;
    }

    /**
     * Reads the header: OK packets of a multi-result reply are summed until a result set or the
     * last OK comes; an ERR packet is raised with the server's code and message.
     */
    public void readMetadata() throws Exception {
        if (headerRead || reader == null) return;
        while (true) {
            byte[] packet = reader.readChunk(true);
            int type = MessageReader.readType(packet);
            if (type == 0xFF) {
                throw MessageReader.readError(new PacketBuffer2(packet), encoding(), capabilities()).toException("MySQL");
            }
            if (type == 0xFB) {
                throw new SqlException("MySQL", "LOAD DATA LOCAL INFILE is not supported.");
            }
            readHeader(packet);
            if (columnCount == null) {
                if (metadataFlag) continue;
                return;
            }
            columns = new Column[columnCount];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = readColumn(reader.readChunk(true));
            }
            readEof();
            rowsDone = false;
            return;
        }
    }

    /**
     * Reads one reply header: an OK packet adds its update count and insert id, a result set
     * header gives the column count. Returns true when the header was an OK packet.
     */
    protected boolean readHeader(byte[] payload) throws Exception {
        ResultHeader header = MessageReader.readResultHeader(new PacketBuffer2(payload), encoding(), capabilities());
        headerRead = true;
        status = header.getStatus();
        metadataFlag = header.getFlag(ResultHeader.SERVER_MORE_RESULTS_EXISTS);
        columnCount = header.getColumnCount() > 0 ? header.getColumnCount() : null;
        if (columnCount != null) return false;
        affectedRows = Math.max(affectedRows, 0) + header.getAffectedRows();
        if (header.getInsertId() > 0) lastInsertId = header.getInsertId();
        return true;
    }

    /** True for the reply of a procedure call. */
    public boolean isProcedureResult() {
        return false;
    }

    /** True once a reply header has been read. */
    protected boolean hasResult() {
        return headerRead;
    }

    /** True when further results follow the current one in the reply. */
    protected boolean isMultiResult() {
        return (status & ResultHeader.SERVER_MORE_RESULTS_EXISTS) != 0;
    }

    /** True when rows must not be read ahead of next(), e.g. while the reply is shared with other reads. */
    protected boolean isUnbuffered() {
        return false;
    }

    /** Called before the next result of a multi-result reply is read; a subclass returns false to stop there. */
    protected boolean advanceResult() throws Exception {
        return true;
    }

    /** Reads past the current rows and moves to the next result of the reply; false when there is none. */
    @Override
    public boolean nextResult() throws Exception {
        readMetadata();
        while (readRow()) {
            fetched.clear();
        }
        if (!isMultiResult() || !advanceResult()) return false;
        headerRead = false;
        status = 0;
        columns = null;
        columnCount = null;
        readMetadata();
        return true;
    }

    /** Reads past the rest of the reply, including further results, so the connection is free. */
    public void consumeResults() throws Exception {
        if (reader == null) return;
        while (nextResult()) {
        }
    }

    /** Drops what is left of the reply without reading it, once it has been read elsewhere. */
    protected void skipResults() {
        fetched.clear();
        rowsDone = true;
        status = 0;
    }

    Column[] getColumnDefinitions() {
        return columns;
    }

    private Column readColumn(byte[] packet) throws PacketFormatException {
        PacketBuffer2 b = new PacketBuffer2(packet);
        Charset cs = MessageReader.charset(encoding());
        Column c = new Column();
        b.readLengthString(cs); // catalog, always "def"
        c.schema = b.readLengthString(cs);
        c.table = b.readLengthString(cs);
        c.orgTable = b.readLengthString(cs);
        c.name = b.readLengthString(cs);
        c.orgName = b.readLengthString(cs);
        b.readLength();
        c.charset = (int) b.readInt(2);
        c.length = b.readInt(4);
        c.type = b.readByte();
        c.flags = (int) b.readInt(2);
        c.decimals = b.readByte();
        return c;
    }

    private void readEof() throws Exception {
        byte[] packet = reader.readChunk(true);
        if (MessageReader.readType(packet) == 0xFF) {
            throw MessageReader.readError(new PacketBuffer2(packet), encoding(), capabilities()).toException("MySQL");
        }
        if (!MessageReader.isEof(packet)) {
            throw new PacketFormatException("An EOF packet was expected.");
        }
        PacketBuffer2 b = new PacketBuffer2(packet);
        b.skip(3);
        status = (int) b.readInt(2);
    }

    public boolean next() throws Exception {
        if (closed) throw new SqlException("ResultSet", "The result set is closed.");
        readMetadata();
        if (outOnly || columns == null) return false;
        if (fetched.isEmpty() && !readRow()) {
            row = null;
            return false;
        }
        row = fetched.removeFirst();
        if (observer != null) observer.onRow(null);
        return true;
    }

    /** Reads up to fetchSize further rows ahead; true when at least one is waiting. */
    public boolean fetch(int fetchSize) throws Exception {
        readMetadata();
        while (columns != null && !isUnbuffered() && fetched.size() < fetchSize && readRow()) {
        }
        return !fetched.isEmpty();
    }

    private boolean readRow() throws Exception {
        if (rowsDone) return false;
        byte[] packet = reader.readChunk(true);
        int type = MessageReader.readType(packet);
        if (type == 0xFF) {
            rowsDone = true;
            throw MessageReader.readError(new PacketBuffer2(packet), encoding(), capabilities()).toException("MySQL");
        }
        if (MessageReader.isEof(packet)) {
            rowsDone = true;
            PacketBuffer2 b = new PacketBuffer2(packet);
            b.skip(3);
            status = (int) b.readInt(2);
            if (observer != null) observer.onComplete(true);
            return false;
        }
        fetched.add(binary ? readBinaryRow(packet) : readTextRow(packet));
        rowCount++;
        return true;
    }

    private Object[] readTextRow(byte[] packet) throws Exception {
        PacketBuffer2 b = new PacketBuffer2(packet);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            byte[] v = b.readLengthBytes();
            values[i] = v == null ? null : fromText(columns[i], v);
        }
        return values;
    }

    private Object fromText(Column c, byte[] v) {
        String s = new String(v, MessageReader.charset(encoding()));
        switch (c.type) {
            case 1: case 2: case 3: case 9: case 13:
                return c.type == 3 && c.is(UNSIGNED_FLAG) ? (Object) Long.valueOf(s) : (Object) Integer.valueOf(s);
            case 8: {
                BigInteger big = new BigInteger(s);
                return big.bitLength() < 64 ? (Object) big.longValue() : big;
            }
            case 4: return Float.valueOf(s);
            case 5: return Double.valueOf(s);
            case 0: case 246: return new BigDecimal(s);
            case 10: return s.startsWith("0000") ? zeroDate(s, c.type) : Date.valueOf(s);
            case 7: case 12: return s.startsWith("0000") ? zeroDate(s, c.type) : Timestamp.valueOf(s);
            case 11: return s;
            case 16: return bitValue(v);
            default: return isBinary(c) ? v : s;
        }
    }

    /** A date of zeros (0000-00-00), which no date type holds: NULL when ZeroDatesToNull is on (the default), else its text. */
    private Object zeroDate(String s, int type) {
        ConnectionProperties4 p = connection == null ? null : connection.getProperties();
        boolean toNull = OsUtils.parseBoolean(p == null ? null : p.getProperty("ZeroDatesToNull"), true);
        return toNull && ResultValueReader.isZeroDate(s, type) ? null : s;
    }

    private Object[] readBinaryRow(byte[] packet) throws Exception {
        PacketBuffer2 b = new PacketBuffer2(packet);
        b.skip(1);
        byte[] nulls = b.readBytes((columns.length + 9) / 8);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            int bit = i + 2;
            if ((nulls[bit / 8] & (1 << (bit % 8))) != 0) continue;
            Column c = columns[i];
            boolean unsigned = c.is(UNSIGNED_FLAG);
            switch (c.type) {
                case 1: { long x = b.readInt(1); values[i] = (int) (unsigned ? x : (byte) x); break; }
                case 2: case 13: { long x = b.readInt(2); values[i] = (int) (unsigned ? x : (short) x); break; }
                case 3: case 9: { long x = b.readInt(4); values[i] = unsigned && c.type == 3 ? (Object) x : (Object) (int) x; break; }
                case 8: {
                    long x = b.readInt(8);
                    values[i] = unsigned && x < 0 ? new BigInteger(Long.toUnsignedString(x)) : (Object) x;
                    break;
                }
                case 4: values[i] = Float.intBitsToFloat((int) b.readInt(4)); break;
                case 5: values[i] = Double.longBitsToDouble(b.readInt(8)); break;
                case 7: case 10: case 12: {
                    Object d = readBinaryDate(b, c.type == 10);
                    values[i] = d instanceof String ? zeroDate((String) d, c.type) : d;
                    break;
                }
                case 11: values[i] = readBinaryTime(b); break;
                default: values[i] = fromText(c, b.readLengthBytes());
            }
        }
        return values;
    }

    private Object readBinaryDate(PacketBuffer2 b, boolean dateOnly) throws PacketFormatException {
        int len = b.readByte();
        int y = 0, mo = 0, d = 0, h = 0, mi = 0, s = 0, micro = 0;
        if (len >= 4) { y = (int) b.readInt(2); mo = b.readByte(); d = b.readByte(); }
        if (len >= 7) { h = b.readByte(); mi = b.readByte(); s = b.readByte(); }
        if (len >= 11) micro = (int) b.readInt(4);
        if (y == 0 && mo == 0 && d == 0) return dateOnly ? "0000-00-00" : "0000-00-00 00:00:00";
        if (dateOnly) return Date.valueOf(java.time.LocalDate.of(y, mo, d));
        return Timestamp.valueOf(LocalDateTime.of(y, mo, d, h, mi, s, micro * 1000));
    }

    /** A TIME value as text, hours counting the days, e.g. "-26:05:09". */
    private String readBinaryTime(PacketBuffer2 b) throws PacketFormatException {
        int len = b.readByte();
        if (len == 0) return "00:00:00";
        boolean negative = b.readByte() == 1;
        long days = b.readInt(4);
        int h = b.readByte(), mi = b.readByte(), s = b.readByte();
        long micro = len >= 12 ? b.readInt(4) : 0;
        String t = String.format("%s%02d:%02d:%02d", negative ? "-" : "", days * 24 + h, mi, s);
        return micro > 0 ? t + String.format(".%06d", micro) : t;
    }

    private static Long bitValue(byte[] v) {
        long x = 0;
        for (byte b : v) x = (x << 8) | (b & 0xFF);
        return x;
    }

    private static boolean isBinary(Column c) {
        return c.charset == BINARY_CHARSET && c.type >= 249 && c.type <= 254 && c.type != 247 && c.type != 248;
    }

    private Object current(int column) throws SqlException {
        if (row == null) throw new SqlException("ResultSet", "There is no current row.");
        if (column < 0 || column >= row.length) {
            throw new SqlException("ResultSet", "Column index " + column + " is out of range.");
        }
        return row[column];
    }

    /** The value of a column (from 0) of the current row, in its natural Java type. */
    public Object getObject(int column) throws Exception {
        return current(column);
    }

    public Object getValue(int column) throws Exception {
        return current(column);
    }

    /** The value of a column (from 0) of the current row, converted to a java.sql.Types type. */
    public Object getValue(int column, int sqlType) throws Exception {
        return convert(current(column), sqlType);
    }

    public Object getColumnValue(int column, int sqlType) throws Exception {
        return getValue(column, sqlType);
    }

    static Object convert(Object v, int sqlType) throws SqlException {
        if (v == null) return null;
        try {
            switch (sqlType) {
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
                case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
                    return v instanceof byte[] ? new String((byte[]) v, "UTF-8")
                        : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(text(v));
                case Types.BIGINT:
                    return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(text(v));
                case Types.FLOAT: case Types.DOUBLE:
                    return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(text(v));
                case Types.REAL:
                    return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(text(v));
                case Types.DECIMAL: case Types.NUMERIC:
                    return v instanceof BigDecimal ? v : new BigDecimal(text(v));
                case Types.BIT: case Types.BOOLEAN:
                    return v instanceof Number ? ((Number) v).longValue() != 0
                        : OsUtils.parseBoolean(text(v), !"0".equals(text(v)));
                case Types.DATE:
                    return v instanceof Date ? v : v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : Date.valueOf(text(v));
                case Types.TIME:
                    return v instanceof Time ? v : v instanceof Timestamp ? new Time(((Timestamp) v).getTime()) : Time.valueOf(text(v));
                case Types.TIMESTAMP:
                    // the engine's date value, as CHECKCACHE and REPLICATE read it
                    return v instanceof DateCalculator ? v : new DateCalculator(v instanceof java.util.Date ? (java.util.Date) v : Timestamp.valueOf(text(v)));
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    return v instanceof byte[] ? v : text(v).getBytes("UTF-8");
                default:
                    return v;
            }
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException ex) {
            throw new SqlException("ResultSet", "The value '" + v + "' cannot be read as type " + sqlType + ".", ex);
        }
    }

    private static String text(Object v) {
        return v instanceof byte[] ? new String((byte[]) v, Charset.forName("UTF-8")) : v.toString().trim();
    }

    /** The java.sql.Types code of a column. */
    static int sqlType(Column c) {
        boolean bin = isBinary(c);
        switch (c.type) {
            case 0: case 246: return Types.DECIMAL;
            case 1: return c.length == 1 ? Types.BIT : Types.TINYINT;
            case 2: return Types.SMALLINT;
            case 3: return c.is(UNSIGNED_FLAG) ? Types.BIGINT : Types.INTEGER;
            case 9: case 13: return Types.INTEGER;
            case 4: return Types.REAL;
            case 5: return Types.DOUBLE;
            case 6: return Types.NULL;
            case 7: case 12: return Types.TIMESTAMP;
            case 8: return Types.BIGINT;
            case 10: return Types.DATE;
            case 11: return Types.TIME;
            case 16: return Types.BIT;
            case 249: case 250: case 251: case 252: return bin ? Types.LONGVARBINARY : Types.LONGVARCHAR;
            case 15: case 253: return bin ? Types.VARBINARY : Types.VARCHAR;
            case 254: return bin ? Types.BINARY : Types.CHAR;
            case 255: return Types.BINARY;
            default: return Types.VARCHAR;
        }
    }

    /** The columns of the result set; none for an update count. */
    public ColumnInfo[] getColumns() throws Exception {
        readMetadata();
        if (columns == null) return new ColumnInfo[0];
        ColumnInfo[] list = new ColumnInfo[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            int type = sqlType(c);
            int size = (int) Math.min(Integer.MAX_VALUE, c.length);
            List attributes = new ArrayList();
            attributes.add("SystemDataType");
            attributes.add(String.valueOf(c.type));
            list[i] = new ColumnInfo(i, c.schema, null, c.orgTable, c.table, c.name, c.name, type, 0, size, size, c.decimals,
                false, false, false, !c.is(NOT_NULL_FLAG), false, c.is(PRI_KEY_FLAG), c.is(AUTO_INCREMENT_FLAG),
                null, null, attributes);
        }
        return list;
    }

    public int getColumnCount() {
        return columns == null ? 0 : columns.length;
    }

    /** The rows read so far. */
    public int getRowCount() {
        return rowCount;
    }

    /** The rows changed by an update; -1 for a result set. */
    public int getAffectedRows() throws Exception {
        readMetadata();
        return affectedRows;
    }

    public Long getLastInsertId() throws Exception {
        readMetadata();
        return lastInsertId;
    }

    public int getUpdateCount() throws Exception {
        return getAffectedRows();
    }

    public int getStatus() {
        return status;
    }

    public void setOutOnly(boolean outOnly) {
        this.outOnly = outOnly;
    }

    public boolean isOutOnly() {
        return outOnly;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /** Reads past the rest of the reply, including further results, then frees the statement. */
    public void close() throws Exception {
        if (closed) return;
        closed = true;
        if (reader == null) return;
        try {
            consumeResults();
        } finally {
            if (statement != null) statement.release();
        }
    }

    private String encoding() {
        return session == null ? "UTF-8" : session.getEncoding();
    }

    private int capabilities() {
        return session == null ? 0 : session.getCapabilities();
    }
}
