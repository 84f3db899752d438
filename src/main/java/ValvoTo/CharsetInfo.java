/*
 * Describes one character set by name and byte-length range, and resolves it through
 * CharsetEntry.lookup when the Java charset or its Java name is asked for; init must supply the
 * name first, since both lookups use it.
 */
package ValvoTo;

import java.nio.charset.Charset;

public class CharsetInfo {
    private String charsetName;
    private String javaName;
    private int minLength;
    private int maxLength;
    private Charset charset;

    /**
     * Looked up once and then cached; an unknown name throws on every call, because nothing is
     * cached in that case.
     */
    public Charset getCharset() throws Exception {
        if (charset == null) {
            CharsetEntry cs = CharsetEntry.lookup(charsetName);
            if (cs == null)
                throw LocalizedMessages.createException("",
                                            "The Charset {0} is not supported",
                                            new Object[] { charsetName });
            charset = cs.getCharset();
        }
        return charset;
    }

    public void init(String charsetName, String javaName, int minLength,
                     int maxLength) {
        this.charsetName = charsetName;
        this.javaName = javaName;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public boolean isCharsetName(String name) {
        return (name != null && name.equalsIgnoreCase(charsetName));
    }

    /**
     * Not cached: this looks the entry up on every call and returns the entry's Java name, not the
     * javaName passed to init.
     */
    public String getJavaCharsetName() throws Exception {
        CharsetEntry cs = CharsetEntry.lookup(charsetName);
        if (cs == null)
            throw LocalizedMessages.createException("", "The Charset {0} is not supported",
                                        new Object[] { charsetName });

        return cs.getJavaName();
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
