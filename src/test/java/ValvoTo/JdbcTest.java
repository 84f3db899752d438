/*
 * Exercises the driver end to end through DriverManager against a live local server. Each test
 * opens its own connections from the shared URL, builds the tables or procedures it needs with
 * run, and then asserts on results, counts, metadata or error texts. The first tests cover the
 * plain JDBC path: connecting, queries, prepared and batched DML, callable statements,
 * transactions, errors, logging, pooling and a binary-log download. The later tests set
 * QueryPassthrough=false so the driver's own engine parses and rebuilds each statement, and check
 * functions, joins, PIVOT, UNPIVOT, CROSS APPLY and system tables. The rows helper flattens a
 * result into comma-joined strings so a whole result compares with one assertEquals.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The JDBC objects of the driver, through DriverManager, against the MariaDB of scripts/mariadb.sh. */
class JdbcTest {
    /**
     * The port comes from MARIADB_PORT when that variable is set, else 3307; the text is a
     * semicolon-separated list of Key=Value pairs rather than a host URL.
     */
    static final String SERVER = "Server=127.0.0.1;Port=" + System.getenv().getOrDefault("MARIADB_PORT", "3307") + ";";
    /**
     * URL ends in a semicolon, so tests add options by plain concatenation, as in URL +
     * "BatchSize=2;", and every added option must end in its own semicolon.
     */
    static final String URL = "jdbc:mysql:" + SERVER + "User=test;Password=test;Database=test;";

    /**
     * Returns a new connection on each call; the caller owns it and closes it, which the tests do
     * with try-with-resources.
     */
    static Connection open() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /**
     * Runs each SQL text in order on one Statement and ignores any result sets or counts; the
     * first failing text throws, and the texts after it do not run.
     */
    static void run(Connection c, String... sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String q : sql) s.execute(q);
        }
    }

    @Test
    void connectAndCloseAndWrongPassword() throws Exception {
        // Not opened in try-with-resources because the test closes it by hand and then checks
        // isClosed.
        Connection c = open();
        assertTrue(c.isWrapperFor(MysqlConnection.class));
        // The isValid timeout is in seconds, so this waits at most five seconds for the server to
        // answer.
        assertTrue(c.isValid(5));
        // The Database= option of URL becomes the connection's current catalog.
        assertEquals("test", c.getCatalog());
        c.close();
        assertTrue(c.isClosed());
        // Same server and user with a wrong password: the server refuses the login, and its
        // message text reaches the SQLException.
        SQLException wrong = assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:mysql:" + SERVER + "User=test;Password=wrong;Database=test;"));
        assertTrue(wrong.getMessage().contains("Access denied"), wrong.getMessage());
    }

    @Test
    void queryGivesRowsTypesAndMetadata() throws Exception {
        try (Connection c = open()) {
            // Drops the table first so rows from an earlier run cannot change the counts; row 2
            // has NULL price and date so the NULL path is read too.
            run(c, "DROP TABLE IF EXISTS jt_query",
                "CREATE TABLE jt_query (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, price DECIMAL(10,2), made DATE)",
                "INSERT INTO jt_query VALUES (1, 'bolt', 2.50, '2024-03-01'), (2, 'nut', NULL, NULL)");
            // Name is selected under the alias label, so the metadata check below shows that
            // getColumnLabel returns the alias, not the column name.
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id, name AS label, price, made FROM jt_query ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(4, md.getColumnCount());
                assertEquals("label", md.getColumnLabel(2));
                assertEquals(Types.INTEGER, md.getColumnType(1));
                assertEquals(Types.DECIMAL, md.getColumnType(3));
                // Name was declared NOT NULL, which makes it columnNoNulls.
                assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(2));
                assertTrue(rs.next());
                assertEquals(1, rs.getInt("id"));
                assertEquals("bolt", rs.getString(2));
                // DECIMAL(10,2) keeps scale 2, and BigDecimal.equals also compares scale, so the
                // value must come back as 2.50; a value of 2.5 would fail this check.
                assertEquals(new BigDecimal("2.50"), rs.getBigDecimal("price"));
                assertEquals(java.sql.Date.valueOf("2024-03-01"), rs.getDate(4));
                assertTrue(rs.next());
                // For SQL NULL getBigDecimal returns null, and wasNull then reports that the last
                // column read was NULL.
                assertNull(rs.getBigDecimal(3));
                assertTrue(rs.wasNull());
                assertFalse(rs.next());
            }
            // a zero date reads as NULL with ZeroDatesToNull (the default), as its text without
            String zero = "SELECT CAST('0000-00-00' AS DATE)";
            // The empty sql_mode lifts the server's zero-date restrictions for this session, so
            // the cast yields a zero date for the driver to map.
            run(c, "SET SESSION sql_mode = ''");
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(zero)) {
                assertTrue(rs.next());
                assertNull(rs.getObject(1));
            }
        }
        // A second connection with ZeroDatesToNull=False; session variables do not carry over
        // between connections, so sql_mode is cleared again here.
        try (Connection c = DriverManager.getConnection(URL + "ZeroDatesToNull=False;"); Statement s = c.createStatement()) {
            run(c, "SET SESSION sql_mode = ''");
            try (ResultSet rs = s.executeQuery("SELECT CAST('0000-00-00' AS DATE)")) {
                assertTrue(rs.next());
                // With the mapping off, getString gives the zero date's text.
                assertEquals("0000-00-00", rs.getString(1));
            }
        }
    }

    @Test
    void preparedInsertUpdateDeleteAndBatch() throws Exception {
        // A temp file receives the driver's trace; it is read back once the connection has closed
        // and is deleted at the end.
        java.nio.file.Path log = java.nio.file.Files.createTempFile("jdbctest", ".log");
        // BatchSize=2 splits a batch into chunks of at most two rows, and Verbosity=2 makes those
        // chunks show up in the log.
        try (Connection c = DriverManager.getConnection(URL + "BatchSize=2;Logfile=" + log + ";Verbosity=2;")) {
            // A freshly created AUTO_INCREMENT table starts at 1, which the generated-key check
            // relies on.
            run(c, "DROP TABLE IF EXISTS jt_dml", "CREATE TABLE jt_dml (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), qty INT)");
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO jt_dml (name, qty) VALUES (?, ?)")) {
                ins.setString(1, "first");
                ins.setInt(2, 5);
                assertEquals(1, ins.executeUpdate());
                // The key comes back from the PreparedStatement's getGeneratedKeys.
                try (ResultSet keys = ins.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    assertEquals(1L, keys.getLong(1));
                }
                // Three rows with BatchSize=2 go out as a batch of 2 and then a batch of 1, yet
                // executeBatch still returns one count per added row, {1, 1, 1}.
                for (int i = 0; i < 3; i++) {
                    ins.setString(1, "batch" + i);
                    ins.setInt(2, i);
                    ins.addBatch();
                }
                assertArrayEquals(new int[] {1, 1, 1}, ins.executeBatch());
            }
            // LIKE 'batch%' matches the three batch rows, whose qty values 0, 1 and 2 become 10,
            // 11 and 12.
            try (PreparedStatement upd = c.prepareStatement("UPDATE jt_dml SET qty = qty + ? WHERE name LIKE ?")) {
                upd.setInt(1, 10);
                upd.setString(2, "batch%");
                assertEquals(3, upd.executeUpdate());
            }
            try (Statement s = c.createStatement()) {
                // Deleting 'first' (qty 5) leaves the three batch rows: COUNT 3 and SUM 10 + 11 +
                // 12 = 33.
                assertEquals(1, s.executeUpdate("DELETE FROM jt_dml WHERE name = 'first'"));
                try (ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(qty) FROM jt_dml")) {
                    assertTrue(rs.next());
                    assertEquals(3, rs.getInt(1));
                    assertEquals(33, rs.getInt(2));
                }
            }
        }
        // Read after the try block has closed the connection; both chunk sizes must appear in the
        // trace.
        String text = new String(java.nio.file.Files.readAllBytes(log), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(text.contains("Executing a batch of 2") && text.contains("Executing a batch of 1"), text);
        java.nio.file.Files.delete(log);
    }

    @Test
    void databaseMetadataListsTablesColumnsAndKeys() throws Exception {
        try (Connection c = open()) {
            // The child table goes first because its foreign key references jt_parent.
            run(c, "DROP TABLE IF EXISTS jt_child", "DROP TABLE IF EXISTS jt_parent",
                "CREATE TABLE jt_parent (id INT PRIMARY KEY, title VARCHAR(20))",
                "CREATE TABLE jt_child (id INT PRIMARY KEY, parent_id INT, CONSTRAINT fk_jt_parent FOREIGN KEY (parent_id) REFERENCES jt_parent (id))");
            DatabaseMetaData md = c.getMetaData();
            List<String> tables = new ArrayList<>();
            // The table pattern is a LIKE pattern, so other tables named jt_ may come back; only
            // the presence of the two tables is checked.
            try (ResultSet rs = md.getTables("test", null, "jt_%", null)) {
                while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
            }
            assertTrue(tables.contains("jt_parent") && tables.contains("jt_child"), tables.toString());
            // Columns come back in their table order, id then title, and the pattern % takes every
            // column, so exactly two rows are expected.
            try (ResultSet rs = md.getColumns("test", null, "jt_parent", "%")) {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertTrue(rs.next());
                assertEquals("title", rs.getString("COLUMN_NAME"));
                // COLUMN_SIZE carries the VARCHAR(20) length.
                assertEquals(20, rs.getInt("COLUMN_SIZE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getPrimaryKeys("test", null, "jt_parent")) {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
            }
            // getImportedKeys lists the foreign keys that jt_child holds, naming the referenced
            // table and the referencing column.
            try (ResultSet rs = md.getImportedKeys("test", null, "jt_child")) {
                assertTrue(rs.next());
                assertEquals("jt_parent", rs.getString("PKTABLE_NAME"));
                assertEquals("parent_id", rs.getString("FKCOLUMN_NAME"));
            }
        }
        // With DatabaseIsSchema=true the databases are reported as schemas, so getTables passes a
        // null catalog and "test" as its schema pattern.
        try (Connection c = DriverManager.getConnection(URL + "DatabaseIsSchema=true;")) {
            List<String> schemas = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getSchemas()) {
                while (rs.next()) schemas.add(rs.getString("TABLE_SCHEM"));
            }
            assertTrue(schemas.contains("test"), schemas.toString());
            try (ResultSet rs = c.getMetaData().getTables(null, "test", "jt_parent", null)) {
                assertTrue(rs.next());
                assertEquals("test", rs.getString("TABLE_SCHEM"));
            }
        }
    }

    @Test
    void callWithInAndOutParameters() throws Exception {
        try (Connection c = open()) {
            run(c, "DROP PROCEDURE IF EXISTS jt_add",
                "CREATE PROCEDURE jt_add(IN a INT, IN b INT, OUT total INT) BEGIN SET total = a + b; END");
            // JDBC escape syntax for a procedure call, with one marker per parameter of jt_add.
            try (CallableStatement call = c.prepareCall("{call jt_add(?, ?, ?)}")) {
                call.setInt(1, 2);
                call.setInt(2, 40);
                // The third parameter is OUT and is registered before execute so its value can be
                // read afterwards.
                call.registerOutParameter(3, Types.INTEGER);
                call.execute();
                // 2 + 40 = 42, read once by position and once by the parameter name the procedure
                // declares.
                assertEquals(42, call.getInt(3));
                assertEquals(42, call.getInt("total"));
            }
            // a procedure's result sets one after another, then its OUT value
            run(c, "DROP PROCEDURE IF EXISTS jt_two", "CREATE PROCEDURE jt_two(IN x INT, OUT y INT) BEGIN SELECT x AS a; SELECT x + 1 AS b; SET y = x * 10; END");
            try (CallableStatement call = c.prepareCall("{call jt_two(?, ?)}")) {
                call.setInt(1, 5);
                call.registerOutParameter(2, Types.INTEGER);
                // execute returns true because the procedure's first result is a result set.
                assertTrue(call.execute());
                // This result set is left outside try-with-resources so the test can see
                // getMoreResults close it.
                ResultSet first = call.getResultSet();
                assertTrue(first.next());
                assertEquals(5, first.getInt("a"));
                // Moving on to the next result closes the current one, as the isClosed check below
                // confirms.
                assertTrue(call.getMoreResults());
                try (ResultSet second = call.getResultSet()) {
                    assertTrue(second.next());
                    assertEquals(6, second.getInt("b"));
                }
                assertTrue(first.isClosed());
                // No third result set: after the two SELECTs only the OUT value is left, 5 * 10 =
                // 50.
                assertFalse(call.getMoreResults());
                assertEquals(50, call.getInt(2));
            }
            // a CALL with its arguments written in the text; a user variable needs AllowUserVariables
            run(c, "DROP PROCEDURE IF EXISTS jt_twice", "CREATE PROCEDURE jt_twice(IN x INT, IN s VARCHAR(10)) SELECT x * 2, CONCAT(s, '!')");
            // The CALL text carries literal arguments, and executeQuery returns the procedure's
            // single result set.
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("CALL jt_twice(21, 'hi')")) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
                assertEquals("hi!", rs.getString(2));
                // Named arguments may come in a different order from the procedure's: @x = 4 gives
                // 4 * 2 = 8.
                try (ResultSet named = s.executeQuery("EXEC jt_twice @s = 'yo', @x = 4")) {
                    assertTrue(named.next());
                    assertEquals(8, named.getInt(1));
                }
                SQLException variable = assertThrows(SQLException.class, () -> s.execute("CALL jt_add(2, 3, @t)"));
                assertTrue(variable.getMessage().contains("do not match"), variable.getMessage());
            }
        }
    }

    @Test
    void commitKeepsAndRollbackDrops() throws Exception {
        try (Connection c = open()) {
            // ENGINE=InnoDB gives a transactional table, so the rollback can undo the second
            // insert.
            run(c, "DROP TABLE IF EXISTS jt_tx", "CREATE TABLE jt_tx (id INT PRIMARY KEY) ENGINE=InnoDB");
            // With auto-commit off, each insert stays pending until commit or rollback.
            c.setAutoCommit(false);
            run(c, "INSERT INTO jt_tx VALUES (1)");
            c.commit();
            run(c, "INSERT INTO jt_tx VALUES (2)");
            c.rollback();
            c.setAutoCommit(true);
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM jt_tx")) {
                assertTrue(rs.next());
                // Only row 1, which was committed, remains; row 2 was rolled back.
                assertEquals(1, rs.getInt(1));
            }
            // Back in auto-commit mode an explicit commit is an error, as JDBC requires.
            assertThrows(SQLException.class, c::commit);
        }
    }

    @Test
    void unknownTableAndClosedStatementFail() throws Exception {
        try (Connection c = open()) {
            // Kept out of try-with-resources because the test closes it itself to check use after
            // close.
            Statement s = c.createStatement();
            SQLException missing = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM jt_no_such_table"));
            // The error text names the missing table.
            assertTrue(missing.getMessage().contains("jt_no_such_table"), missing.getMessage());
            s.close();
            // A closed Statement refuses further work with a message saying it is closed.
            SQLException closed = assertThrows(SQLException.class, () -> s.executeQuery("SELECT 1"));
            assertTrue(closed.getMessage().contains("closed"), closed.getMessage());
        }
    }

    @Test
    void logfileGetsTheConnectionsStatementsByVerbosity() throws Exception {
        // One temp directory holds both log files and serves as CacheLocation.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("jdbctest");
        // Indexed by verbosity, so only entries 1 and 3 are filled.
        String[] text = new String[4];
        // Verbosity 1 and 3 are compared: the lower level should log connecting but not the
        // statements run.
        for (int v : new int[] {1, 3}) {
            java.nio.file.Path log = dir.resolve("v" + v + ".log");
            // PoolMaxSize=1 with two connections opened one after the other makes the second open
            // take the pooled connection back, which Verbosity 3 logs as reuse.
            String url = URL + "Logfile=" + log + ";Verbosity=" + v + ";UseConnectionPooling=true;PoolMaxSize=1;CacheLocation=" + dir + ";";
            for (int i = 0; i < 2; i++) {
                try (Connection c = DriverManager.getConnection(url)) {
                    // IF NOT EXISTS lets all four runs share the table; the CACHE statement
                    // produces the result-set events checked at the end.
                    run(c, "SELECT 1", "CREATE TABLE IF NOT EXISTS jt_log (id INT PRIMARY KEY)", "CACHE jt_log SELECT * FROM jt_log");
                }
            }
            // Read after both connections of this verbosity have been closed.
            text[v] = new String(java.nio.file.Files.readAllBytes(log), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertTrue(text[1].contains("Connected to"), text[1]);
        assertFalse(text[1].contains("Executing: SELECT 1"), text[1]);
        assertTrue(text[3].contains("Executing: SELECT 1"), text[3]);
        assertTrue(text[3].contains("Reusing pooled connection"), text[3]);
        // statement events of CACHE go through the connection's TraceLogger, by the same Verbosity
        assertFalse(text[1].contains("Retrieving the live ResultSet is finished"), text[1]);
        assertTrue(text[3].contains("Retrieving the live ResultSet is finished"), text[3]);
    }

    /**
     * Returns the server's id for the session behind c, so two Connection objects can be checked
     * for sharing one server connection.
     */
    static Object connectionId(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT CONNECTION_ID()")) {
            assertTrue(rs.next());
            return rs.getObject(1);
        }
    }

    @Test
    void poolingHandsBackTheSameServerConnection() throws Exception {
        // At most one pooled connection, and PoolWaitTime=1 so a second request gives up quickly
        // instead of waiting.
        String pooled = URL + "UseConnectionPooling=true;PoolMaxSize=1;PoolWaitTime=1;";
        Connection first = DriverManager.getConnection(pooled);
        Object id = connectionId(first);
        // While first is held the pool is full, so a second open fails with a message naming
        // PoolMaxSize.
        SQLException full = assertThrows(SQLException.class, () -> DriverManager.getConnection(pooled));
        assertTrue(full.getMessage().contains("PoolMaxSize"), full.getMessage());
        // Closing a pooled connection hands the server connection back to the pool instead of
        // ending it.
        first.close();
        try (Connection second = DriverManager.getConnection(pooled)) {
            // An equal CONNECTION_ID shows the pool handed back the same server session.
            assertEquals(id, connectionId(second));
        }
    }

    @Test
    void binlogDumpProcedureDownloadsTheFile() throws Exception {
        // A temp directory that receives the downloaded file; it is emptied and removed in
        // finally.
        java.io.File dir = java.nio.file.Files.createTempDirectory("binlog").toFile();
        try (Connection c = open()) {
            // Writing a row makes sure the current binary log holds an event naming t_binlog.
            run(c, "CREATE TABLE IF NOT EXISTS t_binlog (id INT)", "INSERT INTO t_binlog VALUES (1)");
            String file = null;
            // Keeps the last file listed, the newest, which holds the insert just made.
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SHOW BINARY LOGS")) {
                while (rs.next()) file = rs.getString(1);
            }
            // The procedure writes the named log file into the directory given as its last
            // argument, under the same file name, as the read below expects.
            try (CallableStatement cs = c.prepareCall("CALL SYS_COM_BINLOG_DUMP(?, ?, ?, ?)")) {
                cs.setInt(1, 4242);
                cs.setString(2, file);
                cs.setInt(3, 4);
                cs.setString(4, dir.getPath());
                cs.execute();
            }
            byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(dir, file).toPath());
            assertArrayEquals(new byte[]{(byte) 0xfe, 'b', 'i', 'n'}, java.util.Arrays.copyOf(data, 4));
            assertEquals(15, data[4 + 4]); // the first event is the format description
            // ISO-8859-1 maps each byte to one char, so the table name can be searched for in the
            // raw bytes.
            assertTrue(new String(data, "ISO-8859-1").contains("t_binlog"));
        } finally {
            // A directory is only deleted once empty, so its files go first.
            for (java.io.File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    @Test
    void engineRebuildsStatementsWithoutPassthrough() throws Exception {
        // QueryPassthrough=false sends statements through the driver's engine, which rebuilds them
        // before the server runs them.
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;")) {
            run(c, "DROP TABLE IF EXISTS jt_eng_b", "DROP TABLE IF EXISTS jt_eng_a",
                "CREATE TABLE jt_eng_a (id INT PRIMARY KEY, name VARCHAR(20))", "CREATE TABLE jt_eng_b (a_id INT, qty INT)",
                "INSERT INTO jt_eng_a VALUES (1, 'one'), (2, 'two'), (3, 'three')",
                "INSERT INTO jt_eng_b VALUES (1, 5), (1, 7), (3, 1)");
            try (Statement s = c.createStatement()) {
                // UPDATE, the prepared INSERT and DELETE each report one affected row through the
                // engine as on the plain path.
                assertEquals(1, s.executeUpdate("UPDATE jt_eng_a SET name = 'ONE' WHERE id = 1"));
                try (PreparedStatement p = c.prepareStatement("INSERT INTO jt_eng_a (id, name) VALUES (?, ?)")) {
                    p.setInt(1, 4);
                    p.setString(2, "four");
                    assertEquals(1, p.executeUpdate());
                }
                assertEquals(1, s.executeUpdate("DELETE FROM jt_eng_a WHERE id = 4"));
                // the server's id of a new row comes back through the engine's INSERT too
                run(c, "DROP TABLE IF EXISTS jt_eng_c", "CREATE TABLE jt_eng_c (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
                assertEquals(1, s.executeUpdate("INSERT INTO jt_eng_c (name) VALUES ('x')", Statement.RETURN_GENERATED_KEYS));
                try (ResultSet keys = s.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    assertEquals(1, keys.getLong(1));
                }
                // Trace: id 1, now ONE, joins qty 5 and 7 for 12; id 3 joins qty 1; id 2 has no
                // rows in jt_eng_b; ORDER BY total DESC LIMIT 1 keeps ONE with 12.
                try (ResultSet rs = s.executeQuery("SELECT a.name, SUM(b.qty) AS total FROM jt_eng_a a JOIN jt_eng_b b ON a.id = b.a_id"
                        + " WHERE UPPER(a.name) <> 'TWO' GROUP BY a.name ORDER BY total DESC LIMIT 1")) {
                    assertTrue(rs.next());
                    assertEquals("ONE", rs.getString(1));
                    assertEquals(12, rs.getInt("total"));
                    assertFalse(rs.next());
                }
                // STDEV is the sample deviation: ids 1 and 3 have mean 2, squared deviations 1 + 1
                // = 2 over n - 1 = 1, giving sqrt(2).
                try (ResultSet rs = s.executeQuery("SELECT LEN(name), STDEV(id) FROM jt_eng_a WHERE id IN (1, 3)")) {
                    assertTrue(rs.next());
                    assertEquals(3, rs.getInt(1));
                    assertEquals(Math.sqrt(2), rs.getDouble(2), 1e-4);
                }
                // a UNION in FROM is resolved as one derived table
                assertEquals(List.of("1", "3"), rows(s, "SELECT * FROM (SELECT a_id FROM jt_eng_b UNION SELECT a_id FROM jt_eng_b) q ORDER BY a_id", "a_id"));
                // The error names the unknown column.
                SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nosuch FROM jt_eng_a"));
                assertTrue(e.getMessage().contains("Unknown column 'nosuch'"), e.getMessage());
            }
        }
    }

    @Test
    void engineResolvesAndEvaluatesWhatMysqlLacks() throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = c.createStatement()) {
            // Trace for the query below: row 3, 'zzz' on 2024-02-28, gives CHARINDEX 0 (no 'b'),
            // DATEADD 2024-03-01 across the leap day, DATEDIFF 12 to 2024-03-11 and SPLIT part 1
            // 'zzz'; row 2, 'xbz,q' on 2024-03-05, gives 2, 2024-03-07, 6 and 'xbz', so CHARINDEX
            // and SPLIT count from 1.
            run(c, "DROP TABLE IF EXISTS jt_pl_a", "DROP TABLE IF EXISTS jt_pl_b",
                "CREATE TABLE jt_pl_a (id INT PRIMARY KEY, name VARCHAR(40), d DATE)", "CREATE TABLE jt_pl_b (id INT PRIMARY KEY, a_id INT)",
                "INSERT INTO jt_pl_a VALUES (1, 'abc,def', '2024-03-01'), (2, 'xbz,q', '2024-03-05'), (3, 'zzz', '2024-02-28')",
                "INSERT INTO jt_pl_b VALUES (10, 1), (12, 3)");
            // the functions go to the engine, their arguments to the server, WHERE and ORDER BY too
            assertEquals(List.of("3,0,2024-03-01,12,zzz", "2,2,2024-03-07,6,xbz"), rows(s, "SELECT id, CHARINDEX('b', name) AS pos,"
                + " DATEADD('day', 2, d) AS later, DATEDIFF(day, d, '2024-03-11') AS days, SPLIT(name, ',', 1) AS first"
                + " FROM jt_pl_a WHERE id > 1 ORDER BY id DESC", "id", "pos", "later", "days", "first"));
            // %f is microseconds: .000500 is half a millisecond, not half a second
            try (ResultSet rs = s.executeQuery("SELECT STRTODATE('2020-01-02 10:11:12.000500', '%Y-%m-%d %H:%i:%s.%f') AS t")) {
                assertTrue(rs.next());
                assertEquals("2020-01-02 10:11:12", rs.getString("t"));
            }
            // the unqualified columns of a join are resolved against every table of it
            assertEquals(List.of("abc,def,10", "zzz,12"), rows(s, "SELECT name, b.id FROM jt_pl_a a JOIN jt_pl_b b ON a.id = a_id ORDER BY b.id", "name", "id"));
            // parameters are not columns of the join; an engine function's argument takes its marker in order
            try (PreparedStatement p = c.prepareStatement("SELECT CHARINDEX(?, name) AS pos, b.id FROM jt_pl_a a JOIN jt_pl_b b ON a.id = a_id WHERE b.id > ?")) {
                // Marker 1 feeds CHARINDEX and marker 2 the WHERE: only b.id 12 passes, joined to
                // row 3 'zzz', where 'z' sits at position 1.
                p.setString(1, "z");
                p.setInt(2, 10);
                try (ResultSet rs = p.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(1, rs.getInt("pos"));
                    assertEquals(12, rs.getInt("id"));
                    assertFalse(rs.next());
                }
            }
            // Both tables have an id column, so an unqualified id in the join cannot be resolved.
            SQLException ambiguous = assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM jt_pl_a a JOIN jt_pl_b b ON a.id = a_id"));
            assertTrue(ambiguous.getMessage().contains("Ambiguous column name 'id'"), ambiguous.getMessage());
            SQLException unknown = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM jt_pl_nosuch"));
            assertTrue(unknown.getMessage().contains("Unknown table 'jt_pl_nosuch'"), unknown.getMessage());
            // After GROUP BY id, name is neither grouped nor aggregated, so ordering by it is
            // refused.
            SQLException grouped = assertThrows(SQLException.class, () -> s.executeQuery("SELECT COUNT(*) FROM jt_pl_a GROUP BY id ORDER BY name"));
            assertTrue(grouped.getMessage().contains("name' is invalid in the ORDER BY clause"), grouped.getMessage());
            // an aggregate OVER (PARTITION BY ...) becomes a join with the grouped query
            assertEquals(List.of("1,10", "2,22", "2,22", "3,12"), rows(s, "SELECT a.id, SUM(b.id) OVER (PARTITION BY a.name) AS total"
                + " FROM jt_pl_a a JOIN jt_pl_b b ON a.id = b.a_id OR a.id = 2 ORDER BY a.id", "id", "total"));
            // The ON clause a.id = b.a_id OR a.id = 2 yields (1,10), (2,10), (2,12) and (3,12);
            // the sums per name are 10, 22, 22 and 12; adding a.id to the partition leaves them
            // unchanged because each name belongs to one id.
            assertEquals(List.of("1,10", "2,22", "2,22", "3,12"), rows(s, "SELECT a.id, SUM(b.id) OVER (PARTITION BY a.name, a.id) AS total"
                + " FROM jt_pl_a a JOIN jt_pl_b b ON a.id = b.a_id OR a.id = 2 ORDER BY a.id", "id", "total"));
        }
    }

    @Test
    void engineTakesOperatorsAndBetweenAsTheServerDoes() throws Exception {
        // Two connections on the same data: c from the plain URL, e through the engine; each SQL
        // runs on both, and the engine must match the server row for row.
        try (Connection c = open(); Connection e = DriverManager.getConnection(URL + "QueryPassthrough=false;");
             Statement s = c.createStatement(); Statement es = e.createStatement()) {
            // Row 4's NULL amount sends NULL through division, negation, BETWEEN, comparison,
            // ordering and COALESCE.
            run(c, "DROP TABLE IF EXISTS jt_op", "CREATE TABLE jt_op (id INT PRIMARY KEY, amount DECIMAL(10,2))",
                "INSERT INTO jt_op VALUES (1, 10.50), (2, 20.00), (3, 5.25), (4, NULL)");
            for (String sql : new String[] {"SELECT id, ROUND(amount / 3, 2) AS v FROM jt_op ORDER BY id", "SELECT id, -amount AS v FROM jt_op ORDER BY id",
                    "SELECT id, id AS v FROM jt_op WHERE amount BETWEEN 5 AND 15 ORDER BY id", "SELECT id, id AS v FROM jt_op WHERE amount + 1 > 11 ORDER BY id",
                    "SELECT id, amount AS v FROM jt_op ORDER BY amount * -1, id", "SELECT id, COALESCE(amount, 0) + 1 AS v FROM jt_op ORDER BY id"}) {
                List<String> expected = rows(s, sql, "id", "v");
                // A non-empty server result keeps the comparison from passing on two empty lists.
                assertFalse(expected.isEmpty(), sql);
                assertEquals(expected, rows(es, sql, "id", "v"), sql);
            }
        }
    }

    @Test
    void nativeQueryRunsItsInnerSql() throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = c.createStatement()) {
            // The outer result takes the inner SELECT's column label, one.
            try (ResultSet rs = s.executeQuery("SELECT * FROM NativeQuery('SELECT 1 AS one')")) {
                assertEquals("one", rs.getMetaData().getColumnLabel(1));
                assertTrue(rs.next());
                assertEquals(1, rs.getInt("one"));
                assertFalse(rs.next());
            }
            // A select list other than * around NativeQuery is refused.
            SQLException shaped = assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM NativeQuery('SELECT 1 AS id')"));
            assertTrue(shaped.getMessage().contains("only SELECT * FROM NativeQuery() is allowed"), shaped.getMessage());
        }
    }

    /**
     * Recreates jt_sale with north 10.50, north 20.00 and south 5.25 and returns a new Statement
     * on c, which the caller closes.
     */
    static Statement engineWithSales(Connection c) throws SQLException {
        run(c, "DROP TABLE IF EXISTS jt_sale", "CREATE TABLE jt_sale (id INT PRIMARY KEY, region VARCHAR(10), amount DECIMAL(10,2))",
            "INSERT INTO jt_sale VALUES (1, 'north', 10.50), (2, 'north', 20.00), (3, 'south', 5.25)");
        return c.createStatement();
    }

    @Test
    void engineCrossAppliesATableValuedFunction() throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = engineWithSales(c)) {
            // Splitting on 'o' cuts north into n and rth, and south into s and uth, giving one row
            // per piece joined to its source row.
            assertEquals(List.of("1,n", "1,rth", "2,n", "2,rth", "3,s", "3,uth"),
                rows(s, "SELECT s.id, v.value FROM jt_sale s CROSS APPLY STRING_SPLIT(s.region, 'o') v ORDER BY s.id", "id", "value"));
            // a row for which the function gives nothing (a NULL text) is dropped; a column list names its column
            run(c, "INSERT INTO jt_sale VALUES (4, NULL, 1.00)");
            // Split on 'r' with amount < 15: id 1 'north' gives no and th, id 2 fails the amount
            // test, id 3 'south' has no 'r' and stays whole, id 4 has a NULL region.
            assertEquals(List.of("1,no", "1,th", "3,south"), rows(s, "SELECT id, piece FROM jt_sale CROSS APPLY STRING_SPLIT(region, 'r') AS v (piece VARCHAR(10))"
                + " WHERE amount < 15 ORDER BY id", "id", "piece"));
            // An unknown function in CROSS APPLY is refused by name.
            SQLException unknown = assertThrows(SQLException.class, () -> s.executeQuery("SELECT s.id FROM jt_sale s CROSS APPLY NO_SUCH_TVF(s.region) v"));
            assertTrue(unknown.getMessage().contains("table-valued function 'NO_SUCH_TVF' is not recognized"), unknown.getMessage());
        }
    }

    @Test
    void enginePivotsGroupedAggregates() throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = engineWithSales(c)) {
            // Here the source has only region and amount, so one row results: north 10.50 + 20.00
            // = 30.50, south 5.25. In the next query the whole table is the source, so id keeps
            // each row apart and id 3, being south, has a north of null, which rows writes as
            // "null".
            assertEquals(List.of("30.50,5.25"), rows(s, "SELECT * FROM (SELECT region, amount FROM jt_sale) src"
                + " PIVOT (SUM(amount) FOR region IN (north, south)) p", "north", "south"));
            // the source's other columns group the rows
            assertEquals(List.of("1,10.50", "2,20.00", "3,null"), rows(s, "SELECT id, north FROM jt_sale PIVOT (MAX(amount) FOR region IN ('north')) p ORDER BY id", "id", "north"));
            // Only a bare column inside the aggregate is accepted; amount + 1 is refused.
            SQLException notColumn = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM jt_sale PIVOT (SUM(amount + 1) FOR region IN (north)) p"));
            assertTrue(notColumn.getMessage().contains("PIVOT takes an aggregate of a column"), notColumn.getMessage());
        }
    }

    @Test
    void engineUnpivotsColumnsIntoRows() throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = c.createStatement()) {
            run(c, "DROP TABLE IF EXISTS jt_q", "CREATE TABLE jt_q (id INT PRIMARY KEY, a INT, b INT)", "INSERT INTO jt_q VALUES (1, 5, NULL), (2, 7, 8)");
            // Row 1's NULL b yields no row, so id 1 appears only with a, while row 2 gives both a
            // and b.
            assertEquals(List.of("1,a,5", "2,a,7", "2,b,8"), rows(s, "SELECT id, k, v FROM jt_q UNPIVOT (v FOR k IN (a, b)) u ORDER BY id, k", "id", "k", "v"));
        }
    }

    @Test
    void proceduresAndRewrittenStatementsWithoutPassthrough() throws Exception {
        try (Connection c = open()) {
            // The procedure and table are built on a plain connection, then used from an engine
            // connection.
            run(c, "DROP PROCEDURE IF EXISTS jt_io", "CREATE PROCEDURE jt_io(IN a INT, OUT b INT, INOUT t INT) BEGIN SET b = a * 2; SET t = t + a; SELECT a AS v; END",
                "DROP TABLE IF EXISTS jt_ix", "CREATE TABLE jt_ix (id INT PRIMARY KEY, a INT, name VARCHAR(10), INDEX jt_ix_ab (a, name))",
                "INSERT INTO jt_ix VALUES (1, 1, 'abc'), (2, 2, 'a')");
        }
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = c.createStatement()) {
            // With a = 5 and t = 10: b = 5 * 2 = 10, t = 10 + 5 = 15, and the SELECT returns v = 5
            // before the OUT values are read.
            try (CallableStatement call = c.prepareCall("{call jt_io(?, ?, ?)}")) {
                call.setInt(1, 5);
                call.registerOutParameter(2, Types.INTEGER);
                // The INOUT parameter is both given an input value and registered for output.
                call.setInt(3, 10);
                call.registerOutParameter(3, Types.INTEGER);
                assertTrue(call.execute());
                try (ResultSet rs = call.getResultSet()) {
                    assertTrue(rs.next());
                    assertEquals(5, rs.getInt("v"));
                }
                assertEquals(10, call.getInt(2));
                assertEquals(15, call.getInt(3));
            }
            // the ? markers of a system procedure reach its inputs; the licence request is still refused
            try (PreparedStatement p = c.prepareStatement("CALL SYS_ACTIVATELICENSE(?, ?)")) {
                p.setString(1, "KEY-1");
                p.setString(2, "license.lic");
                SQLException refused = assertThrows(SQLException.class, p::execute);
                assertTrue(refused.getMessage().contains("refused"), refused.getMessage());
            }
            // a rewritten function keeps its alias
            assertEquals(List.of("1", "3"), rows(s, "SELECT LEN(name) AS n FROM jt_ix ORDER BY n", "n"));
            // One row: jt_ix's primary key; the index jt_ix_ab is not a constraint.
            assertEquals(List.of("jt_ix"), rows(s, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME LIKE 'jt_i%'", "TABLE_NAME"));
            List<String> index = new ArrayList<>();
            // unique=false also lists non-unique indexes; only jt_ix_ab's rows are kept, each as
            // its ORDINAL_POSITION followed by the column name.
            try (ResultSet rs = c.getMetaData().getIndexInfo("test", null, "jt_ix", false, false)) {
                while (rs.next()) if ("jt_ix_ab".equals(rs.getString("INDEX_NAME"))) index.add(rs.getShort("ORDINAL_POSITION") + rs.getString("COLUMN_NAME"));
            }
            // Positions follow the index definition (a, name).
            assertEquals(List.of("1a", "2name"), index);
        }
    }

    @Test
    void systemTablesAndProcedures() throws Exception {
        try (Connection c = open(); Statement s = c.createStatement()) {
            run(c, "DROP PROCEDURE IF EXISTS jt_sys", "CREATE PROCEDURE jt_sys() SELECT 1", "DROP TABLE IF EXISTS jt_sys_t", "CREATE TABLE jt_sys_t (id INT PRIMARY KEY)");
            // sys_procedures answers a query like a table even on a plain connection.
            try (ResultSet rs = s.executeQuery("SELECT ProcedureName, ProcedureType FROM sys_procedures WHERE ProcedureName = 'jt_sys'")) {
                assertTrue(rs.next());
                assertEquals("jt_sys", rs.getString(1));
                assertFalse(rs.next());
            }
            SQLException refused = assertThrows(SQLException.class, () -> s.execute("CALL SYS_ACTIVATELICENSE('KEY-1', 'license.lic')"));
            assertTrue(refused.getMessage().contains("refused"), refused.getMessage());
            // The call fails because its FileLocation setting is absent.
            SQLException missing = assertThrows(SQLException.class, () -> s.execute("CALL SYS_INSTALLTRIALLICENSE('ann', 'ann@example.com')"));
            assertTrue(missing.getMessage().contains("FileLocation is required"), missing.getMessage());
        }
        // the engine answers INFORMATION_SCHEMA's TABLE_CONSTRAINTS and ROUTINES from the connection's metadata
        try (Connection c = DriverManager.getConnection(URL + "QueryPassthrough=false;"); Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS")) {
                // The engine's TABLE_CONSTRAINTS has five columns.
                assertEquals(5, rs.getMetaData().getColumnCount());
                boolean found = false;
                while (rs.next()) found |= rs.getString("TABLE_NAME").equals("jt_sys_t") && rs.getString("CONSTRAINT_TYPE").equals("PRIMARY KEY");
                assertTrue(found);
            }
            // The definition matched is the procedure's signature, not its body SELECT 1.
            try (ResultSet rs = s.executeQuery("SELECT ROUTINE_NAME, ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES")) {
                boolean found = false;
                while (rs.next()) found |= rs.getString(1).equals("jt_sys") && rs.getString(2).equals("PROCEDURE jt_sys()");
                assertTrue(found);
            }
        }
    }

    /**
     * Flattens each row into the named columns' getString values joined by commas, in result
     * order; a SQL NULL shows as "null" because StringBuilder.append writes a null String that
     * way.
     */
    static List<String> rows(Statement s, String sql, String... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) row.append(row.length() == 0 ? "" : ",").append(rs.getString(column));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void sysTablesListTheConnectionsMetadata() throws Exception {
        try (Connection c = open(); Statement s = c.createStatement()) {
            // jt_meta_t has a table comment, read back as Description; jt_meta_p has one IN and
            // one OUT parameter.
            run(c, "DROP TABLE IF EXISTS jt_meta_t", "CREATE TABLE jt_meta_t (id INT PRIMARY KEY, name VARCHAR(20)) COMMENT 'people'",
                "DROP TABLE IF EXISTS jt_meta_u", "CREATE TABLE jt_meta_u (id INT)", "DROP PROCEDURE IF EXISTS jt_meta_p",
                "CREATE PROCEDURE jt_meta_p(IN a INT, OUT b VARCHAR(10)) SET b = CONCAT('x', a)");
            assertEquals(List.of("test,jt_meta_t,TABLE,people"),
                rows(s, "SELECT * FROM sys_tables WHERE TableName = 'jt_meta_t'", "CatalogName", "TableName", "TableType", "Description"));
            // DataType holds java.sql.Types codes, 4 for INTEGER and 12 for VARCHAR; Ordinal
            // counts from 0; id is the key and not nullable through PRIMARY KEY.
            assertEquals(List.of("jt_meta_t,id,4,true,false,0", "jt_meta_t,name,12,false,true,1"), rows(s,
                "SELECT * FROM sys_tablecolumns WHERE CatalogName = 'test' AND TableName = 'jt_meta_t'", "TableName", "ColumnName", "DataType",
                "IsKey", "IsNullable", "Ordinal"));
            assertEquals(List.of("test"), rows(s, "SELECT * FROM sys_catalogs WHERE CatalogName = 'test'", "CatalogName"));
            // the ? markers of a prepared statement filter as literals do
            try (PreparedStatement p = c.prepareStatement("SELECT TableName FROM sys_tables WHERE CatalogName = ? AND TableName = ?")) {
                // Both markers bind to the WHERE comparisons, so only jt_meta_u in catalog test is
                // returned.
                p.setString(1, "test");
                p.setString(2, "jt_meta_u");
                try (ResultSet rs = p.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("jt_meta_u", rs.getString(1));
                    assertFalse(rs.next());
                }
            }
            // Direction uses DatabaseMetaData's procedure column codes, 1 for IN and 4 for OUT.
            assertEquals(List.of("jt_meta_p,a,1", "jt_meta_p,b,4"),
                rows(s, "SELECT * FROM sys_spparams WHERE ProcedureName = 'jt_meta_p'", "ProcedureName", "ColumnName", "Direction"));
            // the databases are catalogs (DatabaseIsSchema=false), so there are no schemas, as getSchemas says
            assertFalse(c.getMetaData().getSchemas().next());
            // sys_schemas is empty too, so rows returns an empty list.
            assertEquals(List.of(), rows(s, "SELECT * FROM sys_schemas", "CatalogName", "SchemaName"));
        }
    }
}
