/*
 * Drives the driver through DriverManager against a MariaDB server and checks what CACHE,
 * REPLICATE and CHECKCACHE leave behind. Each test gets a fresh temporary directory as
 * CacheLocation. source() opens a connection with extra options and rebuilds jt_cr with two rows,
 * derby() opens the cache's Derby file directly, and count() and rows() read it. The update counts
 * the driver reports are then compared with what the cache or destination really holds. Later
 * tests also cover NULLs, MySQL column types, repair and composite keys.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CACHE, REPLICATE and CHECKCACHE through DriverManager, from MariaDB into the embedded Derby database of CacheLocation. */
class CacheReplicateTest {

    /**
     * The extra options are appended after CacheLocation, separated by ';'. Dropping and
     * recreating jt_cr on each call puts every test back at rows (1, 'one') and (2, 'two').
     */
    static Connection source(Path cache, String more) throws SQLException {
        Connection c = DriverManager.getConnection(JdbcTest.URL + "CacheLocation=" + cache + ";" + more);
        JdbcTest.run(c, "DROP TABLE IF EXISTS jt_cr", "CREATE TABLE jt_cr (id INT PRIMARY KEY, name VARCHAR(20))",
            "INSERT INTO jt_cr VALUES (1, 'one'), (2, 'two')");
        return c;
    }

    /**
     * Opens repl_sync_status.db under the cache directory with embedded Derby, to read what the
     * driver wrote there.
     */
    static Connection derby(Path cache) throws SQLException {
        return DriverManager.getConnection("jdbc:derby:" + cache.resolve("repl_sync_status.db"));
    }

    /**
     * The table text is pasted into the SQL, so callers may pass a WHERE clause too, as in
     * count(cache, "jt_cr WHERE name = 'TWO'").
     */
    static int count(Path cache, String table) throws SQLException {
        try (Connection d = derby(cache);
             ResultSet rs = d.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void cacheFillsTheCacheDatabaseAndCheckCacheFindsTheDifference(@TempDir Path cache) throws Exception {
        // a connection that takes the database as the schema leaves the next one's names as they were
        DriverManager.getConnection(JdbcTest.URL + "DatabaseIsSchema=true;").close();
        try (Connection c = source(cache, ""); Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("CACHE jt_cr_copy SELECT id, name FROM jt_cr")) {
                assertTrue(rs.next());
                // CACHE answers with a one-row result whose AFFECTED_ROWS holds the two copied
                // rows.
                assertEquals(2, rs.getInt("AFFECTED_ROWS"));
            }
            assertEquals(2, count(cache, "jt_cr_copy"));
            s.execute("CACHE jt_cr SELECT * FROM jt_cr");
            // CHECKCACHE gives an update count, not a result set: 0 while the cache matches the
            // source, then 1 once row 1 is gone from the source.
            assertFalse(s.execute("CHECKCACHE jt_cr AGAINST jt_cr"));
            assertEquals(0, s.getUpdateCount());
            s.execute("DELETE FROM jt_cr WHERE id = 1");
            assertFalse(s.execute("CHECKCACHE jt_cr AGAINST jt_cr"));
            assertEquals(1, s.getUpdateCount());
        }
    }

    @Test
    void replicateCopiesTheTableThenOnlyTheChanges(@TempDir Path cache) throws Exception {
        try (Connection c = source(cache, ""); Statement s = c.createStatement()) {
            // Adds a modified column that MariaDB sets on each insert and update.
            JdbcTest.run(c, "ALTER TABLE jt_cr ADD modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP");
            assertFalse(s.execute("REPLICATE jt_cr"));
            assertEquals(2, s.getUpdateCount());
            assertEquals(2, count(cache, "jt_cr"));
            // The pause of 1.2 seconds puts the new and changed rows' modified values past the
            // second of the first run, since this TIMESTAMP column keeps whole seconds.
            JdbcTest.run(c, "DO SLEEP(1.2)", "INSERT INTO jt_cr (id, name) VALUES (3, 'three')", "UPDATE jt_cr SET name = 'TWO' WHERE id = 2");
            assertFalse(s.execute("REPLICATE jt_cr"));
            // The count is 2, not the 3 rows now in the table: row 3 inserted and row 2 updated.
            assertEquals(2, s.getUpdateCount());
            assertEquals(3, count(cache, "jt_cr"));
            assertEquals(1, count(cache, "jt_cr WHERE name = 'TWO'"));
            // After both runs, the cache's replicate_status table holds exactly one row with
            // status 'S'.
            assertEquals(1, count(cache, "replicate_status WHERE status = 'S'"));
        }
    }

    @Test
    void replicateIntoEachDestinationThenOnlyTheChanges(@TempDir Path cache) throws Exception {
        // PG_PORT, when set, overrides the PostgreSQL port 5433.
        String pgPort = System.getenv().getOrDefault("PG_PORT", "5433");
        // Each entry pairs the options for the source connection with a JDBC URL that reads the
        // same destination directly. The CacheConnection values are wrapped in single quotes
        // because they carry their own ';'-separated settings.
        String[][] destinations = {
            {"CacheProvider=MariaDB;CacheConnection='" + JdbcTest.SERVER + "User=test;Password=test;Database=test';", JdbcTest.URL},
            {"CacheProvider=PostgreSQL;CacheConnection='Host=127.0.0.1;Port=" + pgPort + ";UserId=test;Password=test;Database=test';",
                "jdbc:postgresql://127.0.0.1:" + pgPort + "/test?user=test&password=test"},
            {"CacheProvider=Oracle;CacheConnection='Server=localhost;Protocol=TCP;Port=1521;SID=replicate';", "jdbc:oracle:thin:@localhost:1521:replicate"},
            {"CacheProvider=DB2;CacheConnection='Server=localhost;Port=50000;Database=repl';", "jdbc:db2://localhost:50000/repl"},
            {"CacheProvider=SQLServer;CacheConnection='jdbc:sqlserver://localhost:1433;databaseName=repl';", "jdbc:sqlserver://localhost:1433;databaseName=repl"},
            {"CacheProvider=Vertica;CacheConnection='jdbc:vertica://localhost:5433/repl';", "jdbc:vertica://localhost:5433/repl"},
            {"CacheProvider=Databricks;CacheConnection='jdbc:databricks://localhost:443/repl';", "jdbc:databricks://localhost:443/repl"}};
        for (String[] d : destinations) {
            try (Connection c = source(cache, d[0]); Statement s = c.createStatement();
                 Connection dst = DriverManager.getConnection(d[1]); Statement read = dst.createStatement()) {
                // The destination table is dropped first, so the first REPLICATE starts from
                // nothing and reports just the two source rows.
                read.execute("DROP TABLE IF EXISTS jt_cr_dst");
                // source() recreated jt_cr for this destination, so the modified column has to be
                // added again on each pass.
                JdbcTest.run(c, "ALTER TABLE jt_cr ADD modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP");
                assertFalse(s.execute("REPLICATE jt_cr_dst SELECT * FROM jt_cr"));
                assertEquals(2, s.getUpdateCount());
                JdbcTest.run(c, "DO SLEEP(1.2)", "INSERT INTO jt_cr (id, name) VALUES (3, 'three')", "UPDATE jt_cr SET name = 'TWO' WHERE id = 2");
                assertFalse(s.execute("REPLICATE jt_cr_dst SELECT * FROM jt_cr"));
                assertEquals(2, s.getUpdateCount());
                try (ResultSet rs = read.executeQuery("SELECT name FROM jt_cr_dst ORDER BY id")) {
                    // Ordered by id, the destination must read one, TWO and three: the insert and
                    // the update both arrived, and nothing extra did.
                    for (String name : new String[] {"one", "TWO", "three"}) {
                        assertTrue(rs.next());
                        assertEquals(name, rs.getString(1));
                    }
                    assertFalse(rs.next());
                }
            }
        }
    }

    @Test
    void offlineAnswersFromTheCacheAndRefusesReplicate(@TempDir Path cache) throws Exception {
        try (Connection c = source(cache, ""); Statement s = c.createStatement()) {
            s.execute("CACHE jt_cr SELECT * FROM jt_cr");
            s.execute("INSERT INTO jt_cr VALUES (3, 'three')");
        }
        // Reopens with Offline=true on the same cache directory: the count is 2, the cached rows,
        // though the source now has 3.
        try (Connection c = DriverManager.getConnection(JdbcTest.URL + "CacheLocation=" + cache + ";Offline=true;"); Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM jt_cr")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            // In offline mode, REPLICATE is refused with an SQLException whose message contains
            // "does not allow".
            SQLException e = assertThrows(SQLException.class, () -> s.execute("REPLICATE jt_cr"));
            assertTrue(e.getMessage().contains("does not allow"), e.getMessage());
        }
    }

    /** The rows of a query, each as its columns' values joined by '|'. */
    static String rows(Connection c, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Each column but the last ends in '|' and the last in ';', and a SQL NULL appends
                // the text null, so a row (2, NULL) reads "2|null;".
                for (int i = 1; i <= n; i++) out.append(rs.getString(i)).append(i < n ? "|" : ";");
            }
        }
        return out.toString();
    }

    @Test
    void cacheAndReplicateKeepNullsAndMysqlTypes(@TempDir Path cache) throws Exception {
        try (Connection c = DriverManager.getConnection(JdbcTest.URL + "CacheLocation=" + cache + ";"); Statement s = c.createStatement()) {
            JdbcTest.run(c, "DROP TABLE IF EXISTS jt_cr_t", "CREATE TABLE jt_cr_t (id INT PRIMARY KEY, t TINYINT, x TEXT, b BIT(1), n VARCHAR(20))",
                "INSERT INTO jt_cr_t VALUES (1, 7, 'text', b'1', NULL), (2, NULL, NULL, NULL, 'two')");
            s.execute("CACHE jt_cr_tc SELECT * FROM jt_cr_t");
            s.execute("REPLICATE jt_cr_tr SELECT * FROM jt_cr_t");
            try (Connection d = derby(cache)) {
                // The second source row is NULL in every column but id and n, and both copies must
                // keep those as null.
                String expected = "1|7|text|1|null;2|null|null|null|two;", select = "SELECT id, t, x, b, n FROM ";
                assertEquals(expected, rows(c, select + "jt_cr_t ORDER BY id"));
                // The cached BIT(1) value may read back as true, so it is turned into 1 before
                // comparing; no other value here contains true.
                assertEquals(expected, rows(d, select + "jt_cr_tc ORDER BY id").replace("true", "1"));
                assertEquals(expected, rows(d, select + "jt_cr_tr ORDER BY id").replace("true", "1"));
            }
        }
    }

    @Test
    void checkCacheRepairsAndANarrowerCacheRuns(@TempDir Path cache) throws Exception {
        try (Connection c = DriverManager.getConnection(JdbcTest.URL + "CacheLocation=" + cache + ";"); Statement s = c.createStatement()) {
            JdbcTest.run(c, "DROP TABLE IF EXISTS jt_cr_c", "CREATE TABLE jt_cr_c (id INT PRIMARY KEY, name VARCHAR(20), qty INT)",
                "INSERT INTO jt_cr_c VALUES (1, 'one', 1), (2, 'two', 2), (3, 'three', 3)");
            s.execute("CACHE jt_cr_c SELECT * FROM jt_cr_c");
            try (Connection d = derby(cache)) {
                // The cache is changed directly: row 2 removed and row 9 added, two differences
                // that WITH REPAIR reports and undoes.
                JdbcTest.run(d, "DELETE FROM jt_cr_c WHERE id = 2", "INSERT INTO jt_cr_c VALUES (9, 'nine', 9)");
                assertFalse(s.execute("CHECKCACHE jt_cr_c AGAINST jt_cr_c WITH REPAIR"));
                assertEquals(2, s.getUpdateCount());
                assertEquals("1|one|1;2|two|2;3|three|3;", rows(d, "SELECT id, name, qty FROM jt_cr_c ORDER BY id"));
                JdbcTest.run(c, "UPDATE jt_cr_c SET name = 'ONE' WHERE id = 1");
                // CACHE into the existing three-column table with only id and name still runs, and
                // the new name of row 1 shows up.
                s.execute("CACHE jt_cr_c SELECT id, name FROM jt_cr_c");
                assertEquals("1|ONE;2|two;3|three;", rows(d, "SELECT id, name FROM jt_cr_c ORDER BY id"));
            }
            // the keys ('1', '23') and ('12', '3') are told apart
            JdbcTest.run(c, "DROP TABLE IF EXISTS jt_cr_k", "CREATE TABLE jt_cr_k (a VARCHAR(5), b VARCHAR(5), n INT, PRIMARY KEY (a, b))",
                "INSERT INTO jt_cr_k VALUES ('1', '23', 1), ('12', '3', 2)");
            s.execute("CACHE jt_cr_k SELECT * FROM jt_cr_k");
            JdbcTest.run(c, "DELETE FROM jt_cr_k WHERE a = '12'");
            // Joining the key parts with no separator would make both keys 123; the count of 1
            // after deleting ('12', '3') depends on keeping them apart.
            assertFalse(s.execute("CHECKCACHE jt_cr_k AGAINST jt_cr_k"));
            assertEquals(1, s.getUpdateCount());
        }
    }
}
