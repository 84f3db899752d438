/*
 * Result set for a stored procedure call that exposes parameter values by name. On first access it
 * builds a SELECT of the session variables named after parameters of direction 1 or 2, runs it on
 * the connection and reads one row. It records a column description for each value, and getValue
 * then reads from that cached row.
 */
package ValvoTo;

public class ProcedureResultSet extends ResultRows
	implements ColumnAccessor {
	private ProcedureParameterList rows;
	private ResultCursor cachedRows;
	
	private ParamList outParams;

	public ProcedureResultSet(QueryStatement initiator, PhysicalConnection connection) {
		super(initiator, connection);
	}
	@Override
	public boolean isProcedureResult() {
		return true;
	}
	public void setOutParams(ParamList outParams) {
		this.outParams = outParams;
	}
	
	private ResultCursor fetchOutParams(ParamList outParams) throws Exception {
		ResultCursor rdr = null;
		if (outParams == null)
			return rdr;
		
		boolean hasOutParams = false;
		boolean b = true;
		// Example: parameters a and b give SELECT @a AS a,@b AS b;
		StringBuilder query = new StringBuilder("SELECT ");
		for (NamedParam o : outParams) {
			if (o.getDirection() == 1
					|| o.getDirection() == 2) {
				hasOutParams = true;
				
				if (!b) {
					query.append(",");
				} else {
					b = false;
				}
				
				query.append("@");
				query.append(o.getName());
				query.append(" AS ");
				query.append(o.getName());
			}
		}
		query.append(";");
		// When no parameter qualifies, no query is sent and null is returned.
		if (!hasOutParams)
			return rdr;
		
		DiagnosticLog log = connection.getLog();
		Session session = this.session;
		if (log != null)
			log.write(2, "MySQLQuerySPResult",
					"Retrieve Stored Procedure Out Parameters");
				
		ResultRows outParamRows = new ResultRows(null, connection);
		ProcedureStatement cmd = new ProcedureStatement();
		// The query runs on this result's session with a fresh statement, and its rows land in a
		// separate result object.
		cmd.prepare(session, query.toString(), log);
		cmd.execute(outParamRows);
		
		rdr = outParamRows;
		
		return rdr;
	}
	
	@Override
	public ProcedureColumnInfo[] getColumnInfos() {
		ProcedureColumnInfo[] si = null;
		
		if (hasResult()) {
			initRows();
			
			// The copy holds exactly getCount() entries, typed as ProcedureColumnInfo.
			si = java.util.Arrays.copyOf(rows.getAll(), rows.getCount(), ProcedureColumnInfo[].class);
		}
		
		return si;
	}
	@Override
	public void consumeResults() throws Exception {
		// Once the parameter query has run, remaining results are skipped instead of read through
		// the base class.
		if (cachedRows != null)
			skipResults();
		else
			super.consumeResults();
	}
	
	@Override
	public Object getValue(String name, int type) throws Exception {
		Object result = null;
		
		initRows();
		
		int i = rows.indexOf(name);
		// A name not among the fetched columns gives null.
		if (i > -1)
			result = cachedRows.getValue(i, type);
		
		return result;
	}
	@Override
	public Object getValueAt(int i) throws Exception {
		return null;
	}
	
	@Override
	protected boolean advanceResult() throws Exception {
		if (isMultiResult() && pendingResult != null) {
		}
		
		return true;
	}

	@Override
	protected boolean isUnbuffered() {
		return true;
	}
	
	@Override
	protected boolean readHeader(byte[] payload) throws Exception {
		ResultHeader header = 
				MessageReader.readResultHeader(
						new PacketBuffer2(payload), this.session.getCharset(), this.session.getCapabilities());
		this.metadataFlag = header.getFlag((short) 8);
		this.status = header.getStatus();
		int columnCount = header.getColumnCount();
		// A zero column count is stored as null rather than 0.
		if (columnCount > 0)
			this.columnCount = columnCount;
		else
			this.columnCount = null;
		this.headerRead = true;

		return false;
	}
	private void initRows() {
		// rows is set before fetching, so a fetch that fails or returns no row is never retried
		// and leaves the list empty.
		if (rows == null) {
			rows = new ProcedureParameterList();
			
			try {
				cachedRows = fetchOutParams(outParams);
				// Only the first row is read; its columns become the parameter descriptions,
				// numbered by position.
				if (cachedRows != null && cachedRows.read()) {
					ColumnInfo[] si = cachedRows.getColumns();
					for (int i = 0; i < si.length; i++) {
						ColumnInfo column = si[i];
												
						rows.add(new ProcedureColumnInfo(
								i, "", null, null, null, 
								column.getName(), 4, column.getType(), column.getSize(),
								column.getPrecision(), column.getScale(), false, true, column.isNullable(), null, null));						
					}
				}
			} catch (Exception ex) {
				// Ignored: out parameter values are then not available.
			}
		}
	}
}
