/*
 * SQL node that carries only a name. The parsing constructor skips one token, takes the next
 * token's value as the name, then runs a literal check. clone copies the name through copyFrom
 * onto an instance built with a null dialect.
 */
package ValvoTo;

public class ReferenceNode extends SqlNode {

	public ReferenceNode(String name, DialectDef dialect) {
		super(dialect);
		this.name = name;
	}

	public ReferenceNode(SqlFormatter sql, DialectDef dialect)
			throws Exception {
		super(dialect);
		sql.nextToken();
		name = sql.nextToken().value;
		LiteralCheck.check(this, sql);
	}

	/**
	 * The node has no children, so visiting it does nothing.
	 */
	@Override
	public void accept(QueryVisitor visitor) throws Exception {
	}

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public Object clone() {
		ReferenceNode ret = new ReferenceNode(null);
		ret.copyFrom(this);
		return ret;
	}

	@Override
	protected void copyFrom(SqlNode from) {
		super.copyFrom(from);
		this.name = ((ReferenceNode) from).name;
	}

	private ReferenceNode(DialectDef dd) {
		super(dd);
	}
}
