/*
 * A query node that is also a list of query nodes, with indexed node accessors.
 */
package ValvoTo;

import java.util.List;

interface QueryNodeList extends QueryNode, List<QueryNode>
{
	public int nodeCount();

	public QueryNode getNode(int nIndex);

	public void addNode(QueryNode oNode);

	public int indexOfNode(QueryNodeList oNodeList);
}
