package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class is responsible for query slicing with self-join technique.
 */
class SelfJoinSlicer extends QuerySlicer {

	/**
	 * Source the primary keys of the joined tables are looked up in.
	 */
	private PlanContext source;

	/**
	 * Prefix for join column aliases.
	 */
	private static final String selfJoinAliasPrefix = "VSPK";

	/**
	 * Prefix for sub-query aliases.
	 */
	private static final String subqueryAliasPrefix = "VST_";

	/**
	 * Create new instance.
	 * @param opts options
	 * @param query query to slice
	 * @param source source instance
	 */
	public SelfJoinSlicer(DataStatement opts, SlicedQuery query, PlanContext source) {
		super(opts, query);
		this.source = source;
	}

	/**
	 * Get the alias of the sub-query inside the combined query to hold parts of the select
	 * @param index sub-query index
	 * @return generated alias
	 */
	private String subqueryAlias(int index){
		// The index passed in is the position of a slice's first select column, not a slice
		// counter. With 5 columns and a slice size of 2, the suffixes are 0, 2 and 4.
		return NameGenerator.generate(subqueryAliasPrefix) + index;
	}

	/**
	 * Process a given element either as a table reference or query ref, adding primary key columns to the list.
	 * This is a recursive function than can call itself to process complex structures in the FROM clause.
	 * @param table the reference or sub-query being considered
	 * @param keys list to collect columns in (may already contain various keys and will only add to them)
	 * @param source this is the full plan context (database) from which to collect primary keys
	 * @throws Exception if a table has no primary key
	 */
	private void collectJoinKeys(TableRef table, NodeList<ColumnNode> keys, PlanContext source) throws Exception {

		// we automatically append the key columns to be able to correctly process the join in the full query
		if (table.isTable() || table.isJoined()) {
			// Both plain and joined references must have a primary key. A table without one aborts
			// slicing with an exception.
			ColumnInfo3[] pks = source.getMetadata().getColumns(table.getCatalog(), table.getSchema(), table.getTableName());
			boolean foundKey = false;
			// collect the primary key columns of the table
			for(ColumnInfo3 c : pks){
				if (c.isPrimaryKey()) {
					keys.add(new ExpressionColumn(table, c.getColumnName()));
					foundKey = true;
				}
			}
			if (! foundKey) throw new Exception("Primary key not found in '"+table.getTableName()+"' in order to calculate a self-join query.");
		}

		// Keys build up depth-first, joined table before sibling. Every slice reuses this one
		// list, so keys keep the same order in each slice.
		if (table.isJoined()){
			collectJoinKeys(table.getJoin().getTableRef(), keys, source);
		}
	}

	/**
	 * Collect the set of all JOIN keys for the whole query.
	 * @param references list of all references related to a single JOIN clause
	 * @param keys list the keys are added to
	 * @param source plan context the primary keys are looked up in
	 * @return the list of all JOIN key columns
	 * @throws Exception if a table has no primary key
	 */
	private NodeList<ColumnNode> collectAllJoinKeys(NodeList<PropertyPath> references, NodeList<ColumnNode> keys, PlanContext source) throws Exception {
		for (PropertyPath reference:references) {
			collectJoinKeys(TableRef.of(reference), keys, source);
		}
		return keys;
	}

	/**
	 * Map the join keys onto the columns of a sub-query, adding missing key columns to it.
	 * @param sourceKeys join keys of the original query
	 * @param newSubqueryAlias alias of the sub-query
	 * @param combinedQuery select list of the sub-query
	 * @param newSubqueryColumns list that receives the added key columns
	 * @return the key columns referenced through the sub-query alias
	 */
	private NodeList<ColumnNode> mapJoinKeys(NodeList<ColumnNode> sourceKeys, String newSubqueryAlias, NodeList<ColumnNode> combinedQuery, NodeList<ColumnNode> newSubqueryColumns) {
		// Each source table maps to a single TableRef for the sub-query alias, so all keys of one
		// table share that reference.
		Hashtable<TableRef,TableRef> sourcMapping = new Hashtable<TableRef,TableRef>();
		NodeList combinedKeys = new NodeList();
		for (ColumnNode sk:sourceKeys) {
			TableRef ref = sk.getTableRef();
			// mapping to the value of the new alias should only be done once
			TableRef alias = sourcMapping.get(ref);
			if (alias == null) {
				alias = new TableRef(newSubqueryAlias);
				sourcMapping.put(ref, alias);
			}
			ColumnNode expr = null;
			// Reuses a select column that has the same name and the same table alias, or that is
			// unqualified on both sides, instead of adding a duplicate.
			for (ColumnNode combinedColumn:combinedQuery) {
				if (combinedColumn instanceof ExpressionColumn && TextUtils.textEquals(combinedColumn.getName(), sk.getName())) {
					TableRef column_schema = combinedColumn.getTableRef();
					TableRef source_schema = sk.getTableRef();
					if (column_schema != null && source_schema != null && TextUtils.textEquals(column_schema.getAlias(), source_schema.getAlias())) {
						expr = combinedColumn;
						break;
					} else if (column_schema == null && source_schema == null) {
						expr = combinedColumn;
						break;
					}
				}
			}
			if (expr == null) { // no matching key column yet: add one under a generated alias
				// The key column is added to the slice's select list and recorded in the list
				// passed in, so the slice outputs it for the join.
				expr = new ExpressionColumn(ref, sk.getName(), NameGenerator.generate(selfJoinAliasPrefix));
				combinedQuery.add(expr);
				newSubqueryColumns.add(expr);
			}
			// Holds one entry per source key, in source order. The join loop pairs keys of two
			// slices by this position.
			combinedKeys.add(new ExpressionColumn(alias, expr.getAlias()));
		}
		return combinedKeys;
	}

	@Override
	protected Plan sliceQuery(DataStatement opts) throws Exception {

		SqlNode expr = opts.getContext().getStatement().getRootNode();
		if (!( expr instanceof SelectQuery)) return null;
		List<PropertyPath> fromClause = ((SelectQuery)expr).getTables();
		// Only a SELECT whose FROM is exactly one sub-query is sliced. Every other shape returns
		// null, meaning no slicing.
		if ( (fromClause == null ) || (fromClause.size() != 1) || fromClause.get(0).hasHandler() || !( fromClause.get(0).getQuery() instanceof SelectQuery)  ) return null;
		SelectQuery queryToSlice = (SelectQuery) fromClause.get(0).getQuery();

		// now the hard part... 
		// we start with breaking up the select clause
		NodeList select = queryToSlice.getSelectList();
		// Maximum number of columns per slice. With 5 columns and a size of 2, the slices are
		// [0,1], [2,3] and [4].
		int columnThreshold = query.getSliceSize();
		int subqueryIndex = 0;
		Hashtable<String, String> tableMapping = new Hashtable<String, String>();
		List<NodeList> queryClusters = new ArrayList<NodeList>();
		List<String> subqueryAliases = new ArrayList<String>();

		NodeList newSelect = new NodeList();
		queryClusters.add(newSelect);
		String newSubqueryAlias = subqueryAlias(subqueryIndex);
		subqueryAliases.add(newSubqueryAlias);
		for (int i = 0; i < select.size(); i++) {

			ColumnNode x = (ColumnNode) select.get(i);
			String targetAlias = newSubqueryAlias;

			TableRef schema = x.getTableRef();
			if (schema == null) {
				schema = queryToSlice.getTableRef();
			}

			String table = schema.getAlias();

			tableMapping.put(targetAlias + table, table);

			newSelect.add(x);
			// Splits only when more columns follow, so the last slice may be smaller but is never
			// empty.
			if (i+1 != select.size() ) { //there're more to come
				if (newSelect.size() == columnThreshold) { //next batch
					newSelect = new NodeList();
					queryClusters.add(newSelect);
					
					newSubqueryAlias = subqueryAlias(i+1);
					subqueryAliases.add(newSubqueryAlias);
				}
			}else if (queryClusters.size() == 1) {
				if (Trace.enabled) 
					Trace.debug("Slicing is not required");
				// A single slice gives the same query, so null tells the caller to run it
				// unsliced.
				return null; //if there's been no division, we return
			}
		}

		// Gather all key columns used in the first level of the JOIN subtree
		NodeList<ColumnNode> joinKeys = collectAllJoinKeys(queryToSlice.getTables(), new NodeList<ColumnNode>(), source);

		NodeList combinedQuery = null;
		NodeList newSubqueryColumns = null;
		TableRef previousSubquery = null;		
		SelectQuery outer = new SelectQuery(queryToSlice.getContext());
		NodeList outerSelect = new NodeList();
		// The outer query selects * from the chain of joined slices.
		outerSelect.add(new StarColumnRef());
		outer.setSelectList(outerSelect);
		SelectBlock consolidatedSelectBlock = new SelectBlock(outer, false, false);
		// Built from the last slice backwards. The last slice becomes the innermost reference, and
		// each earlier slice is inner-joined onto the chain built so far.
		for (int i = queryClusters.size() - 1; i >= 0; i--) {
			NodeList clusterToInclude = queryClusters.get(i);
			newSubqueryAlias = subqueryAliases.get(i);
			// Each slice is a clone of the whole query, so FROM and WHERE are kept and only the
			// select list is replaced.
			SelectQuery advancedQuery = (SelectQuery) queryToSlice.clone();

			SelectQuery combinedSelectBlock = new SelectBlock(advancedQuery, false, false);
			combinedSelectBlock.setSelectList(clusterToInclude);
			if (i != queryClusters.size() - 1) {
				// Holds this slice's keys referenced through its alias. The j-th entry is paired
				// with the j-th key of the slice built before it.
				newSubqueryColumns = mapJoinKeys(joinKeys, newSubqueryAlias, clusterToInclude, consolidatedSelectBlock.getKeyColumns());

				ConditionExpr advJoins = null;
				for(int j=0;j<combinedQuery.size();j++){
					ColumnNode currentSubjoin = (ColumnNode)combinedQuery.get(j);
					ColumnNode newSubjoin = (ColumnNode)newSubqueryColumns.get(j);

					BinaryPredicate joinPreds = new BinaryPredicate(newSubjoin,CompareOp.EQUAL,currentSubjoin);
					// The first predicate starts the chain and later ones are AND-ed in front.
					// Keys k1, k2, k3 give k3 AND (k2 AND k1).
					if (j == 0) {
						advJoins = joinPreds;
						if (combinedQuery.size() == 1) {
							break;
						}else {
							continue;
						}
					}
					advJoins = new BinaryExpression(joinPreds,LogicOperator.And,advJoins);
				}
				JoinClause join = new JoinClause(JoinType.INNER,previousSubquery,advJoins);
				previousSubquery = new TableRef(null,null,"NESTED_QUERY",newSubqueryAlias, join, null, combinedSelectBlock, null, null, null);
				// These keys become the join partners for the next, earlier slice.
				combinedQuery = newSubqueryColumns;
			} else {
				// The last slice needs no join condition; only its keys are recorded for the next
				// iteration.
				combinedQuery = mapJoinKeys(joinKeys, newSubqueryAlias, clusterToInclude, consolidatedSelectBlock.getKeyColumns());
				previousSubquery = new TableRef(combinedSelectBlock, newSubqueryAlias);
			}
		}
		consolidatedSelectBlock.setFrom(previousSubquery);
		return consolidatedSelectBlock;

	}

	@Override
	protected SliceResult executeSliced(Session connection, SessionBinding bind, boolean sliceAgain) throws Exception {
		// sliceAgain is always false so that a sliced query is not sliced a second time.
		return super.executeSliced(connection, bind, false);
	}
}
