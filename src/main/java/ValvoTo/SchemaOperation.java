package ValvoTo;

/**
 * A named operation item of a sequence; it has no data of its own.
 */
class SchemaOperation extends SchemaItem {
    @Override
    protected String kind() { return "op"; }
}
