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
        String p = System.getProperty("MARIADB_PORT", System.getenv("MARIADB_PORT"));
        return p == null ? 3307 : Integer.parseInt(p);
    }

    /** Logs in without a database, then makes and selects the test database. */
    static ConnectionOptions open(String password) throws Exception {
        ConnectionOptions c = new ConnectionOptions(null, "127.0.0.1", port(), null, "test", password,
            false, null, 22, null, null, null, false);
        c.connect();
        new ConnectionContext("CREATE DATABASE IF NOT EXISTS test", 1, c).executeUpdate();
        new ConnectionContext("USE test", 1, c).executeUpdate();
        assertEquals("test", c.getDatabase());
        return c;
    }

    @Test
    void wrongPasswordFailsWithServerMessage() {
        SqlException ex = assertThrows(SqlException.class, () -> open("wrong"));
        assertTrue(ex.getMessage().startsWith("Access denied for user 'test'"), ex.getMessage());
        assertTrue(ex.getMessage().contains("1045"), ex.getMessage());
    }

    @Test
    void queryReturnsRowsOfSeveralTypes() throws Exception {
        ConnectionOptions c = open("test");
        try {
            new ConnectionContext("CREATE TEMPORARY TABLE t_proto (id INT PRIMARY KEY, name VARCHAR(20), "
                + "price DECIMAL(8,2), at DATETIME, data BLOB, note TEXT)", 1, c).executeUpdate();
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

    @Test
    void binlogDumpDownloadsTheFile() throws Exception {
        ConnectionOptions c = open("test");
        File dir = Files.createTempDirectory("binlog").toFile();
        try {
            new ConnectionContext("CREATE TABLE IF NOT EXISTS t_binlog (id INT)", 1, c).executeUpdate();
            new ConnectionContext("INSERT INTO t_binlog VALUES (1)", 1, c).executeUpdate();
            ResultSetImpl rs = new ConnectionContext("SHOW BINARY LOGS", 1, c).executeQuery();
            String file = null;
            while (rs.next()) file = (String) rs.getValue(0, Types.VARCHAR);
            rs.close();
            new ConnectionContext(BinlogDumpCommand.SET_CHECKSUM_SQL, 1, c).executeUpdate();
            ConnectionContext dump = new ConnectionContext(BinlogDumpCommand.DUMP_NAME, 18, c);
            dump.setParameter(BinlogDumpCommand.SERVER_ID_COLUMN, 3, "4242");
            dump.setParameter(BinlogDumpCommand.BINLOG_FILENAME_COLUMN, 254, file);
            dump.setParameter(BinlogDumpCommand.BINLOG_POS_COLUMN, 3, "4");
            dump.setParameter(BinlogDumpCommand.DOWNLOAD_FOLDER_COLUMN, 254, dir.getPath());
            ResultSetImpl result = dump.executeQuery();
            assertFalse(result.next());
            byte[] data = Files.readAllBytes(new File(dir, file).toPath());
            assertArrayEquals(new byte[]{(byte) 0xfe, 'b', 'i', 'n'}, java.util.Arrays.copyOf(data, 4));
            assertEquals(15, data[4 + 4]); // the first event is the format description
            assertTrue(new String(data, "ISO-8859-1").contains("t_binlog"));
        } finally {
            c.disconnect();
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }
}
