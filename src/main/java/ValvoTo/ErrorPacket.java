package ValvoTo;

/**
 * An ERR packet of the server: error code, SQLSTATE and message.
 */
class ErrorPacket {
    private final int errorCode;
    private final String sqlState;
    private final String message;

    ErrorPacket(int errorCode, String sqlState, String message) {
        this.errorCode = errorCode;
        this.sqlState = sqlState;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }

    public String getSqlState() { return sqlState; }

    public String getMessage() { return message; }

    /** The message followed by the code and state, e.g. "Access denied ... (1045, 28000)". */
    public String getDescription() {
        return message + " (" + errorCode + (sqlState == null ? "" : ", " + sqlState) + ")";
    }

    /** The error as the driver raises it; code 1053 (server shutdown) has its own type. */
    public SqlException toException(String source) {
        return errorCode == 1053 ? new ServerShutdownException(source, getDescription())
                : new SqlException(source, getDescription(), sqlState, errorCode);
    }
}
