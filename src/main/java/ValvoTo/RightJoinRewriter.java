/*
 * Rewrites RIGHT joins in the selected columns of select statements into LEFT joins. rewrite walks
 * into both sides of join nodes and, for a select, checks each selected path. A path with a right
 * join anywhere in its chain is first rebuilt by rewriteTree, which reattaches each joined path
 * with its condition, and then by rewriteRightJoins, which swaps the two sides of a RIGHT join.
 * The column list is written back only when a column changed.
 */
package ValvoTo;

import java.util.List;

class RightJoinRewriter extends SqlVisitor
{
	public RightJoinRewriter(SqlVisitor p, List<Exception> oErrors) {
    super(p, oErrors);
	}

	@Override
	public void rewrite(SqlNode oNode, Context oContext) throws Exception
	{
		if ( !(oNode instanceof SelectStatement2) && !(oNode instanceof JoinNode2) )
			return;

		if ( oNode instanceof JoinNode2 )
		{
      rewrite( ((JoinNode2)oNode).getLeft(), oContext );
      rewrite( ((JoinNode2)oNode).getRight(), oContext );
			return;
		}

		SelectStatement2 oSelect = (SelectStatement2)oNode;

    oSelect.setContext( new VisitContext( this, errors, oContext ) );

    NodeList oSelected = oSelect.getSelectedColumns();

    boolean bModified = false;

    for ( int i = 0; i < oSelected.size(); i++ )
    {
      PropertyPath oField = (PropertyPath)oSelected.get(i);
      // Both rewrite steps run only for paths that have a right join somewhere in their parents or
      // join paths; other columns keep their original object.
      if ( containsRightJoin(oField) ) 
      {
        bModified = true;
        oField = rewriteTree( oField );
        oField = rewriteRightJoins( oField );
        oSelected.set(i, oField);
      }
    }

    if ( bModified )
      oSelect.setSelectedColumns( oSelected );
	}

	/**
  Rebuilds the join chain of a path, attaching each joined path
  together with its join condition.
	*/
	private static PropertyPath rewriteTree( 
    PropertyPath p ) throws Exception
	{
    if ( p == null || p.getHandler() == null )
      return p;
    
    // The new root is the parent when there is one, else a fresh path over the subquery or over
    // schema, table and name, in each case without p's own join handler.
    PropertyPath r;
    if ( p.hasParent() )
      r = p.getParent();
    else if ( p.hasQuery() )
      r = new PropertyPath( p.getQuery(), p.getAlias() );
    else
      r = new PropertyPath( p.getSchema(), p.getTable(), p.getName(), p.getAlias() );

    JoinClause jn = p.getHandler();
    do
    {
      PropertyPath rf = jn.getPath();

      // Each joined path is copied with its handler set to null, so each join is attached once,
      // while the loop follows rf's handler to reach the next join.
      PropertyPath pf = new PropertyPath( 
        rf.getSchema(), rf.getTable(), rf.getName(), rf.getAlias(), 
        null, rf.getParent(), rf.getQuery(), rf.getContext(), rf.getPolicy(), rf.getLimit() ); 

      if ( r.hasHandler() )
        r = new PropertyPath( null, r );

      r = ConditionUtil.attachCondition( 
        r, pf, jn.getType(), jn.isReversed(), jn.isLateral(), jn.getCondition() );

      jn = rf.getHandler();
    }
    while( jn != null );

    return r;
	}

  /**
   * Searches the parent chain before the path's own join, then the joined path, and stops at the
   * first RIGHT join type it finds.
   */
  private static boolean containsRightJoin( PropertyPath p )
  {
    boolean bRight = false;
    if ( p != null && p.hasHandler() )
    {
      if ( p.hasParent() )
        bRight = containsRightJoin( p.getParent() );
      if ( !bRight && p.hasHandler() )
      {
        JoinClause jn = p.getHandler();
        if ( JoinType.RIGHT == jn.getType() )
          bRight = true;
        else
          bRight = containsRightJoin( jn.getPath() );
      }
    }

    return bRight;
  }

  /**
  Turns a RIGHT JOIN into a LEFT JOIN by swapping the two joined paths.
  */
  private static PropertyPath rewriteRightJoins( 
    PropertyPath p ) throws Exception
  {
    // Paths with neither a join nor a parent come back unchanged. A parent is rewritten first, and
    // p is rebuilt only if that produced a new object.
    if ( p == null || (!p.hasHandler() && !p.hasParent()) )
      return p;

    if ( p.hasParent() ) 
    {
      PropertyPath pParent = p.getParent();
      PropertyPath pReplace = rewriteRightJoins( pParent );
      if ( pParent != pReplace )
      {
        p = new PropertyPath( 
          p.getSchema(), p.getTable(), p.getName(), p.getAlias(), 
          p.getHandler(), pReplace, p.getQuery(), p.getContext(), p.getPolicy(), p.getLimit() );
      }
    }

    if ( p.getHandler() == null )
      return p;

    JoinClause jn = p.getHandler();
    
    // Only a RIGHT join is swapped; any other join type returns p as it stands after its parent
    // was processed.
    if ( JoinType.RIGHT != jn.getType() ) 
      return p;

    PropertyPath r = jn.getPath();
    if ( r.hasParent() )
      r = rewriteRightJoins( r );
 
    // The left side becomes a path without this join, built from p's parent, subquery, context or
    // its own table parts, in that order of preference.
    if ( p.hasParent() ) 
    {
      p = p.getParent();
      p = new PropertyPath( null, p );
    } 
    else if ( p.hasQuery() ) 
    {
      p = new PropertyPath( p.getQuery(), p.getName(), p.getAlias() );
    } 
    else if ( p.hasContext() ) 
    {
      p = new PropertyPath( p.getContext() );
    } 
    else
      p = new PropertyPath( p.getSchema(), p.getTable(), p.getName(), p.getAlias(), 
        null, p.getParent(), p.getQuery(), p.getContext(), p.getPolicy(), p.getLimit() );

    // The old left side becomes the target of a LEFT join with the same condition, using list and
    // options, and the right path r becomes the outer path that holds that join; for example, A
    // RIGHT JOIN B ends as B LEFT JOIN A.
    jn = new JoinClause( JoinType.LEFT, p, jn.getCondition(), jn.getUsing(), jn.getOptions() );

    p = new PropertyPath( r.getSchema(), r.getTable(), r.getName(), r.getAlias(), 
      jn, r.getParent(), r.getQuery(), r.getContext(), r.getPolicy(), r.getLimit() );
    
    return p;
  }
}
