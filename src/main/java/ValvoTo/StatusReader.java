package ValvoTo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Reads the REPLICATE status table of a destination: whether it has the current layout, and the
 * rows of the tables that a request names.
 */
class StatusReader {
    private static final String[] COLUMNS = {"TableName", "LastModTime", "LastRunTime", "Status", "Info"};

    private final Config config;
    private final String tableName;

    public StatusReader(Config config, String tableName, TableInfo info) {
        this.config = config;
        this.tableName = tableName;
    }

    /** Whether the stored table lacks one of the current columns (a table of an older layout). */
    public boolean isOldVersion() throws Exception {
        try (Connection connection = StatusTable.connect(config);
             java.sql.Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0")) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            for (String c : COLUMNS) {
                boolean found = false;
                for (int i = 1; i <= md.getColumnCount() && !found; i++) found = c.equalsIgnoreCase(md.getColumnName(i));
                if (!found) return true;
            }
            return false;
        }
    }

    /**
     * The number of status rows of the request's table (all rows for REPLICATE ALL). The catalog
     * and schema qualify the table when given.
     */
    public int readStatus(ReplicateCommand request, String catalog, String schema) throws Exception {
        String table = (DriverUtils.isNullOrEmpty(schema) ? "" : schema + ".") + tableName;
        boolean all = request.isAllTables() || request.getName() == null;
        try (Connection connection = StatusTable.connect(config);
             PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM " + table + (all ? "" : " WHERE TableName = ?"))) {
            if (!all) ps.setString(1, StatusTable.keyOf(request));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
