package ValvoTo;

/**
 * The rows of a PIVOT or UNPIVOT axis as the planner reads them: the SELECT of the axis, with the
 * pivot's own columns left out of its select list. pivoted tells a PIVOT axis from an UNPIVOT one.
 */
public class PivotRowset extends SelectQuery
{
	public PivotRowset(SelectStatement2 select, boolean distinct, boolean pivoted)
	{
		super(null);
		copyFrom(select);
		setDistinct(distinct);
	}
}
