/*
 * Exercises two destination dialects. On an embedded Derby database, the first test fills a
 * temporary key table from createTempIndexTable and runs the statement from buildUpdateStatement
 * to flag the matching rows, then checks an insert with a null parameter and repeated drops. The
 * second test checks how OracleDialect rewrites LIMIT and OFFSET. Each dialect gets its settings
 * through props, and connect runs before any execute or translate call.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** REPLICATE destinations: the delete-tracking tables of ReplicatedAccess on Derby, Oracle's paging on its stand-in. */
class ReplicateDestinationTest {
    /**
     * Builds ConnectionProperties4 from alternating name and value arguments. Lookups ignore case
     * because the TreeMap uses CASE_INSENSITIVE_ORDER, so "database" and "Database" reach the same
     * entry, and a repeated name keeps the later value. Columns and logger come back null.
     */
    static ConnectionProperties4 props(String... pairs) {
        TreeMap<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]);
        return new ConnectionProperties4() {
            public String getProperty(String name) { return p.get(name); }
            public String[] getPropertyNames() { return p.keySet().toArray(new String[0]); }
            public ColumnInfo3[] getColumns(String catalog, String schema, String table) { return null; }
            public TraceSink getLogger() { return null; }
        };
    }

    @Test
    void marksTheRowsWhoseKeysWereRead() throws Exception {
        String db = java.nio.file.Files.createTempDirectory("replicate").resolve("dest").toString();
        // Opening with create=true creates the Derby database on disk before the dialect connects
        // to it; the connection is closed at once because only the created database is needed.
        java.sql.DriverManager.getConnection("jdbc:derby:" + db + ";create=true").close();
        DerbyDialect d = new DerbyDialect(props("Database", db));
        d.connect();
        d.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, NAME VARCHAR(20), SEEN INT)");
        d.execute("INSERT INTO ORDERS VALUES (1, 'a', 0), (2, 'b', 0), (3, 'c', 0)");
        TableRef orders = new TableRef((String) null, "APP", "ORDERS");
        // The key table is built for ORDERS with ID as its one key column; the test then fills it
        // with IDs 1 and 3 and hands its full name to buildUpdateStatement.
        TableRef keys = d.createTempIndexTable(orders, "SEEN", new ArrayList<String>(List.of("ID")));
        d.execute("INSERT INTO " + d.fullName(keys) + " VALUES (1), (3)");
        // The generated update must set SEEN to 1 on exactly the rows whose ID is in the key
        // table: rows 1 and 3 are marked and row 2 keeps 0, which the ordered query below checks.
        d.execute(d.buildUpdateStatement(orders, "SEEN", d.fullName(keys), new ArrayList<String>(List.of("ID"))));
        try (java.sql.ResultSet rs = d.connection.createStatement().executeQuery("SELECT ID FROM ORDERS WHERE SEEN = 1 ORDER BY ID")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(rs.next());
        }
        // a null is bound with its column's type, which Derby needs
        NodeList<NamedParam> params = new NodeList<NamedParam>();
        params.add(new NamedParam("ID", java.sql.Types.INTEGER, 4));
        params.add(new NamedParam("NAME", java.sql.Types.VARCHAR, null));
        // Expects an update count of 1: the row with ID 4 goes in with NAME null.
        assertEquals(1, d.execute(new Command(new NameParser("INSERT INTO ORDERS (ID, NAME) VALUES (?, ?)", null, StatementType.UNKNOWN), 1), params, 0));
        // The first drop removes the key table. A second drop with true passes even though the
        // table is gone, while false turns the same missing table into an error.
        d.dropTable(keys, true);
        d.dropTable(keys, true); // already gone: nothing to drop
        assertThrows(Exception.class, () -> d.dropTable(keys, false));
    }

    @Test
    void oraclePagesWithRownum() throws Exception {
        OracleDialect d = new OracleDialect(props("Server", "localhost", "Protocol", "TCP", "Port", "1521", "SID", "paging", "User", "sa", "Password", ""));
        d.connect();
        String sql = d.translateQuery(SqlParser.parse("SELECT ID FROM T LIMIT 2 OFFSET 10"));
        // LIMIT 2 OFFSET 10 becomes a filter on row_number with an exclusive lower bound of 10 and
        // an upper bound of 10 + 2 = 12, so only rows 11 and 12 pass.
        assertTrue(sql.endsWith("WHERE row_number > 10 and row_number <= 12"), sql);
        // A query without LIMIT or OFFSET gets no rownum wrapping.
        assertFalse(d.translateQuery(SqlParser.parse("SELECT ID FROM T")).contains("rownum"));
    }
}
