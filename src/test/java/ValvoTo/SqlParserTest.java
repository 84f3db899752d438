/*
 * Tests the SQL parser by parsing text with NameParser, inspecting the typed tree and printing it
 * back. Most checks expect the printed text to equal the input, while others show normalisation
 * such as upper-case keywords, an added AS and stripped backticks. Statements covered include
 * SELECT with joins and subqueries, UNION, DML, DDL, CALL and EXEC, CACHE and REPLICATE, plus a
 * syntax error.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

    /**
     * Parses and prints the statement's tree; any difference from the input shows what the printer
     * normalises.
     */
    private static String roundTrip(String sql) throws Exception {
        return NameParser.parse(sql).getSqlNode().toString();
    }

    @Test
    void selectWithJoinsGroupOrderLimit() throws Exception {
        String sql = "SELECT t1.a, COUNT(*) AS n FROM t1 LEFT OUTER JOIN t2 ON t1.id = t2.id WHERE t1.a IN (1, 2) "
                + "GROUP BY t1.a HAVING COUNT(*) > 1 ORDER BY n DESC LIMIT 10 OFFSET 5";
        NameParser p = NameParser.parse(sql);
        SelectQuery q = p.getSelect();
        assertEquals(1, q.getJoins().size());
        assertEquals(JoinType.LEFT, q.getJoins().get(0).getType());
        assertTrue(q.getOrderBy().get(0).isDescending());
        // Printing the parsed query reproduces the input exactly, so clause order and spelling
        // survive a round trip.
        assertEquals(sql, q.toString());
    }

    @Test
    void subqueriesUnionAndBackticks() throws Exception {
        // Lower-case keywords are printed upper case, and the derived-table alias s gains AS.
        assertEquals("SELECT * FROM (SELECT a FROM t) AS s WHERE EXISTS (SELECT 1 FROM u WHERE u.a = s.a)",
                roundTrip("select * from (select a from t) s where exists (select 1 from u where u.a = s.a)"));
        // Backticks are dropped from plain names like db and t but kept around the keyword select.
        assertEquals("SELECT `select` FROM db.t UNION ALL SELECT b FROM u ORDER BY 1 LIMIT 3",
                roundTrip("SELECT `select` FROM `db`.`t` UNION ALL SELECT b FROM u ORDER BY 1 LIMIT 3"));
        // UNION without ALL still parses to a UnionStatement root.
        assertTrue(NameParser.parse("SELECT a FROM t UNION SELECT b FROM u").getSqlNode() instanceof UnionStatement);
    }

    @Test
    void subqueryConditionsAsTheRewritersSeeThem() throws Exception {
        String sql = "SELECT a FROM t WHERE NOT EXISTS (SELECT 1 FROM u) AND b NOT IN (SELECT c FROM v)";
        Plan q = NameParser.parse(sql).getSelect();
        // The AND is a BinaryExpression: its left is NOT over a SubqueryNode, and its right is NOT
        // over a BinaryPredicate whose right side is an InSubquery.
        BinaryExpression and = (BinaryExpression) q.getFilter();
        assertTrue(((NotExpression) and.getLeft()).getOperand() instanceof SubqueryNode);
        BinaryPredicate in = (BinaryPredicate) ((NotExpression) and.getRight()).getOperand();
        assertTrue(in.getRight() instanceof InSubquery);
        assertEquals(sql, q.toString());
    }

    @Test
    void dmlStatements() throws Exception {
        assertEquals("INSERT INTO t (a, b) VALUES (1, 'x'), (?, ?)", roundTrip("INSERT INTO t (a, b) VALUES (1, 'x'), (?, ?)"));
        assertEquals("UPDATE t SET a = a + 1 WHERE id = 3", roundTrip("UPDATE t SET a = a + 1 WHERE id = 3"));
        assertEquals("DELETE FROM t WHERE id BETWEEN 1 AND 5", roundTrip("DELETE FROM t WHERE id BETWEEN 1 AND 5"));
        // Two columns with one value is a parse error.
        assertThrows(SqlException.class, () -> NameParser.parse("INSERT INTO t (a, b) VALUES (1)"));
    }

    @Test
    void ddlStatements() throws Exception {
        String create = "CREATE TABLE IF NOT EXISTS t (id INT NOT NULL AUTO_INCREMENT, name VARCHAR(50) DEFAULT 'x', PRIMARY KEY (id))";
        CreateTableStatement c = NameParser.parse(create).getCreate();
        // The table-level PRIMARY KEY (id) sets primaryKey on the first column definition, id.
        assertTrue(c.getColumnDefs().get(0).primaryKey);
        assertEquals(create, c.toString());
        assertEquals("DROP TABLE IF EXISTS t", roundTrip("drop table if exists t"));
        // Enum values and a negative default also print back unchanged.
        String enums = "CREATE TABLE t (c ENUM('a','b','c') DEFAULT 'a', d INT DEFAULT -1)";
        assertEquals(enums, NameParser.parse(enums).getCreate().toString());
    }

    @Test
    void callCacheReplicate() throws Exception {
        assertEquals("CALL p(1, 'a')", roundTrip("CALL p(1, 'a')"));
        assertEquals("EXEC p @a = 1", roundTrip("EXEC p @a = 1"));
        assertEquals("CACHE SELECT * FROM t", roundTrip("CACHE SELECT * FROM t"));
        // A bare REPLICATE t prints with an implied SELECT * FROM t.
        assertEquals("REPLICATE t SELECT * FROM t", roundTrip("REPLICATE t"));
    }

    @Test
    void syntaxErrorIsReported() {
        SqlException e = assertThrows(SqlException.class, () -> NameParser.parse("SELECT FROM t"));
        // The error message names FROM, the token found where the select list should start.
        assertTrue(e.getMessage().contains("FROM"), e.getMessage());
    }
}
