/*
 * Temp-directory lookup, plus a path join that normalises backslashes to slashes before switching
 * to the platform separator.
 */
package ValvoTo;

import java.io.File;

class PathUtils2 {

	public static String tempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	public static String joinPath(String path, String subPath) {
		if (path == null || path.length() == 0)
			return subPath;

		if (subPath == null || subPath.length() == 0)
			return path;

		// A subPath starting with a slash or backslash is returned as is, without normalising.
		if (subPath.startsWith("\\") || subPath.startsWith("/"))
			return subPath;

		path = path.replaceAll("\\\\", "/");

		subPath = subPath.replaceAll("\\\\", "/");

		if (!path.endsWith("/"))
			path += "/";

		path += subPath;

		// The separator is escaped for use as a replacement string, so on Windows "a/b" becomes
		// "a\b", while on other systems it stays "a/b".
		return path.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
	}
}
