package ValvoTo;

/**
Different variations of the physical kind of query.
*/
public enum SourceKind {
	NestedJoin,
	NestedQuery,
	SimpleTable,	
	JoinPart,
	CrossApply,
	Pivot,
	TVF
};
