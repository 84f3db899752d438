/*
 * Builds a read plan for the configured table: composes a bracket-quoted name, reads that table's
 * cached columns, turns the included ones into an explicit SELECT, and wraps it in a TableDataSet
 * with per-reference column metadata. A missing table gives null, and so does a logged failure
 * while creating the data set.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class TableDataQuery extends BaseStatement {
	
	public TableDataQuery(Config config) {
		this.config = config;
	}

	@Override
	protected DataSet createEmptyPlan() throws Exception {
		return null;
	}

	@Override
	public DataSet buildPlan(ItemList parameters) throws Exception {
		// Without a configured table there is nothing to read, so no plan is produced.
		TableInfo table = config.getTable();
		if (table == null) return null;
		List<ColumnReference> tvfColumnMetadata=new ArrayList<ColumnReference>();
		
		String preparedQuery = "";
		
		if (config.getBoolean(ConfigKey.SupportsMultipleCatalogs,false)&& !DriverUtils.isNullOrEmpty(table.getCatalog()))
		{
			preparedQuery = "[" + table.getCatalog() + "]";
		}

		// The schema part adds its own trailing dot, so catalog c, schema s and table t give
		// [c].[s].[t], and schema alone gives [s].[t].
		if (config.getBoolean(ConfigKey.SupportsMultipleSchemas,false) && !DriverUtils.isNullOrEmpty(table.getSchema()))
		{
			if (preparedQuery.length() > 0)
				preparedQuery += ".";
			preparedQuery += "[" + table.getSchema() + "]" + ".";
		}
			
			
		preparedQuery += "[" + table.getName() + "]";
		
		Hashtable<String,CacheEntry> cachedarray=new Hashtable<String,CacheEntry>();
		if(!DriverUtils.isNullOrEmpty(table.getName())){
			CacheEntry cols = null;
			Hashtable<String, CacheEntry> tableCache = null;

			NameParser tableQuery = NameParser.parse("SELECT * FROM " + preparedQuery + "");
			// The cache is fetched for a SELECT * on the qualified name and then read by the
			// lower-cased table name.
			tableCache = config.getTableInfos(tableQuery.getStatement());

			cols = tableCache.get(table.getName().toLowerCase());

			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < cols.getColumnCount(); i++)
			{
				if (cols.isIncluded(i)){
					if (sb.length() > 0)
						sb.append(", ");
					sb.append("[" + cols.getColumnName(i) + "]" );
				}
			}

			NameParser parsedQuery = NameParser.parse("SELECT "+ sb.toString() + " FROM " + preparedQuery + " ");
			// This call comes before the statement's select list is read below.
			setQuery(parsedQuery);
			cachedarray.put(table.getName().toLowerCase(), cols);

			List<ColumnReference> tvfColumns= table.getColumnReferences();
			
			if (tvfColumns!=null && statement.getSelect().getSelectList().size()>0){
				HashMap<String,Integer> nativePosMapping=new HashMap<String,Integer>();
		
				// Maps each lower-cased select column name to its position; a repeated name keeps
				// its last position.
				for(int i=0;i<statement.getSelect().getSelectList().size();i++)
					nativePosMapping.put(statement.getSelect().getSelectList().get(i).getName().toLowerCase(), i);

				for(ColumnReference reference:tvfColumns){
					Vector colMeta=new Vector();
					ColumnReference col=ColumnReferenceFactory.createDefault();
					col.setOverridden(true);
					
					// Metadata is gathered in select-list order, one entry per selected column, so
					// it lines up with the position map.
					for(ColumnNode column:statement.getSelect().getSelectList())
						colMeta.add(reference.getColumn(column.getName()));
					
					col.setColumns(colMeta);
					col.setPositions(nativePosMapping);
					tvfColumnMetadata.add(col);
				}	
			}
		}
		
		try{
			TableDataSet impl = new TableDataSet(config, statement.getSelect(), tvfColumnMetadata);
			impl.setColumnCache(cachedarray);
			return impl;
		} catch (Exception e) {
			config.log(ExceptionTools.describe(e), 0, "EXEC", "Parsed");
			return null;
		}
	}
}
