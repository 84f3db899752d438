/*
 * Buffers query nodes, and on drain evaluates them all together with a NodeEvaluator, clears the
 * buffer and passes the result's value to the parent sink; isEmpty reports only on the buffer.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

class ValueCollector extends ValueSink
{
  private List<QueryNode> values = new ArrayList<QueryNode>();
  
  public ValueCollector()
  {
    super( null );
  }

  public void drain( int iFetchMax ) throws Exception
  {
    NodeEvaluator oEval = new NodeEvaluator();
    QueryNode oResult = oEval.evaluate(values, iFetchMax );
    values.clear();
    super.add( oResult.getValue() );
  }

  @Override
  public boolean isEmpty()
  {
    return values.size() == 0;
  }
  
  @Override
  public void add( Object val)
  {
    values.add((QueryNode)val);
  }
}
