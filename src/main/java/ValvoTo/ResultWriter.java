/*
 * Declares the output callbacks a producer calls to emit headers, indexed entries, full records,
 * fields, name-value pairs, labels, text, rows, errors and footers as strings, plus a flush step;
 * each implementation chooses the format.
 */
package ValvoTo;

public interface ResultWriter {
	public void writeIndexed(int index, String str);
	
	public void writeFullRecord(int index, String str, int columnCount, String str2, String str3, String str4, String memo, int memoSize);
	
	public void writeHeader(String ctxStr, String str, int columnCount, String str2);
	
	public void writeField(String name, String pathExpr, String value);
	
	/**
	 * Overload of writeIndexed that takes a context string and column count instead of a numeric
	 * index.
	 */
	public void writeIndexed(String ctxStr, String str, int columnCount, String str2);
	
	public void writeLabel(String ctxStr, String metaId, String str, String modifier);
	
	public void writePair(String name, String value);
	
	public void writeText(String text);
	
	public void writeRow(String str, String errorMsg, String str3, String modifier);
	
	public void writeFooter(String ctxStr, String str, String str2);
	
	public void writeError(String filePath, String fileName, String str);
	
	public void flush();
}
