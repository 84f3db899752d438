package ValvoTo;

/** Decides whether two table references name related tables. */
interface RelationMatcher {
    boolean isRelated(TableRef one, TableRef two);
}
