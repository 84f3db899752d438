/*
 * Runs two column filters in order, each on a fresh batch built from the previous filter's output.
 * The last non-null columns any filter produced are written back to the caller's batch. prepare
 * only forwards to the first filter's filter method.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

class ChainedRowProcessor implements ColumnFilter {
	private List<ColumnFilter> handlers = 
			new ArrayList<ColumnFilter>();

	public ChainedRowProcessor(ColumnFilter parse1,
			ColumnFilter parse2) {
		this.handlers.add(parse1);
		this.handlers.add(parse2);
	}

	@Override
	public void filter(RowBatch cell) throws Exception {
		if (handlers == null)
			return;
		
		ColumnInfo[] cols = null;
		// The caller's batch is not handed to the filters; each works on a copy that shares the
		// original source.
		RowBatch cell2 = new RowBatch(cell.source, cell.values);
		for (ColumnFilter rf : this.handlers) {
			rf.filter(cell2);
			
			if (cell2.columns != null) {
				cols = cell2.columns;
				
				// Each handler's input columns *might* be different...
				cell2 = new RowBatch(cell.source, cols);
			} else {
				// Assumes that handler changed the row values if columns didn't change!
				cell2 = new RowBatch(cell.source, cell2.values);
			}
		}
		
		// cols stays null unless some filter set columns, so a chain that only changes values
		// leaves the caller's columns null.
		cell.columns = cols;
	}

	@Override
	public void prepare(RowBatch cell) throws Exception {
		if (handlers == null)
			return;
		if (handlers.size() > 0) {
			handlers.get(0)
				.filter(cell);
		}
	}
}
