package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Catalog query which, for schema-only queries, also provides the primary key
 * metadata of the queried table.
 */
class ConstraintAwareQuery extends ConfigurableStatement {
    /**
     * Initialize the statement.
     */
    @Override
    protected void initialize() throws Exception {
        // apply the defaults
        applyDefaults();
    }

    /**
     * Changes the table query to return all column names.
     */
    @Override
    protected DataSet queryConstraints() throws Exception {
        // schema queries are handled here unless the connection supports them itself
        DataSet results;
        // Handled here only for schema-only queries when the connection does not set
        // SupportSchemaOnlyQuery; everything else goes to queryCatalog.
        if (QueryKinds.isSchemaQuery(queryText) && !connection.getBoolean(ConfigKey.SupportSchemaOnlyQuery, false)) {
            // setup the batch
            BatchQuery schemaQuery = batchQuery;

            // if we have schema data, we need to specify the schema in the criteria
            TableRef reference = getTableRef();

            // we know exactly what table we need to get the primary keys on
            Hashtable indexCache = new Hashtable();
            // Without a named table the original batch is kept and the index cache stays empty.
            if ((reference != null) && (reference.getName() != null)) {
                // do the metadata query
                ColumnQueryOptions options = new ColumnQueryOptions();
                // Caching and the extra default and index details are turned off for this one
                // column lookup.
                options.cacheEnabled = false;
                options.includeKeys = false;
                options.includeDefaults = false;
                options.includeIndexes = false;

                // look up the results
                ColumnInfo3[] columns =
                        connection.getColumns(reference.getSchema(), reference.getTable(), reference.getName(), options);

                // add the column items
                NodeList refs = new NodeList();
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].isPrimaryKey()) {
                        refs.add(new ExpressionColumn(columns[i].getColumnName()));
                    }
                }

                // don't add an index unless we have something
                if (refs.size() > 0) {
                    // create a statement to select the column descriptors
                    SelectStatement2 columnStatement = new SelectStatement2(null);
                    // The select lists only the primary key columns under the statement's
                    // criteria. A table with no key keeps the original batch.
                    columnStatement.setSelectList(refs);
                    columnStatement.setCriteria(criteria);
                    schemaQuery = new BatchQuery(columnStatement);

                    // add the index
                    CacheEntry entry = new CacheEntry(columns);
                    // The cache key is the lower-case table name, and the cache holds at most this
                    // one table.
                    indexCache.put(reference.getName().toLowerCase(), entry);
                }
            }

            // query the catalog or schema items
            ConstraintQuery columnSet = new ConstraintQuery(connection, schemaQuery.getStatement(), new ArrayList());
            columnSet.setIndexCache(indexCache);
            results = columnSet;
        } else {
            results = queryCatalog();
        }
        return results;
    }

    /**
     * No criteria is applied to the statement
     */
    @Override
    public void applyCriteria(BatchQuery query) throws Exception {
    }

    /**
     * Query the elements defined by the batch.
     */
    @Override
    protected DataSet queryCatalog() throws Exception {
        // create the statement handle
        DataContext context = getDataContext();
        ExecutableStatement execStatement = new ExecutableStatement(batchQuery, getSqlText(), null, null);
        int targetSize = getFetchSize();
        statementHandle = context.createHandle(execStatement);

        // query the global catalogs of the database
        return context.query(statementHandle, maxRows, targetSize);
    }
}
