/*
 * Drives the MySQL wire protocol directly through ConnectionOptions and ConnectionContext. open
 * logs in, creates and selects the test database, and each test then runs SQL through new
 * ConnectionContext objects on that one connection before disconnecting in a finally block. The
 * tests cover text and binary result sets over several column types, server errors that leave the
 * connection usable, batches that keep a count or error per parameter set, and a routine's
 * parameters read from its definition.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.jupiter.api.Test;

/** The MySQL wire protocol against the MariaDB server of scripts/mariadb.sh. */
class MysqlProtocolTest {
    static int port() {
        // A system property wins over the environment variable of the same name, and port 3307 is
        // used when neither is set.
        String p = System.getProperty("MARIADB_PORT", System.getenv("MARIADB_PORT"));
        return p == null ? 3307 : Integer.parseInt(p);
    }

    /** Logs in without a database, then makes and selects the test database. */
    static ConnectionOptions open(String password) throws Exception {
        // No database is selected at login, so CREATE DATABASE IF NOT EXISTS and USE run first;
        // the assertion shows the connection tracks the database chosen by USE.
        ConnectionOptions c = new ConnectionOptions(null, "127.0.0.1", port(), null, "test", password,
            false, null, 22, null, null, null, false);
        c.connect();
        new ConnectionContext("CREATE DATABASE IF NOT EXISTS test", 1, c).executeUpdate();
        new ConnectionContext("USE test", 1, c).executeUpdate();
        assertEquals("test", c.getDatabase());
        return c;
    }

    @Test
    void queryReturnsRowsOfSeveralTypes() throws Exception {
        ConnectionOptions c = open("test");
        try {
            // A TEMPORARY table lasts only for this session, so nothing is left behind after
            // disconnect.
            new ConnectionContext("CREATE TEMPORARY TABLE t_proto (id INT PRIMARY KEY, name VARCHAR(20), "
                + "price DECIMAL(8,2), at DATETIME, data BLOB, note TEXT)", 1, c).executeUpdate();
            // The four placeholders in the first row take parameters p1 to p4, and the second row
            // is all literals, so the insert reports 2 rows.
            ConnectionContext insert = new ConnectionContext("INSERT INTO t_proto VALUES (?, ?, ?, ?, X'0102', NULL), (2, 'b', 1.5, NULL, NULL, 'x')", 1, c);
            insert.setParameter("p1", 3, "1");
            insert.setParameter("p2", 254, "é ü");
            insert.setParameter("p3", 254, "12.34");
            insert.setParameter("p4", 254, "2024-05-06 07:08:09");
            assertEquals(2, insert.executeUpdate());

            // text protocol
            ResultSetImpl rs = new ConnectionContext("SELECT id, name, price, at, data, note FROM t_proto ORDER BY id", 1, c).executeQuery();
            assertEquals(6, rs.getColumnCount());
            assertTrue(rs.next());
            assertEquals(1, rs.getObject(0));
            assertEquals("é ü", rs.getValue(1, Types.VARCHAR));
            assertEquals(new BigDecimal("12.34"), rs.getObject(2));
            assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), rs.getObject(3));
            assertArrayEquals(new byte[]{1, 2}, (byte[]) rs.getObject(4));
            assertNull(rs.getObject(5));
            assertTrue(rs.next());
            // The literal 1.5 is stored in DECIMAL(8,2), so its text reads with two decimals as
            // "1.50".
            assertEquals("1.50", rs.getValue(2, Types.VARCHAR));
            assertFalse(rs.next());
            rs.close();

            // prepared statement, binary protocol
            ConnectionContext select = new ConnectionContext("SELECT id, name, price, at FROM t_proto WHERE id = @id", 1, c);
            select.setParameter("id", 3, "1");
            rs = select.executeQuery();
            assertTrue(rs.next());
            assertEquals(1, rs.getObject(0));
            assertEquals("é ü", rs.getObject(1));
            assertEquals(new BigDecimal("12.34"), rs.getObject(2));
            assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), rs.getObject(3));
            assertFalse(rs.next());
            rs.close();

            SqlException ex = assertThrows(SqlException.class,
                () -> new ConnectionContext("SELECT * FROM no_such_table", 1, c).executeQuery());
            // The message carries the server's error number for the missing table.
            assertTrue(ex.getMessage().contains("1146"), ex.getMessage());
            // the connection still serves the next command
            rs = new ConnectionContext("SELECT @@session.autocommit", 1, c).executeQuery();
            assertTrue(rs.next());
            assertEquals(1, rs.getValue(0, Types.INTEGER));
            rs.close();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Names each value p0, p1 and so on in order, so its position in the list gives the
     * placeholder it fills.
     */
    static ItemList values(Object... v) {
        ItemList list = new ItemList();
        for (int i = 0; i < v.length; i++) list.add(new ParamInfo("p" + i, v[i]));
        return list;
    }

    /** Each parameter set gets its count; a failing set gets -3 and the server's error. */
    @Test
    void batchesKeepEachSetsCountOrError() throws Exception {
        ConnectionOptions c = open("test");
        try {
            new ConnectionContext("CREATE TEMPORARY TABLE t_batch (id INT PRIMARY KEY, name VARCHAR(10))", 1, c).executeUpdate();
            // The same checks run once for the direct batch item and once for the pipelined one.
            for (boolean pipelined : new boolean[]{false, true}) {
                // The temporary table survives between rounds, so it is emptied first.
                new ConnectionContext("DELETE FROM t_batch", 1, c).executeUpdate();
                ConnectionContext insert = new ConnectionContext("INSERT INTO t_batch VALUES (?, ?)", 1, c);
                BatchItem item = pipelined ? new PipelinedQuery(insert, null) : new DirectQuery(insert, null);
                item.addParameters(values("1", "a"));
                // The second set repeats id 1 and so breaks the primary key; the third set must
                // still run after that failure.
                item.addParameters(values("1", "dup"));
                item.addParameters(values("2", null));
                insert.prepareBatch();
                insert.executeBatch(item);
                assertEquals(1, item.getUpdateCount(0));
                // -3 is the JDBC value for a failed batch entry, and the SqlException holds the
                // server's duplicate-key error code.
                assertEquals(-3, item.getUpdateCount(1));
                assertEquals(1062, ((SqlException) item.getError(1)).getErrorCode());
                assertEquals(1, item.getUpdateCount(2));
                assertNull(item.getError(2));
                ResultSetImpl rs = new ConnectionContext("SELECT COUNT(*), COUNT(name) FROM t_batch", 1, c).executeQuery();
                assertTrue(rs.next());
                // Two rows went in, but the third set's name was null, so COUNT(name) is 1.
                assertEquals("2", rs.getValue(0, Types.VARCHAR));
                assertEquals("1", rs.getValue(1, Types.VARCHAR));
                rs.close();
            }
        } finally {
            c.disconnect();
        }
    }

    /** The parameter list of a routine, read from its definition. */
    @Test
    void routineParametersComeFromTheDefinition() throws Exception {
        ConnectionOptions c = open("test");
        try {
            new ConnectionContext("DROP PROCEDURE IF EXISTS p_params", 1, c).executeUpdate();
            // The quoted name with a space, the CHARSET clause and DECIMAL(10,2) check that the
            // definition parser handles quoting, extra type clauses, and precision with scale.
            new ConnectionContext("CREATE PROCEDURE p_params(IN a INT, OUT `b x` VARCHAR(20) CHARSET utf8mb4, INOUT c DECIMAL(10,2))"
                + " SELECT a", 1, c).executeUpdate();
            // Rows come back in declaration order, with IN, OUT and INOUT read as types 1, 2 and
            // 3.
            java.util.Vector<ProcedureRow> rows = c.getRoutineParameters(new PropertyPath("test", null, "p_params"), "PROCEDURE");
            assertEquals(3, rows.size());
            assertEquals("a", rows.get(0).getName());
            assertEquals(1, rows.get(0).getType());
            assertEquals("b x", rows.get(1).getName());
            assertEquals(2, rows.get(1).getType());
            assertEquals("VARCHAR", rows.get(1).getDataType());
            assertEquals(20, rows.get(1).getLength());
            assertEquals(3, rows.get(2).getType());
            assertEquals(10, rows.get(2).getPrecision());
            assertEquals(2, rows.get(2).getScale());
            SqlException ex = assertThrows(SqlException.class,
                () -> c.getRoutineParameters(new PropertyPath("test", null, "no_such_proc"), "PROCEDURE"));
            // A routine that does not exist raises the server's error rather than returning an
            // empty list.
            assertEquals(1305, ex.getErrorCode());
        } finally {
            c.disconnect();
        }
    }
}
