/*
 * Exposes a char array as a read-only JDBC Clob. Length, substring and character-stream reads come
 * straight from the array, and the ASCII stream is built by converting the whole content on each
 * call. Every search, write and truncate method throws. getSubString and the ranged
 * getCharacterStream both check their arguments through checkRange, which turns the 1-based JDBC
 * position into an array index.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class CharArrayClob implements Clob {
	/**
	 * The array is stored by reference and not copied here.
	 */
	private char[] chars;

	public CharArrayClob(char[] chars) {
		this.chars = chars;
	}

	@Override
	public long length() throws SQLException {
		return this.chars.length;
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		checkRange(pos, length);
		// Position 1 maps to index 0. For example, on "abcde", pos 3 with length 2 yields "cd".
		return new String(this.chars, (int) pos - 1, length);
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return new CharArrayReader(chars);
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		byte[] data = null;
		// The whole array is converted on every call, whatever part the caller will read.
		String content = new String(this.chars);
		try {
			data = OsUtils.toAsciiBytes(content);
			return new ByteArrayInputStream(data);
		} catch (Exception ex) {
			// A conversion failure is reported as an SQLException.
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		throw SqlExceptions.createSqlException("position() is not supported.");
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		throw SqlExceptions.createSqlException("position() is not supported.");
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		throw SqlExceptions.createSqlException("setString() is not supported.");
	}

	@Override
	public int setString(long pos, String str, int offset, int len)
			throws SQLException {
		throw SqlExceptions.createSqlException("setString() is not supported.");
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw SqlExceptions
				.createSqlException("setAsciiStream() is not supported.");
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		throw SqlExceptions
				.createSqlException("setCharacterStream() is not supported.");
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw SqlExceptions.createSqlException("truncate() is not supported.");
	}

	/**
	 * Nothing is released, so the array stays readable after free.
	 */
	@Override
	public void free() throws SQLException {
	}

	@Override
	public Reader getCharacterStream(long pos, long length)
			throws SQLException {
		checkRange(pos, length);
		// The reader starts at the 0-based index pos - 1 and covers length characters, the same
		// mapping getSubString uses.
		return new CharArrayReader(this.chars, (int) pos - 1, (int) length);
	}

	// pos is 1-based
	private void checkRange(long pos, long length) throws SQLException {
		// An index equal to the array length is accepted. With 5 characters, pos 6 and length 0
		// pass both checks and produce an empty result.
		int index = (int) pos - 1;
		if (index < 0 || index > this.chars.length) {
			throw SqlExceptions
					.createSqlException(ErrorFactory
							.format("{0} out of range: The '{1}' must be between {2} and {3}.",
									new Object[] { "Index",
									"pos", Integer.valueOf(1), Long.valueOf(this.length()) }));
		}

		// The end index, index + length, must not pass the array end. With 5 characters, pos 4 and
		// length 3 give 3 + 3 = 6 > 5, so this throws.
		if (index + length > this.chars.length) {
			throw SqlExceptions
					.createSqlException(ErrorFactory
							.format("{0} out of range: The '{1}' must be less than {2}.",
									new Object[] { "Length",
									"length", Integer.valueOf(this.chars.length) }));
		}
	}
}
