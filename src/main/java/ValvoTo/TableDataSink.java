/*
 * Sink for table-shaped output whose write overloads take cell values, positions or full column
 * descriptions, plus writeLink for a named value.
 */
package ValvoTo;

public interface TableDataSink extends DataSink {
	void write(String columnName, String value, String table, String columnIndex);

	void write(int index, int ordinal, boolean readOnly);

	void write(String columnName, String table);

	/**
	 * Describes one column in a single call, with its length fields passed as strings.
	 */
	void write(String columnName, String columnType, String table, long ordinal, String nativeType, String length, String detail, String columnDef, String charOctetLength, boolean nullable, boolean flag);

	void write(int ordinal, String columnName, String columnType, long length, String table, String columnIndex, String ordinalStr);

	void writeLink(String name, String value);

}
