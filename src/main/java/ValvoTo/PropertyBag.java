/*
 * Maps configuration keys to values, with typed getters that fall back to a caller default when
 * the stored value is missing or of another type. Values are first-write-wins through set, while
 * putAll copies another bag's entries and overwrites existing keys.
 */
package ValvoTo;

import java.util.Enumeration;
import java.util.HashMap;

public class PropertyBag {
	private HashMap<ConfigKey,Object> values = new HashMap<ConfigKey,Object>();

	/**
	 * Keeps an existing value: set(k,"a") followed by set(k,"b") leaves "a".
	 */
	public PropertyBag set(ConfigKey pd, Object value)
	{
		putIfAbsent( pd, value );
		return this;
	}
	
	public String getString(ConfigKey pd) {
		return getString(pd, "");
	}
	
	public String getString(ConfigKey pd, String def) {
		Object val = lookup(pd);
		// String arrays are joined with commas through OsUtils.join, so getString also serves
		// list-valued keys.
		if( val instanceof String ) {
			return (String)val;
		}
		else if( val instanceof String[] )
			return OsUtils.join(",", (String[])val, true);
		else
			return def;
	}
	
	public String[] getStringArray( ConfigKey pd) {
		return getStringArray( pd, new String[0] );
	}
	
	public String[] getStringArray( ConfigKey pd, String[] def) {
		Object val = lookup(pd);
		if( val instanceof String[] )
			return (String[])val;
		else
			return def;
	}
	
	
	public boolean getBoolean( ConfigKey pd ) {
		return getBoolean( pd, false );
	}
	
	public boolean getBoolean( ConfigKey pd, boolean def ) {
		Object val = lookup(pd);
		if( val instanceof Boolean )
			return (Boolean)val;
		else
			return def;		
	}
	
	
	public int getInt( ConfigKey pd) {
		// Without a default, a missing or non-Integer value reads as -1; a Long, for example, is
		// not converted.
		return getInt( pd, -1 );
	}
	
	public int getInt( ConfigKey pd, int  def) {
		Object val = lookup(pd);
		if( val instanceof Integer )
			return (Integer)val;
		else
			return def;
	}

	public Object getObject(ConfigKey pd) {
		return lookup(pd);
	}

	public Object getObject(ConfigKey pd, Object def) {
		Object val = lookup(pd);
		// A key stored with a null value also returns the default.
		if(val == null) return def;
		else return val; 
	}

	public void clear() {
		values.clear(); 
	}

	public void putAll(PropertyBag r) {
		for( Enumeration<ConfigKey> x = OsUtils.keys(r.values); x.hasMoreElements(); ) {
			ConfigKey pd = x.nextElement();
			// Overwrites existing keys, unlike set, so entries from r replace those already here.
			values.put(pd, r.values.get(pd));
		}
	}

	//put_if_absent
	private void putIfAbsent(ConfigKey pd, Object value) {
		if ( !values.containsKey(pd)) values.put(pd, value); 
	}

	private Object lookup(ConfigKey pd) {
		if(values.containsKey(pd))
		{
			return values.get(pd);
		}
		
		return null;
	}

	public Object get(ConfigKey pd) {
		return lookup(pd);
	}
}
