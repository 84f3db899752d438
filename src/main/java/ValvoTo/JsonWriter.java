/*
 * Builds JSON text in one buffer through chained calls, using a single flag to decide whether the
 * next item needs a comma first. Opening calls clear the flag, while closing calls and written
 * values set it, so siblings are separated but the first item inside a container is not. Callers
 * supply the structure and its order, and nothing checks that brackets balance.
 */
package ValvoTo;

/**
 * @brief Very lightweight and simple JSON writer.
 *        Formatting is left up to the source.
 */
public class JsonWriter {

	/**
	 * True after a complete value or closed container; writeSeparator consumes it.
	 */
	private boolean bNeedsComma = false;
	private StringBuffer Buff = new StringBuffer();

	public JsonWriter beginObject() {
		writeSeparator();
		Buff.append('{');
		bNeedsComma = false;
		return this;
	}

	public JsonWriter endObject() {
		Buff.append('}');
		bNeedsComma = true;
		return this;
	}

	public JsonWriter beginArray() {
		writeSeparator();
		Buff.append('[');
		bNeedsComma = false;
		return this;
	}

	public JsonWriter endArray() {
		Buff.append(']');
		bNeedsComma = true;
		return this;
	}

	public JsonWriter addString(String value) {
		return addValue(value, true);
	}

	public JsonWriter addValue(String value, boolean bShouldQuote) {
		writeSeparator();
		return writeValue(value, bShouldQuote);
	}

	public JsonWriter addProperty(String name, String value) {
		return addProperty(name, value, true);
	}

	public JsonWriter addProperty(String name, String value, boolean bShouldQuoteValue) {
		// writeName has already emitted any separator, so the value is written directly with no
		// second comma.
		writeName(name);
		return writeValue(value, bShouldQuoteValue);
	}

	public JsonWriter writeName(String name) {
		writeSeparator();
		Buff.append(OsUtils.jsonQuote(name));
		Buff.append(':');
		return this;
	}

	public JsonWriter writeValue(String value, boolean bShouldQuote) {
		// A null value becomes the bare literal null, whether or not quoting was requested.
		if (value == null) {
			Buff.append("null");
		} else {
			Buff.append(bShouldQuote ? quote(value) : value);
		}

		bNeedsComma = true;

		return this;
	}

	public JsonWriter writeRaw(String text) {
		writeSeparator();
		Buff.append(text);
		bNeedsComma = true;
		return this;
	}

	/**
	 * Trace: beginArray, addValue("1",false), addValue("2",false), endArray yields [1,2], because
	 * the flag is false before 1 and true before 2.
	 */
	public JsonWriter writeSeparator() {
		if (bNeedsComma) {
			Buff.append(',');
		}
		bNeedsComma = false;

		return this;
	}

	public JsonWriter reset() {
		bNeedsComma = false;
		Buff.setLength(0);
		return this;
	}

	@Override
	public String toString() {
		return Buff.toString();

	}

	/**
	 * @brief Quotes and escapes a JSON string value.
	 */
	private static String quote(String value) {
		if (value == null) {
			return "null";
		}

		int nLen = value.length();

		// An empty string short-circuits to two quote marks.
		if (nLen <= 0) {
			return "\"\"";
		}
		return OsUtils.jsonQuote(value);
	}
}
