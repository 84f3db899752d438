package ValvoTo;

/**
 * Grammar node that only holds a string value.
 */
final class ClonableNode extends SqlNode
{

	private String label2;

	public ClonableNode(String key) throws Exception
	{
		super(null);
		label2 = key;
	}

	private ClonableNode()
	{
		super(null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws Exception
	 */
	@Override
	public void accept(QueryVisitor visitor) throws Exception
	{
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object clone()
	{
		// Uses the private constructor and then copyFrom, so the label is carried over to the
		// clone.
		ClonableNode node = new ClonableNode();
		node.copyFrom(this);
		return node;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void copyFrom(SqlNode source)
	{
		super.copyFrom(source);
		// The source must be a ClonableNode, or the cast fails.
		label2 = ((ClonableNode) source).label2;
	}

}
