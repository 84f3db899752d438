/*
 * Resolves a database charset name to a Java charset. A fixed table of server names is searched
 * first; after that, any name the JDK supports is accepted under the JDK's canonical name.
 * Instances come only from lookup.
 */
package ValvoTo;

import java.nio.charset.Charset;

/** A server charset name and the Java charset it maps to. */
final class CharsetEntry {
    /**
     * Pairs of server name and Java name. The first pair whose server name matches wins, and the
     * entry keeps the table's lowercase spelling, so "LATIN1" yields name latin1 and javaName
     * windows-1252.
     */
    private static final String[][] MAP = {
        {"utf8mb4", "UTF-8"}, {"utf8", "UTF-8"}, {"utf8mb3", "UTF-8"}, {"latin1", "windows-1252"},
        {"ascii", "US-ASCII"}, {"ucs2", "UTF-16BE"}, {"utf16", "UTF-16BE"}, {"utf16le", "UTF-16LE"},
        {"utf32", "UTF-32"}, {"binary", "ISO-8859-1"}, {"cp1250", "windows-1250"}, {"cp1251", "windows-1251"},
        {"cp1256", "windows-1256"}, {"cp1257", "windows-1257"}, {"latin2", "ISO-8859-2"}, {"greek", "ISO-8859-7"},
        {"hebrew", "ISO-8859-8"}, {"latin5", "ISO-8859-9"}, {"koi8r", "KOI8-R"}, {"koi8u", "KOI8-U"},
        {"sjis", "Shift_JIS"}, {"cp932", "windows-31j"}, {"ujis", "EUC-JP"}, {"eucjpms", "EUC-JP"},
        {"euckr", "EUC-KR"}, {"gb2312", "GB2312"}, {"gbk", "GBK"}, {"gb18030", "GB18030"}, {"big5", "Big5"},
        {"tis620", "TIS-620"}, {"cp850", "IBM850"}, {"cp852", "IBM852"}, {"cp866", "IBM866"}};
    private final String name;
    private final String javaName;

    private CharsetEntry(String name, String javaName) {
        this.name = name;
        this.javaName = javaName;
    }

    /** The entry of a server charset name (any case) or of a Java charset name; null if unknown. */
    public static CharsetEntry lookup(String name) {
        if (name == null) return null;
        for (String[] m : MAP) {
            if (m[0].equalsIgnoreCase(name)) return new CharsetEntry(m[0], m[1]);
        }
        // Names not in the table go to the JDK: "cp1252" gives name cp1252 and javaName
        // windows-1252.
        return Charset.isSupported(name) ? new CharsetEntry(name, Charset.forName(name).name()) : null;
    }

    public String getName() {
        return name;
    }

    public String getJavaName() {
        return javaName;
    }

    public Charset getCharset() {
        return Charset.forName(javaName);
    }
}
