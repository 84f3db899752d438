package ValvoTo;

/** A destination database that table statements run on: identifiers quoted its way, statements run with bound values. */
public interface TableOperations {
    String quoteIdentifier(String name);

    int execute(Command command, NodeList<? extends NamedParam> params, int kind) throws Exception;

    /** Runs one statement as written. */
    default int execute(String sql) throws Exception {
        return execute(new Command(new NameParser(sql, (SqlNode) null, StatementType.UNKNOWN), 1), null, 0);
    }

    /** The quoted, schema-qualified name of a table. */
    default String qualify(TableRef table) {
        String schema = table.getTable();
        return (schema == null || schema.isEmpty() ? "" : quoteIdentifier(schema) + ".") + quoteIdentifier(table.getName());
    }
}
