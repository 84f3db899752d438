package ValvoTo;

/** Values that the REPLICATE status table shows: the ids of a run's source and destination and its query. */
final class ReplicateUtils {

    private ReplicateUtils() { }

    /** The source of the replication: the connection settings with secrets masked. */
    static String getSource(Config settings) {
        return settings == null ? "" : settings.getConnectionObject();
    }

    /** The destination: CacheConnection, or the embedded database in CacheLocation. */
    static String getDestination(Config settings) {
        if (settings == null) return "";
        String c = settings.getProperty("CacheConnection");
        if (!DriverUtils.isNullOrEmpty(c)) return c;
        String location = settings.getProperty("CacheLocation");
        return "derby:" + (DriverUtils.isNullOrEmpty(location) ? "" : location + "/") + ReplicateStatement.syncStatusDbFile;
    }

    /** The replicate id of a status row: its TableName value. */
    static String replicateId(Object[] values) {
        return values == null || values.length == 0 || values[0] == null ? null : values[0].toString();
    }

    /** An id that tells apart the same table replicated between other databases: a hash of all three. */
    static String buildId(String replicateId, String source, String destination) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest((replicateId + "\n" + source + "\n" + destination).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
        return sb.toString();
    }

    /** A text as an SQL string literal. */
    static String quote(String text) {
        return text == null ? "NULL" : SqlFormatter.quoteString(text);
    }

    /** A query as SQL text. */
    static String toText(SelectQuery query) {
        return SqlFormatter.format(query);
    }
}
