/*
 * Reads the attribute value as a file path and formats that file's last-modified time with the "s"
 * pattern, while getInfo returns the XML block describing the function and its output.
 */
package ValvoTo;

import java.io.File;
import java.util.Date;

public class FileLastModifiedFunction extends AttributeFormatter implements FunctionInfo {

	/**
	 * The extension info.
	 */
	@Override
	public String getInfo() {
		StringBuilder xml = new StringBuilder();
		xml.append("<rsb:info title='[rss:attr | ").append(DriverUtils.getName(this)).append("()]' desc='Returns the creation time of the file represented by the attribute value.'>");
		xml.append("<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />");

		// Output
		xml.append("<output desc='The creation time of a file.'/>");
		xml.append("</rsb:info>");

		return xml.toString();
	}

	@Override
	public String format(String value, String[] options)
		throws SqlException {
		// Skip empty strings.
		if (DriverUtils.isBlank(value)) {
			return "";
		}

		File f = new File(value);
		// File.lastModified returns 0 for a missing or unreadable path, so such a value formats as
		// the epoch instead of raising an error.
		DateCalculator date = new DateCalculator(new Date(f.lastModified()));

		return date.format("s");
	}
}
