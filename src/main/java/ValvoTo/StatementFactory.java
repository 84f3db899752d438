package ValvoTo;

/**
 * Builds the statement that runs a SQL text on a connection's own source; a CACHE statement runs in the driver.
 */
class StatementFactory {

    /** Parses the text and binds it to a statement of the given command type; the statement is prepared. */
    public BaseStatement create(Config config, int commandType, String sql) throws Exception {
        NameParser query = NameParser.parse(sql);
        BaseStatement statement = query.getStatementType() == StatementType.CACHE ? new CacheStatement() : new SourceQuery();
        statement.setSession(config);
        statement.bindQuery(query);
        statement.commandType = commandType;
        statement.prepare();
        return statement;
    }
}
