/*
 * Wraps a DataSet, passing column and value reads straight through while calling observers. After
 * each row that next finds, afterNext receives the delegate. On close, afterClose is told of
 * success before the delegate closes. If the row observer throws, the close observer is told of
 * failure. previous and absolute always return false.
 */
package ValvoTo;

class ProxyResultSet implements DataSet {
	private DataSet delegate;
	private Observer afterNext;
	private Observer afterClose;
	private Observer onErrorHook;

	public ProxyResultSet(DataSet delegate, Observer beforeNext,
			Observer afterClose) throws Exception {
		this.delegate = delegate;
		// The constructor argument named beforeNext is called only after the delegate has
		// advanced.
		this.afterNext = beforeNext;
		this.afterClose = afterClose;
		this.onErrorHook = this.afterClose;
	}

	@SuppressWarnings("unused")
	private ProxyResultSet() {

	}

	@Override
	public boolean previous() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Exceptions from the delegate's own next propagate unchanged; only observer failures
		// below are wrapped.
		boolean hasData = this.delegate.next();
		try {
			if (hasData && this.afterNext != null) {
				this.afterNext.onRow(this.delegate);
			}

			return hasData;
		} catch (Exception ex) {
			// A failure while reporting the error is ignored, so the exception rethrown is the one
			// from the row observer.
			try {
				if (this.onErrorHook != null) {
					this.onErrorHook.onComplete(false);
				}
			} catch (Exception exTmp) {

			}

			throw new SqlException("ProxyResultSet", ErrorUtil.toErrorInfo(ex), ex);
		}
	}

	@Override
	public boolean absolute(int rowNum) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		try {
			try {
				if (this.afterClose != null) {
					// Runs before the delegate closes. The delegate is closed even if the observer
					// throws.
					this.afterClose.onComplete(true);
				}
			} finally {
				this.delegate.close();
			}
		} catch (Exception ex) {
			// Exceptions from either the observer or the delegate's close are rethrown wrapped in
			// a SqlException.
			throw new SqlException("ProxyResultSet", ErrorUtil.toErrorInfo(ex), ex);
		}
	}

	@Override
	public ColumnInfo3[] getColumns() throws Exception {
		return this.delegate.getColumns();
	}

	@Override
	public Object getValue(int ordinal) throws Exception {
		return this.delegate.getValue(ordinal);
	}

	@Override
	public Object getTruncatedValue(int maxLength, int ordinal) throws Exception {
		return this.delegate.getTruncatedValue(maxLength, ordinal);
	}

	@Override
	public int getColumnCount() {
		return this.delegate.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return this.delegate.getRowCount();
	}

	@Override
	public void setListener(ResultListener listener) {
		this.delegate.setListener(listener);
	}
}
