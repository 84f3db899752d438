package ValvoTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Answers SELECT queries on metadata tables from a table cache that is static, so it is shared by
 * every provider in the process.
 */
public class MetadataProvider extends ProviderBase implements MetadataHandler
{
	private static Object LOCK = new Object();
	private static volatile MetaTableFactory oFactory;
	private static List<SystemTable> METADATA_CACHE = Collections.synchronizedList(new ArrayList<SystemTable>());

	private Config oConnection;
	private ChangeFlags oFlags = new ChangeFlags();

	public MetadataProvider(ConnectionProperties oSettings) 
	{
    super(oSettings, null);
		// Settings are stored and options loaded only for ConnectionContext2 settings. Otherwise
		// oConnection stays null and both flags stay false.
		if ( oSettings instanceof ConnectionContext2 ) 
		{
			oConnection = (Config) oSettings;
			loadOptions( (ConnectionContext2)oSettings );
		}
	}

	@Override
	public void setConnection(ConnectionProperties oConnection) 
	{
    if ( oConnection instanceof Config )
      this.oConnection = (Config) oConnection;

		// Runs even when the connection was not replaced. A null connection resets both flags to
		// false.
		loadOptions( this.oConnection );
	}

	@Override
	public StatementMetadata createExecutor(ExecutableStatement oCommand) 
    throws Exception
	{
    return new QueryStatementMetadata( oCommand );
	}

	@Override
	public StatementMetadata createFallbackExecutor( 
    ExecutableStatement oCommand) throws Exception
	{
		return new BasicStatementMetadata(StatementKind.None);
	}

	@Override
	public ConnectionProperties getConnection() 
	{
		return oConnection;
	}

	/**
	 * Returns the columns from a metadata table.
	 */
	@Override
	public ColumnInfo3[] getColumns( String sCatalog, 
    String sSchema, String sTable ) throws Exception
	{
		return findTable( sCatalog, sSchema, sTable, oFlags).getColumns();
	}

	@Override
	public DataSet execute(DataStatement oStatement, ParamList oParams,
			int iFetchMax) throws Exception 
  {
		// Get the metadata table node tree in order to determine
		// what metadata table is being requested.
		NameParser oNameParser = oStatement.getCommand().getQuery();

		// Make sure the DML statement uses a select query.
		if (oNameParser.getQuery() == null) {
			// Anything but a SELECT is refused with HTTP status 400.
			throw HttpErrors.create(400, ErrorFactory.message("Only SELECT queries can be executed on metadata tables."));
		}

		InsertNode oQuery = oNameParser.getQuery();

		// Grab the only FROM clause from the select query.
		PropertyPath oQueryFrom = oQuery.getFrom();

		// This Map will eventually contain the columns supported by the
		// metadata tables referenced in this select statement.
		Hashtable oAllMetaColumns = new Hashtable();

		// Check to see if we actually have a table in the Query node: there could
		// be an expression like "SELECT 1".
		if (oQueryFrom != null && !OsUtils.isNullOrEmpty(oQueryFrom.getName())) {
			// Get the metadata columns for the table.
			ColumnInfo3[] oInfo = getColumns( oQueryFrom.getSchema(), oQueryFrom.getTable(), oQueryFrom.getName());

			// FROM sys_foo foo ... SELECT foo.*
			if (!OsUtils.isNullOrEmpty(oQuery.getAlias())) 
      {
				// The alias key is lower-cased so later lookups can ignore case.
				String sQueryFromAlias = oQuery.getAlias().toLowerCase();
				oAllMetaColumns.put(sQueryFromAlias, new CacheEntry(oInfo));
			}
		}

		/*
		 * Determine if we should be executing the metadata table immediately or not?
		 */
		if (FetchOptions.isDeferred(iFetchMax)) 
    {
			MetadataResult oResult = new MetadataResult(oConnection, oQuery, new ArrayList());
			oResult.setColumns(oAllMetaColumns);
			return oResult;
		}

		// Search the list of cached tables for the specific metadata table.
		SystemTable oTable = findTable(oQueryFrom.getSchema(),
				oQueryFrom.getTable(), oQueryFrom.getName(), oFlags);

		// Execute a metadata table.
		List oRows = oTable.fetchRows( this, oQuery, oParams);

		// Track the rows in the result set and the columns in the cache.
		MetadataResult oResult = new MetadataResult( oConnection, oQuery, oRows );

		oResult.setColumns(oAllMetaColumns);

		return oResult;
	}

  @Override
  public DataStatement createContext(
    ExecutableStatement referencedStatement) throws Exception
  {
    // The delegate is asked first. A MetadataStatement is built only when there is no delegate or
    // it returns null.
    DataStatement oCommand = null;
    
    if ( delegate != null )
      oCommand = delegate.createContext(referencedStatement);

    if ( oCommand == null ) 
      oCommand = new MetadataStatement(oConnection, referencedStatement);

    return oCommand;
  }

	private void loadOptions( ConnectionContext2 oDatabase )
	{
		if ( oDatabase != null ) 
    {
			// updated follows ReportMetadataExceptions and deleted follows UpperCaseIdentifiers;
			// both default to false.
			oFlags.updated = oDatabase.getBoolean(
				"ReportMetadataExceptions", false);

			oFlags.deleted = oDatabase.getBoolean( "UpperCaseIdentifiers", false);
		}
		else
      oFlags.updated = oFlags.deleted = false;
	}

	/**
	 * The only place where we instantiate the MetaTableFactory.
	 */
	private static MetaTableFactory getSharedFactory() {
		if ( oFactory != null )
			return oFactory;

		// The factory is created once under LOCK; later calls return that instance.
		synchronized ( LOCK ) {
			if ( oFactory == null ) {
				oFactory = new MetaTableFactory();
			}
		}

		return oFactory;
	}

	private static SystemTable findTable(String sCatalog, String sSchema,
			String sTable, ChangeFlags oFlags) throws Exception {
		SystemTable oResult = null;

		// Tables match by name alone, using OsUtils.textEquals. Catalog and schema are used only
		// when creating a table.
		for (int i = 0; i < METADATA_CACHE.size(); i++) {
			SystemTable oTable = METADATA_CACHE.get(i);

			if (oTable != null
					&& OsUtils.textEquals(oTable.tableName, sTable)) {
				oResult = oTable;
				break;
			}
		}

		// The scan is repeated under the lock so that two threads missing together do not both
		// create and add the same table.
		synchronized (METADATA_CACHE) {
			for (int i = 0; i < METADATA_CACHE.size(); i++) {
				SystemTable oTable = METADATA_CACHE.get(i);
				if (oTable != null
						&& OsUtils.textEquals(
				    oTable.tableName, sTable)) {
					oResult = oTable;
					break;
				}
			}

			if (oResult == null) {
				// A new table is built with the flags of the first provider to ask for it. Later
				// providers reuse it whatever their own flags are.
				oResult = MetadataProvider.getSharedFactory().createTable(
						sCatalog, sSchema, sTable, oFlags);
				METADATA_CACHE.add(oResult);
			}
		}

		return oResult;
	}

	/** The tables of a name in the connection's own catalog when none is given. */
	public Table[] findTables(String sCatalog, String sSchema, String sTable) throws Exception
	{
		return named(oConnection.getDataContext().getTables(sCatalog != null ? sCatalog : oConnection.getCatalog(), sSchema, sTable, null), sTable);
	}

	/** The tables of a name in any catalog. */
	public Table[] findTablesInAnyCatalog(String sCatalog, String sSchema, String sTable) throws Exception
	{
		return named(oConnection.getDataContext().getTables(sCatalog, sSchema, sTable, null), sTable);
	}

	/** The tables of the list that have the name, ignoring case: a data context may list more. */
	private static Table[] named(Table[] tables, String sTable)
	{
		List<Table> found = new ArrayList<Table>();
		for (int i = 0; tables != null && i < tables.length; i++)
			if (OsUtils.equalsIgnoreCase(sTable, tables[i].getName())) found.add(tables[i]);
		return found.toArray(new Table[0]);
	}
}
