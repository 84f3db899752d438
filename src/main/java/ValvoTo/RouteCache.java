package ValvoTo;

import java.util.Vector;

/**
 * Holds one route plus accumulated cache entries. store appends the given entries and clones the
 * path, and matches compares a path against that clone. store has to run before matches, because
 * route starts out null.
 */
class RouteCache {	
	public int store(PropertyPath path, Vector<CacheEntry> cache) {
		if (cache != null) {
			for (int i=0; i<cache.size(); i++) {
				this.entries.add(cache.get(i));
			}
		}
		
		route = (PropertyPath)path.clone();
		return 0;
	}
	
	public boolean matches(PropertyPath path) {
		String catalog = route.getSchema();
		// A null stored schema matches any schema; schema and name are compared
		// case-insensitively.
		if (catalog != null && !catalog.equalsIgnoreCase(path.getSchema())) {
			return false;
		}		
		return route.getName().equalsIgnoreCase(path.getName());
	}
	
	public Vector<CacheEntry> getEntries() {
		return entries;
	}

	private PropertyPath route;
	private Vector<CacheEntry> entries = new Vector<CacheEntry>();
}
