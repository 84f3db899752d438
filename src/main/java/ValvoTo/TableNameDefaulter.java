/*
 * Query rewriter that, for table references in the TABLE clause, fills or drops the two qualifier
 * slots by flags and defaults, and can shorten table names. A subquery met as a function is
 * rewritten on a clone of its query. The clone replaces the original only when the nested rewrite
 * reports a change.
 */
package ValvoTo;

final class TableNameDefaulter extends QueryRewriter {

	public static final int FLAG_TYPE = 1;

	public static final int FLAG_SCHEMA = 1 << 1;

	public static final int FLAG_CATALOG = 1 << 2;

	public static final int FLAG_ALL = FLAG_TYPE | FLAG_SCHEMA | FLAG_CATALOG;

	/**
	 * Zero or negative disables truncation.
	 */
	private int maxLength = -1;

	/**
	 * FLAG_CATALOG governs the first qualifier slot and FLAG_SCHEMA the second. A cleared flag
	 * nulls its slot; a set flag keeps the current value, falling back to the matching default
	 * when that value is null.
	 */
	private int fillFlags = FLAG_ALL;

	private String defaultCatalog = null;

	private String defaultSchema = null;

	public TableNameDefaulter() {
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setFillFlags(int flags) {
		fillFlags = flags;
	}

	public void setDefaultCatalog(String value) {
		defaultCatalog = value;
	}

	public void setDefaultSchema(String value) {
		defaultSchema = value;
	}

	@Override
	protected PropertyPath rewriteTableRef(PropertyPath table)
			throws Exception {
		if (clauseContext == ClauseType.TABLE) {

			String catalog = null;
			String schema = table.getSchema();
			if ((fillFlags & FLAG_CATALOG) > 0) {
				catalog = schema;
				if (catalog == null)
					catalog = defaultCatalog;
			}

			schema = null;
			String type = table.getTable();
			if ((fillFlags & FLAG_SCHEMA) > 0) {
				schema = type;
				if (schema == null)
					schema = defaultSchema;
			}

			String name = table.getName();
			String tn = name;
			// For example, maxLength 8 turns "customers_archive" into "customer", and the
			// untruncated name then becomes the alias unless one was already set.
			if (maxLength > 0 && tn != null && (tn.length() > maxLength))
				tn = tn.substring(0, maxLength);

			boolean rewrite = false;

			// A new path is built only if a slot or the name actually changes; otherwise the same
			// object goes on to the base rewriter.
			if (!DriverUtils.equalsNullSafe(table.getSchema(), catalog)
					|| !DriverUtils.equalsNullSafe(type, schema)
					|| !DriverUtils.equalsNullSafe(name, tn))
				rewrite = true;

			if (rewrite)
				table = new PropertyPath(catalog, schema, tn,
						table.isAliased() ? table.getAlias() : name, table
								.getHandler(), table.getParent(), table
								.getQuery(), table.getContext(), table
								.getPolicy(), table.getLimit());

		}

		return super.rewriteTableRef(table);
	}

	@Override
	protected ColumnNode rewriteFunction(ColumnNode expression)
			throws Exception {
		// The query is cloned, so a rewrite that reports no change leaves the original subquery
		// untouched.
		if (expression instanceof SubqueryExpression) {
			InsertNode intermediate = (InsertNode) ((SubqueryExpression) expression
					).getQuery().clone();

			if (rewriteRoot(new NameParser(intermediate)))
				expression = new SubqueryExpression(expression.getName(),
						intermediate);
		}

		return super.rewriteFunction(expression);
	}
}
