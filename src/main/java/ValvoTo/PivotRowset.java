package ValvoTo;

/**
 * The rows of a PIVOT or UNPIVOT axis as the planner reads them: the SELECT of the axis, with the
 * pivot's own columns left out of its select list.
 */
public class PivotRowset extends SelectQuery
{
	private final boolean distinct;
	private final boolean pivoted;

	public PivotRowset(SelectStatement2 select, boolean distinct, boolean pivoted)
	{
		super(null);
		copyFrom(select);
		this.distinct = distinct;
		this.pivoted = pivoted;
	}

	@Override
	public boolean isDistinct() { return this.distinct; }
}
