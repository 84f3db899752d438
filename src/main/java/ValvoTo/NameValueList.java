/*
 * Holds a name and two parallel lists of keys and values, and can turn them into a Hashtable that
 * pairs each key with the value at the same position.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

class NameValueList extends ConfigBase 
{
  ///////////////////////////////////////////////////////////////////////////
  // Member Variables
  ///////////////////////////////////////////////////////////////////////////

  private String sName;

  /**
   * Keys and values are matched only by index, so the i-th addKey call pairs with the i-th
   * addValue call; getCount counts keys alone.
   */
  private Vector keys;

  private Vector values;

  private Hashtable map;

  ///////////////////////////////////////////////////////////////////////////
  // Lifecycle Methods
  ///////////////////////////////////////////////////////////////////////////

  public NameValueList()
  {
    this.sName = "";
    this.keys = new Vector();
    this.values = new Vector();
    this.map = null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////////////

  public String getName()
  {
    return sName;
  }

  public void setName( String sName )
  {
    this.sName = sName;
  }

  public void addValue( String sValue )
  {
    values.add( sValue );
  }

  public void addKey( String sKey )
  {
    keys.add( sKey );
  }

  public int getCount()
  {
    return keys.size();
  }

  public Vector getKeys()
  {
    return keys;
  }

  public Hashtable toMap()
  {
    // The map is built once and then cached, so keys or values added after the first call are not
    // in the returned map.
    if ( map != null )
      return map;

    Hashtable props = new Hashtable();

    int items = getCount();
    // Each key needs a value at the same index, or values.get throws for the missing ones.
    for ( int i = 0; i < items; i++ )
    {
      CollectionUtil.put( props,
        keys.get( i ), values.get( i ) );
    }

    map = props;

    return map;
  }
}
