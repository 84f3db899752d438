/*
 * Holds one column value as text decoded with the given charset and converts it to a requested SQL
 * type on demand. fill either stores the bytes as text or marks the value null; getBlock then
 * returns null, the raw string or a converted value; reset clears both before the next value.
 */
package ValvoTo;

class ResultValueReader implements ByteSource {

	private final Converter converter;
	private final ColumnInfo3 columnInfo;
	private final String charset;
	private String value;
	private boolean isNull;

	public ResultValueReader(String charset, ColumnInfo3 columnInfo, Converter converter) {
		this.charset = charset;
		this.columnInfo = columnInfo;
		this.converter = converter;
	}

	@Override
	public Object getBlock(int targetSqlType) throws Exception {
		if (isNull) {
			return null;
		}
		// JAVA_OBJECT and -99 skip conversion and return the string exactly as decoded.
		if ((targetSqlType == java.sql.Types.JAVA_OBJECT) || (targetSqlType == -99)) {
			return value;
		}
		return converter.convert(value, targetSqlType, columnInfo.getConversionOptions());
	}

	/**
	 * Clears the current value.
	 */
	@Override
	public void reset() {
		value = null;
		isNull = false;
	}

	@Override
	public void fill(byte[] buffer, int start, int len) throws Exception {
		// A negative length marks SQL NULL, and the buffer is not read.
		if (len < 0) {
			isNull = true;
		} else {
			value = new String(buffer, start, len, charset);
		}
	}

	public static boolean isZeroDate(String data, int sqlType) {
		String value = null;
		switch (sqlType) {
			case 7:
			case 17:
				value = "0000-00-00 00:00:00.0000";
				break;
			case 10:
				value = "0000-00-00";
				break;
			case 11:
			case 19:
				value = "00:00:00";
				break;
			case 12:
			case 18:
				value = "0000-00-00 00:00:00";
				break;
			case 13:
				value = "0000";
				break;
		}

		// A null input counts as a zero date for any type, even one with no pattern.
		if(data == null) {
			return true;
		}
		else {
			// Types without a pattern return false; for example, sqlType 10 with "0000-00-00"
			// gives true, matched ignoring case.
			return value != null && data.equalsIgnoreCase(value);
		}
	}
}
