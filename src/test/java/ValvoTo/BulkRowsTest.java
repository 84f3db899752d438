/*
 * Exercises BulkRowsManager in two setups. With a bare Config, named tables live in memory, where
 * rows are inserted, read back through a RowSource, filtered by DELETE statements run on the
 * table's DataStoreProxy, cleared and dropped. With CacheConnection pointing at an in-memory H2
 * database, tables whose names end in #CACHE are created, written, updated and read in that
 * database, and rows also go into a table made by plain JDBC.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/** Bulk rows kept in memory, or written to the CACHE destination with bound parameters. */
public class BulkRowsTest {

    /**
     * Pairs alternate name and value, so row("Success", "true", "Extra", "x") sets two columns on
     * a fresh RowItem of group "row".
     */
    private static RowItem row(String... pairs) {
        RowItem r = new RowItem(new RowGroup("row"));
        for (int i = 0; i < pairs.length; i += 2) r.set(pairs[i], pairs[i + 1]);
        return r;
    }

    @Test
    public void rowsKeptInMemory() throws Exception {
        BulkRowsManager m = new BulkRowsManager(new Config());
        m.createResultsTable();
        m.createResultsTable(); // an existing table is left as it is
        // The row goes in under LastResultInfo#TEMP yet is counted under LastResultInfo, so both
        // names must reach the same table.
        m.insertRows("LastResultInfo#TEMP", row("Success", "true", "AffectedRows", "3", "Extra", "x"));
        assertEquals(1, m.fetchRows("LastResultInfo").length);

        RowSource rows = m.openRows(new TableRef("LastResultInfo"));
        assertTrue(rows.next());
        assertEquals(6, rows.getColumnCount()); // the five result columns and the one the row added
        assertEquals("true", rows.getValue(0));
        assertNull(rows.getValue(1));
        assertEquals("x", rows.getValue(5));
        assertFalse(rows.next());

        // a DELETE takes only the rows that its WHERE matches
        m.insertRows("LastResultInfo#TEMP", row("Success", "false"));
        DataStoreProxy store = (DataStoreProxy) m.getTable("LastResultInfo");
        // The DELETE is parsed by BatchQuery and run straight on the table's store; of the two
        // rows, with Success true and false, only the false one goes.
        store.executeQuery(store.createStatement(new ExecutableStatement(BatchQuery.parse("DELETE FROM LastResultInfo WHERE Success = 'false'"), 1)), null, 0);
        assertEquals(1, m.fetchRows("LastResultInfo").length);
        m.insertRows("LastResultInfo#TEMP", row("Success", "false", "AffectedRows", "10"));
        // The remaining rows hold AffectedRows 3 and 10; compared as text, "10" sorts below "9"
        // and would stay, so a count of 1 means the WHERE compares them as numbers.
        store.executeQuery(store.createStatement(new ExecutableStatement(BatchQuery.parse("DELETE FROM LastResultInfo WHERE AffectedRows > 9"), 1)), null, 0);
        assertEquals(1, m.fetchRows("LastResultInfo").length);

        m.clearRows(new TableRef("LastResultInfo"));
        assertEquals(0, m.fetchRows("LastResultInfo").length);
        m.dropTable(new TableRef("LastResultInfo"));
        // After the drop, an insert under the name fails with DataException instead of making the
        // table again.
        assertThrows(DataException.class, () -> m.insertRows("LastResultInfo", row("Success", "1")));
    }

    @Test
    public void rowsWrittenToCacheDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the JDBC
        // connection below sees the tables the manager made.
        String url = "jdbc:h2:mem:bulkrows;DB_CLOSE_DELAY=-1";
        Config config = new Config();
        config.setProperty("CacheConnection", url);
        BulkRowsManager m = new BulkRowsManager(config);
        TableRef t = new TableRef("ITEMS#CACHE");
        // Type code 12 is the java.sql.Types code for VARCHAR.
        m.createTable(t, new ColumnInfo[] { new ColumnInfo("ID", 12, 20), new ColumnInfo("NAME", 12, 50) });
        assertTrue(m.tableExists(t));
        // The name holds a quote and a semicolon; the table must survive and the row must still be
        // found by ID for the update and read-back below to pass.
        m.insertRows(t, row("ID", "1", "NAME", "O'Brien; DROP TABLE ITEMS"));
        m.updateRows(t, row("NAME", "Smith"), "ID", "1");
        RowSource rows = m.openRows(t);
        assertTrue(rows.next());
        assertEquals("Smith", rows.getValue(1));
        rows.close();
        m.clearRows(t);
        m.dropTable(t);
        assertFalse(m.tableExists(t));

        // Boolean columns take 1, y, yes, true and T as true; any other text is false.
        try (Connection c = DriverManager.getConnection(url)) {
            // FLAGS is made by plain JDBC, not by the manager, so insertRows must write into a
            // table it did not create and turn text into BOOLEAN values.
            c.createStatement().execute("CREATE TABLE FLAGS (ID VARCHAR(5), OK BOOLEAN)");
            m.insertRows(new TableRef("FLAGS#CACHE"), row("ID", "a", "OK", "yes"));
            m.insertRows(new TableRef("FLAGS#CACHE"), row("ID", "b", "OK", "no"));
            m.insertRows(new TableRef("FLAGS#CACHE"), row("ID", "c")); // a row without the flag gets NULL
            ResultSet rs = c.createStatement().executeQuery("SELECT ID, OK FROM FLAGS ORDER BY ID");
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(2));
            assertTrue(rs.next());
            assertFalse(rs.getBoolean(2));
            assertTrue(rs.next());
            assertNull(rs.getObject(2));
        }
    }
}
