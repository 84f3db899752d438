package ValvoTo;

/**
 * A SELECT that a statement runs on its own connection's source, e.g. the earliest value of a
 * table's time column that starts a REPLICATE window.
 */
class SourceQuery extends BaseStatement {
    private DataStatement prepared;

    @Override
    protected DataSet executeStatement() throws Exception {
        DataContext source = config == null ? null : config.getDataContext();
        if (source == null) {
            throw new SqlException("SourceQuery", "The connection has no source to run the query on.");
        }
        if (prepared != null) prepared.close();
        prepared = source.prepare(new Command(query, 1));
        return source.executeQuery(prepared, parameters, Math.max(maxRows, 0));
    }

    @Override
    public void close() throws Exception {
        try {
            if (prepared != null) prepared.close();
        } finally {
            prepared = null;
            super.close();
        }
    }
}
