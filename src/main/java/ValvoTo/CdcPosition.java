package ValvoTo;

/**
 * A change-capture position written as text: mysql_cdc:&lt;binary log file&gt;:&lt;offset&gt;.
 */
final class CdcPosition {
    private CdcPosition() {
    }

    /** The parts of a position: the prefix, the log file name and the offset, always three. */
    static String[] split(String position) {
        String[] parts = position.split(":", 3);
        String[] ret = new String[] {"", "", ""};
        System.arraycopy(parts, 0, ret, 0, parts.length);
        return ret;
    }
}
