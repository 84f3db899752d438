package ValvoTo;

import java.util.Vector;

/**
 * The HPACK state of one HTTP/2 connection: the headers to send, the encoder and decoder tables,
 * SETTINGS_HEADER_TABLE_SIZE and the headers sent without indexing. It is its own settings object.
 */
class Http2Context {
    public Vector headers = new Vector();
    private final DynamicTable encoderTable = new DynamicTable();
    private final DynamicTable decoderTable = new DynamicTable();
    private int headerTableSize = 4096;
    private String connectionHeaders = "";
    private final StringBuffer log = new StringBuffer();

    public Http2Context getSettings() {
        return this;
    }

    public DynamicTable getEncoderTable() {
        return encoderTable;
    }

    public DynamicTable getDecoderTable() {
        return decoderTable;
    }

    public int getHeaderTableSize() {
        return headerTableSize;
    }

    public void setHeaderTableSize(int size) {
        headerTableSize = size;
    }

    /** Comma-separated names of the headers that never enter the tables. */
    public String getConnectionHeaders() {
        return connectionHeaders;
    }

    public void setConnectionHeaders(String names) {
        connectionHeaders = names == null ? "" : names;
    }

    public void addHeader(String name, String value) {
        headers.add(new HeaderField(name, value));
    }

    public void log(String message, String level) {
        log.append('[').append(level).append("] ").append(message).append("\r\n");
    }

    public String getLog() {
        return log.toString();
    }
}
