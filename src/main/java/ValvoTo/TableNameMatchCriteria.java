package ValvoTo;

final class TableNameMatchCriteria implements RelationMatcher {
    /**
     * Returns if the two table references match
     */
    @Override
    public boolean isRelated(TableRef one, TableRef two) {
        // A missing side counts as related, so a null reference never blocks a match.
        if ((one == null) || (two == null)) {
            return true;
        }
        // we can do a very simple matching on the table references.  The name
        // of one table will either match the name or alias of the other.
        boolean matches = (DriverUtils.sameName(one.getName(), two.getName())
                || DriverUtils.sameName(one.getName(), two.getAlias()));
        // Checked both ways: either table's name may equal the other's alias.
        matches = matches || (DriverUtils.sameName(two.getName(), one.getAlias()));
        return matches;
    }
}
