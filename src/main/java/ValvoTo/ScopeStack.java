package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages XML namespace scopes. Every node that introduces a
 * scope must call <code>push</code> to create a new scope and
 * <code>pop</code> to end the current scope.
 */
class ScopeStack 
{
  private List<List<NamespaceDecl>> scopes = 
    new ArrayList<List<NamespaceDecl>>();
  
  private List<NamespaceDecl> current;
  
  /**
   * Counts pushes whose scope list has not been created yet, because push adds no list until a
   * declaration arrives.
   */
  private int empty = 0;
  
  public List<NamespaceDecl> getCurrent()
  {
    return current;
  }

	/**
	 * Clear all scopes.
	 */
	public void clear() 
  {
		scopes.clear();
		current = null;
		empty = 0;
	}

	/**
	 * Add a namespace declaration to the current scope. 
  
  \param d a namespace declaration
	 */
	public void add( NamespaceDecl d ) 
  {
		if ( current == null ) 
    {
      if ( empty > 0 ) 
      {
        // Earlier pushes that got no declarations are kept as null entries, e.g. three pushes then
        // an add gives two nulls, then the new list.
        for ( int i = 0; i < empty - 1; ++i )
          scopes.add( null );
        empty = 0;
      }
			current = new ArrayList<NamespaceDecl>();
			scopes.add( current );
		}
		current.add( d );
	}

	/**
	 * Begin a new namespace scope.
	 */
	public void push() 
  {
		current = null;
		++empty;
	}

	/**
	 * Pop the latest namespace scope.
	 */
	public void pop() 
  {
    boolean bIgnoreScopeEnd = false;
		if ( empty > 0 ) 
    {
			--empty;
			bIgnoreScopeEnd = true;
		}

		int nPos = scopes.size();

		if ( !bIgnoreScopeEnd && nPos > 0 ) 
    {
			--nPos;
			scopes.remove( nPos );
		}

		// The current scope becomes the last entry left, which may be a null placeholder.
		current = nPos > 0 ? scopes.get( nPos - 1 ) : null;
	}

	/**
	 * Find a namespace with a given prefix; a null prefix is treated as
	 * an empty one. Search begins with the latest scope to
	 * be created and ends with the root.
	 */
	public NamespaceDecl find( String sPrefix )
	{
		if ( sPrefix == null )
      sPrefix = "";

		// Scopes are searched newest first and null placeholders are skipped. The first match
		// wins, so inner declarations hide outer ones.
		for ( int i = scopes.size() - 1; i >= 0; --i ) 
    {
			List oScope = (List) scopes.get(i);
			if ( oScope == null )
				continue;
			for ( int j = 0; j < oScope.size(); ++j ) 
      {
				NamespaceDecl oDecl = (NamespaceDecl) oScope.get(j);
				if ( sPrefix.equals(oDecl.getPrefix()) )
					return oDecl;
			}
		}

		return null;
  }
}
