/*
 * Rewrites the column list of a SELECT that contains a wildcard, replacing table-level column
 * references with concrete columns. visit visits both sides of a join separately. For any other
 * statement it runs a ColumnVisitor, and only if the statement has a wildcard does it rebuild the
 * list. Entries that are not ColumnRef2 pass through unchanged. A reference with no table is
 * expanded once for every table collected from the statement, and a reference with a table goes to
 * expandColumn. expandColumn takes names from a subquery's own columns, or from context metadata
 * when checkAmbiguous is set; otherwise it keeps the reference as is.
 */
package ValvoTo;

import java.util.HashMap;
import java.util.List;

final class ColumnExpander extends SqlVisitor {
	/**
	 * When true, table references are matched by alias against the statement's tables and expanded
	 * from metadata. When false, such references stay as single entries.
	 */
	private final boolean checkAmbiguous;
	private static final TableMatcher defaultFilter = new NoOpFilter(false);

	public ColumnExpander(SqlVisitor pv, List<Exception> errors) {
		this(pv, errors, false);
	}

	public ColumnExpander(SqlVisitor pv, List<Exception> errors,
			boolean checkAmbiguous) {
		super(pv, errors);
		this.checkAmbiguous = checkAmbiguous;
	}

	private void expandColumn(ColumnRef2 curCol, NodeList<ColumnNode> columns,
			Context context,
			NodeList<TableRef> tables) throws Exception {
		NodeList<ColumnNode> spc;
		if (curCol.getTable() == null) {
			// Nothing is added, so a reference without a table drops out of the rebuilt list.
			return;
		}

		// A subquery whose own list has a wildcard is not expanded here and falls through to the
		// later checks.
		if (curCol.getTable().isSubquery()
				&& !curCol.getTable().getSubquery().hasWildcard()) {
			spc = curCol.getTable().getSubquery()
					.getColumns();

			NodeList<ColumnNode> distinctCols = new NodeList<ColumnNode>();

			// Collects every column name that appears more than once
			FunctionNames.filter(spc, distinctCols, new DistinctFilter());
			// Any repeated name aborts the expansion, and the message names the first repeat
			// found. For example, subquery columns a, b, a fail with "Column 'a' is ambiguous."
			if (distinctCols.size() > 0) {
				throw ErrorFactory2.createException(
						"Column Ambiguous Exception",
						"Column '{0}' is ambiguous.",
						new Object[] { distinctCols.get(0).getName() });
			}

			for (int i = 0; i < spc.size(); i++) {
				ColumnNode spCol = spc.get(i);

				ColumnNode column = new ExpressionColumn(
						curCol.getTable(), spCol.getName());
				columns.add(column);
			}

			return;
		}

		if (curCol.getTable().isTable()
				&& context != null
				&& checkAmbiguous) {
			TableRef matchTab = curCol.getTable();
			// The lookup uses the statement table with the same alias, so its catalog, schema and
			// name apply. With no match, or with null tables, the reference's own table is used.
			for (int i = 0; tables != null && i < tables.size(); i++) {
				TableRef curTab = tables.get(i);
				if (OsUtils.namesEqual(matchTab.getAlias(),
						curTab.getAlias())) {
					matchTab = curTab;
					break;
				}
			}

			ColumnInfo3[] tableCols
					= context.getTableColumns(
							matchTab.getCatalog(), matchTab.getSchema(),
							matchTab.getName());
			for (int i = 0; i < tableCols.length; i++) {
				// Columns flagged IsPseudoColumn are skipped; a missing attribute counts as false.
				if (OsUtils.toBoolean(tableCols[i].getAttribute("IsPseudoColumn"),
						false)) {
					continue;
				}

				ColumnNode column = new ExpressionColumn(
						curCol.getTable(),
						tableCols[i].getColumnName());
				columns.add(column);
			}

			return;
		}

		// This covers a table without checkAmbiguous and a null context: the reference is kept
		// unchanged.
		columns.add(curCol);
	}

	@Override
	public void visit(SqlNode stmt, Context context)
			throws Exception {
		if (stmt instanceof JoinNode2) {

			visit(((JoinNode2) stmt).getLeft(), context);
			visit(((JoinNode2) stmt).getRight(), context);
			return;
		}

		ColumnVisitor sv = new ColumnVisitor(this, errors,
				context);
		stmt.accept(sv);

		// Any statement that is not a join is assumed to be a SelectStatement2 here.
		SelectStatement2 selectStmt = (SelectStatement2) stmt;

		if (!selectStmt.hasWildcard()) {
			return;
		}

		NodeList<TableRef> stmtTables = null;
		// Tables are gathered up front only when expandColumn needs them for alias matching.
		// Otherwise they are collected lazily, on the first unqualified reference.
		if (checkAmbiguous) {
			stmtTables = FunctionNames.collectTables(stmt,
					defaultFilter);
		}

		NodeList<ColumnNode> curCols = stmt.getColumns();
		int count = curCols.size();
		NodeList<ColumnNode> sourceCols = new NodeList<ColumnNode>();

		for (int i = 0; i < count; i++) {
			ColumnNode curCol = curCols.get(i);

			if (!(curCol instanceof ColumnRef2)) {
				sourceCols.add(curCol);
				continue;
			}

			if (curCol.getTable() == null) {
				if (null == stmtTables) {
					stmtTables = FunctionNames
							.collectTables(stmt, defaultFilter);
				}
				// With no tables, the unqualified reference is kept, and the loop below adds
				// nothing.
				if (stmtTables.size() == 0) {
					sourceCols.add(curCol);
				}

				for (int j = 0; j < stmtTables.size(); j++) {
					TableRef curTab = stmtTables.get(j);
					// Null tables are passed, so each collected table is used directly without an
					// alias lookup.
					expandColumn(new ColumnRef2(curTab),
							sourceCols, context, null);
				}
			} else {
				expandColumn((ColumnRef2) curCol,
						sourceCols, context, stmtTables);
			}
		}

		// The new list replaces the old one and keeps the original order.
		selectStmt.setColumns(sourceCols);
	}

	/**
	 * Remembers every non-null name it has seen. It returns 0 for the second and later occurrences
	 * of a name and -1 otherwise, so a fresh instance is needed for each list checked.
	 */
	class DistinctFilter<T extends ColumnNode> implements
			Ranker<T> {
		private HashMap<String, String> spList = new HashMap<String, String>();

		@Override
		public int rank(T column) {
			if (null == column) {
				return -1;
			}
			if (null == column.getName()) {
				return -1;
			}
			if (spList.containsKey(column.getName())) {
				return 0;
			}

			spList.put(column.getName(), column.getName());
			return -1;
		}
	}
}
