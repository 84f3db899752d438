/*
 * Adapts DataListener callbacks to a ProgressListener. Only onData forwards anything, passing the
 * table id and length; every other callback is ignored.
 */
package ValvoTo;

// Forwards data progress to a ProgressListener
class ForwardingListener implements DataListener {
	
	public ForwardingListener(ProgressListener listen) {
		target = listen;
	}

	@Override
	public void onData(byte[] buf, String schema, long tabid, int len) {
		// A null target makes onData a no-op instead of an error.
		if (target != null) {
			target.onProgress(tabid, len);
		}
	}

	@Override
	public void onNames(String[] group, boolean[] desc) {		
	}

	@Override
	public void onTable(String table, int kind, int columns, String title, boolean[] isBoolean) {
		
	}

	@Override
	public void onIndex(int level, boolean[] finished) {
		
	}

	@Override
	public void onCount(int level) {
		
	}
	
	ProgressListener target;

}
