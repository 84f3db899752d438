/*
 * Walks a parsed select statement, resolves each select column to ColumnInfo3 metadata and passes
 * it to a SelectItemCollector. It also walks the filter tree and hands each BinaryPredicate to a
 * PredicateHandler. The table list is built lazily from the leftmost statement of a compound
 * query, its selected columns and its joins. Column metadata comes from the connection or the
 * dual-table helper and is kept in a ResultCache that nested queries share through sub-contexts.
 * Each name lookup tries an exact match first and then, unless MODE_SINGLE is set, a loose match.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class QueryAnalyzer {
	private ConnectionProperties4 connection;
	private SelectStatement rootStatement;
	private SelectItemCollector visitor;
	private PredicateHandler handler;
	private ExpressionContext expressionContext;
	private ExpressionResolver resolver;
	private ResultCache cache;
	/**
	 * Built on the first getTableList call and kept for the life of this instance.
	 */
	private TableNameMatcher tableList;
	/**
	 * Bits from Modes, passed to every matcher this analyzer creates and copied into sub-contexts.
	 */
	private int flags;
	
	/**
	 * MODE_SINGLE limits lookups to exact matches; otherwise exact matches are tried first and
	 * loose matches second.
	 */
	public static class Modes {
	
		public static final int MODE_SINGLE = 1;
		
		public static final int MODE_MULTI = 2;
		
	}
	
	public QueryAnalyzer(ConnectionProperties4 c, SelectStatement s) {
		this.connection = c;
		this.rootStatement = s;
		this.cache = new ResultCache();
		this.flags = 0;
	}
	
	private QueryAnalyzer() {
		this.cache = new ResultCache();
		this.flags = 0;
	}
	
	/**
	 * The cache builds its matcher on its first put and fixes its mode then, so setting
	 * MODE_SINGLE only affects the cache if done before any columns are fetched. Clearing the flag
	 * later leaves skipDual set.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		if ((flags & Modes.MODE_SINGLE) > 0) {
			this.cache.setSkipDual(true);
		}
	}
	
	public SelectStatement getStatement() {
		return this.rootStatement;
	}
	
	public void setStatement(SelectStatement value) {
		this.rootStatement = value;
	}
	
	public void setVisitor(SelectItemCollector value) { 
		this.visitor = value;
	}
	
	public void setHandler(PredicateHandler value) { 
		this.handler = value;
	}
	
	/**
	 * Columns are analyzed only when a visitor is set; the filter is analyzed in either case.
	 */
	public void analyze() throws Exception {
		//
		// Analyze Columns.
		if (this.visitor != null) {
			NodeList columns = this.rootStatement.getColumns();
			for(int i = 0; i < columns.size(); i++) {
				this.analyzeColumn((ColumnExpression)columns.get(i), this.visitor);
			}
		}
		//
		// Analyze Filter.
		if (this.rootStatement.getFilter() != null) {
			this.analyzeStatement(this.rootStatement.getFilter(),this.visitor, this.handler);
		}
	}
	
	/**
	 * Recurses through the filter: both sides of a binary expression left first, then the operand
	 * of NOT. Cast and subquery nodes analyze their query in a sub-context that uses this
	 * analyzer's visitor rather than c. Any other node type raises an error.
	 */
	public void analyzeStatement(
			SqlExpr e, 
			SelectItemCollector c,
			PredicateHandler h) throws Exception {
		if (e instanceof BinaryExpression) {
			this.analyzeStatement(((BinaryExpression)e).getLeft(),c,h);
			this.analyzeStatement(((BinaryExpression)e).getRight(),c,h);
		} else if (e instanceof NotExpression) {
			this.analyzeStatement(((NotExpression)e).getOperand(),c,h);
		} else if (e instanceof CastExpression) {
			InsertNode query = ((CastExpression)e).getQuery();
			QueryAnalyzer context = createSubContext();
			context.rootStatement = query;
			context.visitor = this.visitor;
			context.handler = h;
			context.analyze();
		} else if (e instanceof SubqueryNode) {
			InsertNode query = ((SubqueryNode)e).getQuery();
			QueryAnalyzer context = createSubContext();
			context.rootStatement = query;
			context.visitor = this.visitor;
			context.handler = h;
			context.analyze();
		} else if (e instanceof BinaryPredicate) {
			BinaryPredicate bp = (BinaryPredicate)e;
			// Each leaf predicate is reported with this analyzer's expression context, not a
			// sub-context's.
			h.handle(this.getExpressionContext(),bp);
		} else {
			throw MessageFormatter.createException("StatementAnalyze", "Not supported.", new Object[0]);
		}
	}
	
	public void analyzeColumn(ColumnExpression e, SelectItemCollector c) throws Exception {
		if (e instanceof ColumnRef2 || e instanceof StarColumnRef) {
			PropertyPath columnAlias = e.getTable();
			// No qualifier: every column of every listed table is reported, in table order, with
			// dual columns allowed.
			if (columnAlias == null) {
				// case : *
				TableNameMatcher tables = this.getTableList();
				for(int j = 0; j < tables.size(); j++) {
					PropertyPath table = tables.get(j);
					ColumnMatcher columns = collectColumns(table, true);
					for(int k = 0; k < columns.size(); k++) {
						ColumnInfo3 column = columns.get(k);
						c.addColumn(this.getExpressionContext(), table, e, column);
					}
				}
			} else {
				// case : table.*
				PropertyPath table = this.getTableList().find(columnAlias.getAlias());
				// An alias that names no table in the list is an error rather than an empty
				// result.
				if (table == null) {
					throw MessageFormatter.createException("StatementAnalyze", "Unable to find the table '{0}'.", new Object[]{columnAlias.getAlias()});
				}
				ColumnMatcher columns = collectColumns(table, true);
				for(int i = 0; i < columns.size(); i++) {
					ColumnInfo3 column = columns.get(i);
					c.addColumn(this.getExpressionContext(), table, e, column);
				}
			}
		} else if (e instanceof ColumnRef) {
			// case : table.column or column.
			PropertyPath columnAlias = e.getTable();
			// An unqualified column is looked up in the statement's parent path, not in the table
			// list.
			PropertyPath table = findTable(columnAlias == null ? null : columnAlias.getAlias());
			ColumnInfo3 column = table == null ? null : collectColumns(table, false).find(e.getName());
			if (column == null) {
				// The one-element array lets the collector mark the error handled; if it does,
				// addColumn is still called with a null column, and otherwise the error is thrown.
				boolean[] handled = new boolean[1];
				handled[0] = false;
				DataException error = MessageFormatter.createException("COLUMN_NOT_FOUND", "Unable to find the column '{0}' in the table '{1}'.", new Object[]{e.getName(), table == null ? columnAlias.getAlias() : table.getBareName()});
				c.columnNotFound(this.getExpressionContext(), table, e, error, handled);
				if (!handled[0]) {
					throw error;
				}
			}
			c.addColumn(this.getExpressionContext(), table, e, column);
		} else if (e instanceof FunctionCall || e instanceof ParamMarker || e instanceof WrappedExpression) {
			// Functions, parameters and wrapped expressions get a synthetic column with no table,
			// -1 for index and length, and type, precision, scale and nullability taken from the
			// resolved expression type.
			ExpressionType functionInfo = ((Database)this.connection).getTypeResolver().forExpression(e).resolve(this.getResolver());
			ColumnInfo3 column = new ColumnInfo3(
					-1,
					null,
					null,
					null,
					null,
					e.getName(),
					e.getAlias(),
					functionInfo.type,
					-1,
					functionInfo.precision,
					functionInfo.scale,
					false,
					false,
					false,
					functionInfo.nullable,
					true,
					false,
					false,
					null,
					null,
					null
					);
			c.addColumn(this.getExpressionContext(), null, e, column);
		} else if (e instanceof SubqueryExpression) {
			SubquerySource subQuery = (SubquerySource)((SubqueryExpression)e).getSource();
			QueryAnalyzer context = createSubContext();
			context.rootStatement = subQuery.getStatement();
			List columns = context.getExpressionContext().getResultColumns();
			// A scalar subquery must yield exactly one result column; zero or several raise an
			// error, and the single column's metadata is reported as is.
			if (columns == null || columns.size() != 1) {
				throw MessageFormatter.createException("StatementAnalyze", "Unable to find the sub query column '{0}' in the table.", new Object[]{e.getName()});
			} else {
				ColumnInfo3 column = (ColumnInfo3)columns.get(0);
				c.addColumn(this.getExpressionContext(), null, e, column);
			}
		} else {
			throw MessageFormatter.createException("StatementAnalyze", "Not Support the column type.", new Object[0]);
		}
	}
	
	public void analyzeSelect(SelectStatement ss, StatementVisitor v) throws Exception {
		(new StatementWalker(v)).walk(ss);
	}

	private TableNameMatcher getTableList() throws Exception {
		if (this.tableList == null) {
			this.tableList = new TableNameMatcher(this.flags);
			SelectStatement query = this.rootStatement;
			// Compound queries are unwrapped down to their leftmost first statement, so only its
			// tables are listed.
			if (rootStatement instanceof CompoundStatement) {
				while(query instanceof CompoundStatement) {
					query = ((CompoundStatement)query).getFirstStatement();
				}
			}
			if (query instanceof SelectStatement2) {
				this.tableList.addAll(((SelectStatement2)query).getSelectedColumns());
				// Join tables are added only when the statement reports itself read-only.
				if (query.isReadOnly()) {
					NodeList joinList = ((InsertNode)query).getJoins();
					for(int i = 0; i < joinList.size(); i++) {
						this.tableList.add(((JoinClause)joinList.get(i)).getTable());
					}
				}
			} else {
				throw MessageFormatter.createException("StatementAnalyze", "Not Support.", new Object[0]);
			}
		}
		return this.tableList;
	}
	
	/**
	 * Checks the cache first. Dual columns are used only when includeDual is set, the
	 * IncludeDualTable connection property is true (false if absent) and the path names a dual
	 * table; otherwise the connection supplies the columns. Either result is cached.
	 */
	private ColumnInfo3[] findColumns(PropertyPath table, boolean includeDual) throws Exception {
		ColumnInfo3[] columns = this.cache.get2(table);
		if (columns == null) {
			if (includeDual && DriverUtils.toBoolean(
							this.connection.getProperty("IncludeDualTable"),
							false)
						&& Quoter.isDualTable(table.getSchema(),table.getTable(),table.getName())) {
				columns = Quoter.getDualColumns(table.getSchema(),table.getTable(),table.getName());
			} else {
				columns = this.connection.getColumns(table.getSchema(), table.getTable(), table.getName());
			}
			this.cache.put(table, columns);
		}
		return columns;
	}
	
	/**
	 * A derived table takes the result columns of its query, rebuilt with the derived table's
	 * alias. A path with a parent uses the parent's metadata, and any other path uses its own.
	 */
	private QueryAnalyzer.ColumnMatcher collectColumns(PropertyPath table, boolean includeDual) throws Exception {
		QueryAnalyzer.ColumnMatcher columns = new QueryAnalyzer.ColumnMatcher(this.flags);
		if (table.getQuery() != null) {
			InsertNode query = table.getQuery();
			QueryAnalyzer context = createSubContext();
			context.rootStatement = query;
			List items = context.getExpressionContext().getResultColumns();
			for(int l = 0; l < items.size(); l++) {
				ColumnInfo3 o = (ColumnInfo3)items.get(l);
				ColumnInfo3 column = new ColumnInfo3(
					-1,
					null,
					null,
					o.getTableName(),
					table.getAlias(),
					o.getName(),
					o.getLabel(),
					o.getType(),
					o.getLength(),
					o.getPrecision(),
					o.getScale(),
					false,
					false,
					false,
					o.isNullable(),
					true,
					false,
					false,
					o.getDescription(),
					o.getExtraInfo(),
					ColumnData.copyOf(o)
					);
				columns.add(column);
			}
		} else if (table.getParent() != null) {
			columns.addAll(this.findColumns(table.getParent(), includeDual));
		} else {
			columns.addAll(this.findColumns(table, includeDual));
		}
		return columns;
	}
	
	/**
	 * The parameter is matched as a table alias. Null means no qualifier and gives the statement's
	 * parent path; an alias with no match returns null.
	 */
	private PropertyPath findTable(String schema) throws Exception {
		if (schema == null) {
			return this.rootStatement.getParent();
		} else {
			TableNameMatcher tables = this.getTableList();
			PropertyPath table = tables.find(schema);
			return table;
		}
	}
	
	/**
	 * Created on first use and bound to this analyzer, its connection and its root statement.
	 */
	private ExpressionResolver getResolver() {
		if (this.resolver == null) {
			this.resolver = new ResolverContext(this , (DatabaseConnection)this.connection, this.rootStatement);
		}
		return this.resolver;
	}
	
	private ExpressionContext getExpressionContext() {
		if (this.expressionContext == null) {
			this.expressionContext = new ExpressionContext(this);
		}
		return this.expressionContext;
	}
	
	/**
	 * Shares connection, cache and flags but not visitor, handler, table list or contexts, so each
	 * nested query builds its own table list.
	 */
	protected QueryAnalyzer createSubContext() {
		QueryAnalyzer instance = new QueryAnalyzer();
		instance.connection = this.connection;
		instance.cache = this.cache;
		instance.flags = this.flags;
		return instance;
	}
	
	/**
	 * Maps table paths to their column arrays through a TableMatcher, whose mode is fixed when the
	 * first entry is put.
	 */
	class ResultCache {
		private QueryAnalyzer.TableMatcher matcher;
		private boolean skipDual = false;
		
		public ResultCache() {
		}
		
		public void setSkipDual(boolean value) {
			this.skipDual = value;
		}
		
		public void put(PropertyPath k, ColumnInfo3[] v) {
			if (this.matcher == null) {
				this.matcher = new QueryAnalyzer.TableMatcher(this.skipDual ? Modes.MODE_SINGLE : Modes.MODE_MULTI);
			}
			QueryAnalyzer.CacheEntry entry = new QueryAnalyzer.CacheEntry();
			entry.path = k;
			entry.columns = v;
			this.matcher.add(entry);
		}
		
		/**
		 * Returns null both before anything is cached and when no entry matches.
		 */
		public ColumnInfo3[] get2(PropertyPath item) {
			if (this.matcher == null) {
				return null;
			}
			QueryAnalyzer.CacheEntry entry = this.matcher.find(item);
			if (entry != null) {
				return entry.columns;
			}
			return null;
		}
		
	}
	
	class CacheEntry {
		
		public PropertyPath path;
		
		public ColumnInfo3[] columns;		
	}
	
	class TableMatcher extends QueryAnalyzer.Matcher<QueryAnalyzer.CacheEntry, PropertyPath> {
		
		public TableMatcher(int mode) {
			super(mode);
		}
		
		/**
		 * Schema and table of the cached path are compared only when they are non-null, so an
		 * entry with no schema matches a path with any schema; the name must always match. Fuzzy
		 * lookups use looseEquals, exact ones strictEquals.
		 */
		protected boolean matchesElement(QueryAnalyzer.CacheEntry left, PropertyPath right, boolean fuzzy) {
			if (fuzzy) {
				if (left.path.getSchema() != null) {
					if (!DriverUtils.looseEquals(left.path.getSchema(), right.getSchema())) {
						return false;
					}
				}
				if (left.path.getTable() != null) {
					if (!DriverUtils.looseEquals(left.path.getTable(), right.getTable())) {
						return false;
					}
				}
				if (DriverUtils.looseEquals(left.path.getName(), right.getName())) {
					return true;
				}
			} else {
				if (left.path.getSchema() != null) {
					if (!DriverUtils.strictEquals(left.path.getSchema(), right.getSchema())) {
						return false;
					}
				}
				if (left.path.getTable() != null) {
					if (!DriverUtils.strictEquals(left.path.getTable(), right.getTable())) {
						return false;
					}
				}
				if (DriverUtils.strictEquals(left.path.getName(), right.getName())) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	class TableNameMatcher extends QueryAnalyzer.Matcher<PropertyPath, String> {
		
		public TableNameMatcher(int mode) {
			super(mode);
		}
		
		/**
		 * A path with a parent is matched by the parent's alias instead of its own.
		 */
		protected boolean matchesElement(PropertyPath left, String right, boolean fuzzy) {
			String name;
			if (left.getParent() != null) {
				name = left.getParent().getAlias();
			} else {
				name = left.getAlias();
			}
			if (fuzzy) {
				return DriverUtils.looseEquals(name, right);
			} else {
				return DriverUtils.strictEquals(name, right);
			}
		}
		
	}
	
	class ColumnMatcher extends QueryAnalyzer.Matcher<ColumnInfo3, String> {
		
		public ColumnMatcher(int mode) {
			super(mode);
		}
		
		protected boolean matchesElement(ColumnInfo3 left, String right, boolean fuzzy) {
			if (fuzzy) {
				return DriverUtils.looseEquals(left.getColumnName(), right);
			} else {
				return DriverUtils.strictEquals(left.getColumnName(), right);
			}
		}
		
	}
	
	/**
	 * The matcher stores and searches its own list contents through size and get.
	 */
	abstract class Matcher<TElement, TQualifier> extends ArrayList<TElement> {
		
		protected List<TElement> elements;
		
		protected int mode;
		
		protected Matcher(int mode) {
			this.mode = mode;
			this.elements = new ArrayList<TElement>();
		}
		
		protected abstract boolean matchesElement(TElement left, TQualifier right, boolean fuzzy);
		
		/**
		 * Without MODE_SINGLE, a full exact pass runs before a loose pass, so an exact match
		 * anywhere in the list wins over a loose match earlier in it.
		 */
		public TElement find(TQualifier alias) {
			if ((this.mode & Modes.MODE_SINGLE) > 0) {
				for(int i = 0; i < this.size(); i++) {
					TElement current = this.get(i);
					if (this.matchesElement(current, alias, false)) {
						return current;
					}				
				}
			} else {
				for(int i = 0; i < this.size(); i++) {
					TElement current = this.get(i);
					if (this.matchesElement(current, alias, false)) {
						return current;
					}				
				}
				for(int i = 0; i < this.size(); i++) {
					TElement current = this.get(i);
					if (this.matchesElement(current, alias, true)) {
						return current;
					}				
				}
			}
			return null;
		}
		
		/**
		 * A null array adds nothing.
		 */
		public void addAll(TElement[] items) {
			if (items != null) {
				for(int i = 0; i < items.length; i++) {
					this.add(items[i]);
				}
			}
		}
		
	}
	
	/**
	 * Delegates connection, parameters, variables, scope and functions to a TableResolver built
	 * for the statement, while column lookups go through the owning analyzer's expression context.
	 */
	class ResolverContext extends ExpressionResolver {

		private QueryAnalyzer owner;
		
		private TableResolver tableResolver;
		
		public ResolverContext(QueryAnalyzer owner, DatabaseConnection conn, SelectStatement statement) {
			this.owner = owner;
			this.tableResolver = new TableResolver(conn, statement, null);
		}

		public ConnectionProperties4 getConnection() {
			return this.tableResolver.getConnection();
		}

		public ParameterList getParameters() {
			return this.tableResolver.getParameters();
		}

		public ParameterList getVariables() {
			return this.tableResolver.getVariables();
		}

		public ScopeInfo getScope() {
			return this.tableResolver.getScope();
		}

		public ColumnInfo3 resolveColumn(ColumnExpression expr) throws Exception {
			// Function calls resolve to no column here, leaving their types to the type resolver.
			if (expr instanceof FunctionCall) {
				return null;
			} else {
				return this.owner.getExpressionContext().resolveColumn(expr);
			}
		}

		public FunctionResult resolveFunction(FunctionCall func) throws Exception {
			return this.tableResolver.resolveFunction(func);
		}

		public boolean isColumnAccessEnabled() {
			return columnAccessEnabled;
		}

		public Hashtable<String, Object> getAttributes() {
			return super.attributes;
		}		
	}
	
}
