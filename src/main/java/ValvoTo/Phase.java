package ValvoTo;

/**
 * The normalization passes, in the order the engine runs them.
 */
enum Phase {
    FormulaAlias, RightJoin, SemiAntiJoinIN, SemiAntiJoinEXISTS, CriteriaWithSubQuery
}
