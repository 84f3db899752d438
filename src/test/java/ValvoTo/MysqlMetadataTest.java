/*
 * Runs the metadata calls of MetadataFactory, backed by MysqlMetadataConnection, against a live
 * server. The test creates two linked tables and a procedure through plain SQL, then checks
 * catalogs, tables, columns, keys, indexes, procedures and their parameters. Last it checks the
 * primary-key constraint and routine system tables built over the same context. props supplies the
 * settings, open builds and opens the context, and run sends SQL text straight to the server; the
 * context is closed in a finally block.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** The MySQL data context (MysqlMetadataConnection behind MetadataFactory) against MariaDB. */
class MysqlMetadataTest {
    /**
     * Settings live in a case-insensitive map, so getProperty finds a name whatever its case; the
     * port comes from the same lookup the protocol test uses.
     */
    static ConnectionProperties4 props(String password) {
        TreeMap<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        p.put("Server", "127.0.0.1");
        p.put("Port", String.valueOf(MysqlProtocolTest.port()));
        p.put("User", "test");
        p.put("Password", password);
        p.put("Database", "test");
        p.put("QueryPassthrough", "true");
        return new ConnectionProperties4() {
            public String getProperty(String name) { return p.get(name); }
            public String[] getPropertyNames() { return p.keySet().toArray(new String[0]); }
            // No column overrides or logger are supplied, so these return null.
            public ColumnInfo3[] getColumns(String catalog, String schema, String table) { return null; }
            public TraceSink getLogger() { return null; }
        };
    }

    static MetadataFactory open() throws Exception {
        ConnectionProperties4 p = props("test");
        // The same property object goes to both the factory and its connection, and open must run
        // before any query.
        MetadataFactory context = new MetadataFactory(p, new MysqlMetadataConnection(p));
        context.open();
        return context;
    }

    static DataSet run(DataContext context, String sql, StatementType type) throws Exception {
        // as the JDBC statement hands SQL text on with QueryPassthrough: a RawNode of the text
        DataStatement s = context.prepare(new Command(new NameParser(sql, new RawNode(new SqlFormatter(sql), null), type), 1));
        // Prepare and execute happen in one step, so DDL statements also go through executeQuery.
        return context.executeQuery(s, null, 0);
    }

    @Test
    void metadataCallsListTheServersObjects() throws Exception {
        MetadataFactory c = open();
        try {
            // The child is dropped first because its foreign key references m_parent, and the
            // server refuses to drop a table that another table's foreign key still points at.
            run(c, "DROP TABLE IF EXISTS m_child", StatementType.UNKNOWN);
            run(c, "DROP TABLE IF EXISTS m_parent", StatementType.UNKNOWN);
            // The table comment 'parents' comes back later as the table's remarks, and
            // AUTO_INCREMENT as the first column's auto-increment flag.
            run(c, "CREATE TABLE m_parent (id INT UNSIGNED PRIMARY KEY AUTO_INCREMENT, name VARCHAR(30) NOT NULL) COMMENT 'parents'",
                StatementType.UNKNOWN);
            run(c, "CREATE TABLE m_child (id INT PRIMARY KEY, parent INT UNSIGNED, at DATETIME, INDEX ix_at (at),"
                + " CONSTRAINT fk_parent FOREIGN KEY (parent) REFERENCES m_parent (id))", StatementType.UNKNOWN);
            run(c, "DROP PROCEDURE IF EXISTS m_proc", StatementType.UNKNOWN);
            run(c, "CREATE PROCEDURE m_proc(IN a INT, OUT b VARCHAR(10)) SET b = CONCAT('x', a)", StatementType.UNKNOWN);

            assertTrue(Arrays.stream(c.getCatalogs()).anyMatch(x -> x.getName().equals("test")));
            // Databases are reported as catalogs, so with a null pattern no schema is listed at
            // all.
            assertEquals(0, c.getSchemas(null).length);
            Table[] tables = c.getTables("test", null, null, new String[]{"TABLE"});
            Table parent = Arrays.stream(tables).filter(t -> t.getName().equals("m_parent")).findFirst().get();
            assertEquals("test", parent.getCatalog());
            assertEquals("parents", parent.getRemarks());

            ColumnInfo3[] columns = c.getColumns("test", null, "m_parent");
            assertEquals(2, columns.length);
            // INT UNSIGNED is reported as Types.INTEGER, and VARCHAR(30) keeps its declared length
            // 30.
            assertEquals(Types.INTEGER, columns[0].getDataType());
            assertTrue(columns[0].isAutoIncrement());
            assertEquals(Types.VARCHAR, columns[1].getDataType());
            assertEquals(30, columns[1].getLength());

            PrimaryKeyInfo[] keys = c.getPrimaryKeys("test", null, "m_parent");
            assertEquals(1, keys.length);
            assertEquals("id", keys[0].getColumn());
            ForeignKeyInfo[] fks = c.getForeignKeys("test", null, "m_child", 0);
            assertEquals(1, fks.length);
            assertEquals("m_parent", fks[0].getPkTable());
            assertEquals("fk_parent", fks[0].getFkName());
            // m_parent declares no foreign key of its own, so the single key found with 2 as the
            // last argument is one that refers to m_parent from another table.
            assertEquals(1, c.getForeignKeys("test", null, "m_parent", 2).length);
            IndexInfo2[] indexes = c.getIndexes("test", null, "m_child");
            // The primary key comes first in the index list; ix_at is a plain INDEX, so it is
            // reported as not unique.
            assertTrue(indexes[0].isPrimaryKey());
            assertTrue(Arrays.stream(indexes).anyMatch(i -> i.getIndexName().equals("ix_at") && !i.isUnique()));

            assertTrue(Arrays.stream(c.getProcedures("test", null, null)).anyMatch(x -> x.getName().equals("m_proc")));
            ProcedureColumnInfo[] params = c.getProcedureColumns("test", null, "m_proc");
            assertEquals(2, params.length);
            // The IN parameter reads as direction 1 and the OUT parameter as 4, and VARCHAR(10)
            // keeps its type name.
            assertEquals(1, params[0].getDirection());
            assertEquals(4, params[1].getDirection());
            assertEquals("VARCHAR", params[1].getTypeName());

            // the TABLE_CONSTRAINTS and ROUTINES system tables over the same context
            SchemaEntries schemas = new SchemaEntries();
            schemas.entries.add(new SchemaEntry("test", "test", c));
            // Only two columns are declared, so each row holds the table name at index 0 and the
            // constraint name at index 1.
            PrimaryKeyConstraintsTable pk = new PrimaryKeyConstraintsTable(schemas, new ColumnInfo3[]{
                new ColumnInfo("TABLE_NAME", Types.VARCHAR, 64), new ColumnInfo("CONSTRAINT_NAME", Types.VARCHAR, 64)});
            pk.setFilter("test", "m_parent", 0);
            DataSet pkRows = pk.queryRows();
            assertTrue(pkRows.next());
            assertEquals("m_parent", pkRows.getValue(0));
            // The server names every primary key constraint PRIMARY, and m_parent has exactly one.
            assertEquals("PRIMARY", pkRows.getValue(1));
            assertFalse(pkRows.next());
            // A schema with no entry gives an empty result rather than an error.
            pk.setFilter("nosuchschema", null, 0);
            assertFalse(pk.queryRows().next());
            ConnectionInfo info = new ConnectionInfo("test");
            info.schemas.add(new SchemaEntry("test", "test", c));
            // The loader walks the schema list of the connection info and returns one row per
            // routine holding the two requested columns.
            DataSet routines = new RoutineMetadataLoader(info, new ColumnDefinition[]{
                new ColumnDefinition("ROUTINE_NAME", Types.VARCHAR, 64), new ColumnDefinition("ROUTINE_DEFINITION", Types.VARCHAR, 4000)}).load();
            boolean found = false;
            while (routines.next()) found |= "m_proc".equals(routines.getValue(0));
            assertTrue(found);
        } finally {
            c.close();
        }
    }

}
