package ValvoTo;

/** A statement the driver does not parse: its text is sent as written. */
public class RawNode extends SqlNode {
    private final SqlFormatter source;

    public RawNode(SqlFormatter source, DialectDef dialect) {
        super(dialect);
        this.source = source;
    }

    public String getText() { return source.getSql(); }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }

    @Override
    public Object clone() {
        return new RawNode(source, null);
    }
}
