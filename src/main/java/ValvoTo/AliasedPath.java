package ValvoTo;

/**
 * A table path written with its alias, e.g. the old name of a RENAME.
 */
class AliasedPath extends PropertyPath {
    public AliasedPath(PropertyPath path) {
        super(path.getSchema(), path.getTable(), path.getName(), path.getAlias());
    }
}
