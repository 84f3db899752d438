package ValvoTo;

/**
 * Builds the statement that runs a SQL text on a connection's own source.
 */
class StatementFactory {

    /** Parses the text and binds it to a statement of the given command type; the statement is prepared. */
    public BaseStatement create(Config config, int commandType, String sql) throws Exception {
        BaseStatement statement = new SourceQuery();
        statement.setSession(config);
        statement.bindQuery(NameParser.parse(sql));
        statement.commandType = commandType;
        statement.prepare();
        return statement;
    }
}
