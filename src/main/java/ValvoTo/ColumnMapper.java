/*
 * Rebuilds column references so they point at a replacement table alias while keeping each
 * column's name and alias; map applies this only when the target table's alias matches the
 * replacement's.
 */
package ValvoTo;

class ColumnMapper extends ColumnRewriterBase {
	private PropertyPath replacement;
	
	protected ColumnMapper(PropertyPath replacement) {
		super();
		
		this.replacement = replacement;
	}
	
	/** The column moved onto table when table is this mapper's replacement; null otherwise. */
	public ColumnNode map(ColumnNode column, PropertyPath table) {
		if (replacement == null || !(column instanceof ColumnRef) || !ScanUtil.sameName(replacement.getAlias(), table.getAlias()))
			return null;
		try {
			return (ColumnNode) mapColumn((ColumnRef) column);
		} catch (Exception e) {
			// Checked exceptions from mapColumn are rethrown unchecked, since map declares none.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected ColumnExpression mapColumn(ColumnRef col) throws Exception {
		// With no replacement, the new reference is built from the column's own table.
		TableRef ref2 = (null == replacement
				? TableRef.of(col.getTable())
						: new TableRef(
								replacement.getAlias()));
		
		// A ColumnRef2 is rebuilt from the table alone, carrying no column name or alias.
		if (col instanceof ColumnRef2)
			return new ColumnRef2(ref2);
		else
			return (col.isAliased()
				? new ColumnRef(ref2, col.getColumnName(), col.getColumnAlias())
				: new ColumnRef(ref2, col.getColumnName()));
	}
}
