/*
 * Tests the driver's log sink and its connection pool. logAt opens a sink at one verbosity, writes
 * a fixed mix of entries, closes it and returns the file text for the verbosity test to check. The
 * other tests check size-based rollover, forwarding to a java.util.logging logger, and the pool's
 * reuse and closing of idle connections. Each test opens its own sink or pool and closes it before
 * reading files or in a finally block.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingPoolTest {

    /**
     * Writes two messages at levels 1 and 3, two level-2 details under different modules, and two
     * raw bytes, so the text shows which levels and modules the verbosity let through; the sink is
     * closed before the file is read back.
     */
    private static String logAt(Path file, String verbosity) throws Exception {
        LogSinkBase sink = LogSinkBase.open("conn1", file.toString(), verbosity, "SQL", "100MB", -1);
        sink.onMessage(1, "Connected to 127.0.0.1");
        sink.onMessage(3, "Response body: 42 rows");
        // The module is passed as "SQL " with a trailing space, yet the verbosity-3 check expects
        // "at SQL.Exec", so the module is matched and printed without that space.
        sink.onDetail(2, "Executing SELECT 1", 0, null, "SQL ", "Exec", 0);
        sink.onDetail(2, "Cursor moved", 0, null, "Exec", "Cursor", 0);
        sink.onData(new byte[] { 0x0A, (byte) 0xFF });
        sink.close();
        return Files.readString(file);
    }

    @Test
    void verbosityDecidesWhatTheLogFileHolds(@TempDir Path dir) throws Exception {
        String v1 = logAt(dir.resolve("v1.log"), "1");
        assertTrue(v1.contains("Connected to 127.0.0.1"));
        // The level 3 message is above verbosity 1, so it must be absent, and so must the level 2
        // detail.
        assertFalse(v1.contains("Response body"));
        assertFalse(v1.contains("Executing SELECT 1"));

        String v3 = logAt(dir.resolve("v3.log"), "3");
        assertTrue(v3.contains("Connected to 127.0.0.1"));
        assertTrue(v3.contains("Response body: 42 rows"));
        assertTrue(v3.contains("Executing SELECT 1 at SQL.Exec"));
        assertFalse(v3.contains("Cursor moved"), "LogModules=SQL leaves other modules out");
        assertFalse(v3.contains("0A FF"), "raw data needs verbosity 4");
    }

    @Test
    void logFileRollsOverAtMaxSizeKeepingMaxCountFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("driver.log");
        // Max size "1KB" is 1024 bytes, and max count 3 allows the live file plus two numbered
        // ones, which the checks below confirm.
        LogSinkBase sink = LogSinkBase.open("conn1", file.toString(), "1", "", "1KB", 3);
        // Each message is at least 70 characters ("message ", the number, a space and 60 x's), so
        // 60 of them make at least 4200 bytes. That is more than the 3 × 1024 bytes the three
        // files can hold, so the earliest messages must be dropped.
        for (int i = 0; i < 60; i++) {
            sink.onMessage(1, "message " + i + " " + "x".repeat(60));
        }
        sink.close();
        assertTrue(Files.exists(dir.resolve("driver_1.log")));
        assertTrue(Files.exists(dir.resolve("driver_2.log")));
        assertFalse(Files.exists(dir.resolve("driver_3.log")));
        for (String name : new String[] { "driver.log", "driver_1.log", "driver_2.log" }) {
            assertTrue(Files.size(dir.resolve(name)) <= 1024, name);
        }
        // The newest message lands in the unnumbered file, and the oldest kept file no longer
        // holds the first message.
        assertTrue(Files.readString(file).contains("message 59 "));
        assertFalse(Files.readString(dir.resolve("driver_2.log")).contains("message 0 "));
    }

    @Test
    void javalogTargetMapsVerbosityToJavaLevels() throws Exception {
        Logger logger = Logger.getLogger("ValvoTo.LoggingPoolTest");
        // Level ALL stops the logger's own filter from hiding the FINE record, so only the sink's
        // verbosity decides what arrives.
        logger.setLevel(Level.ALL);
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            LogSinkBase sink = LogSinkBase.open("conn1", "JAVALOG://ValvoTo.LoggingPoolTest", "3", "", "", -1);
            sink.onMessage(1, "Connected");
            sink.onMessage(3, "Response body");
            sink.onMessage(5, "Everything");
            // Verbosity 3 passes levels 1 and 3 but drops the level 5 message, which leaves two
            // records; level 1 maps to INFO, level 3 to FINE, and the connection id travels as the
            // source method name.
            assertEquals(2, records.size());
            assertEquals(Level.INFO, records.get(0).getLevel());
            assertEquals(Level.FINE, records.get(1).getLevel());
            assertEquals("conn1", records.get(1).getSourceMethodName());
        } finally {
            // The named logger is shared across the JVM, so the handler is removed to keep later
            // tests from adding to this list.
            logger.removeHandler(handler);
        }
    }

    static final class FakeConnection implements AutoCloseable {
        volatile boolean closed;

        public void close() {
            closed = true;
        }
    }

    @Test
    void poolHandsOutReleasedConnectionAndReaperClosesIdleOne() throws Exception {
        List<FakeConnection> opened = new ArrayList<>();
        // Every connection the factory builds is recorded, so the test can count them and see
        // whether the reaper closed them.
        ConnectionPool pool = new ConnectionPool("jdbc:mysql:Server=test;", () -> {
            FakeConnection c = new FakeConnection();
            opened.add(c);
            return c;
        }, 1, 0, 1, 0, null);
        try {
            ConnectionPool.PooledConnection a = pool.acquire();
            assertThrows(SqlException.class, pool::acquire, "PoolMaxSize 1 is in use and PoolWaitTime is 0");
            a.release();
            ConnectionPool.PooledConnection b = pool.acquire();
            // Releasing returns the same physical connection to the pool, so the second acquire
            // reuses it and the factory runs only once.
            assertSame(a.getConnection(), b.getConnection());
            assertEquals(1, opened.size());
            b.release();

            // The sleep lets the released connection stay idle long enough for the reaper's next
            // sweep to close it.
            Thread.sleep(1100);
            // A fresh start sweeps at once instead of after the 15 second period.
            IdleConnectionReaper reaper = pool.getReaper();
            reaper.stop();
            reaper.start();
            // Polls every 50 ms for at most 40 rounds, about 2 seconds, because the sweep runs on
            // the reaper's own thread.
            for (int i = 0; i < 40 && !opened.get(0).closed; i++) Thread.sleep(50);
            assertTrue(opened.get(0).closed);
            // After the sweep the pool tracks no connection ids.
            assertTrue(pool.getConnectionIds().isEmpty());
        } finally {
            pool.close();
        }
    }
}
