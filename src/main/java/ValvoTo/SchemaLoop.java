package ValvoTo;

/**
 * A repeated group of segments and loops.
 */
class SchemaLoop extends SchemaGroup {
    @Override
    protected String kind() { return "loop"; }
}
