/*
 * Callbacks that describe, test and convert column values for a named destination.
 */
package ValvoTo;

public interface ColumnValueHandler {
	void begin(String destName);
	ColumnDescriptor[] descriptors();
	String describe(ColumnInfo3 descriptor);
	boolean accepts(ColumnInfo3 cd, int dataType);
	Object convert(Object value, ColumnInfo3 cd, int dataType);
}
