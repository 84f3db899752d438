package ValvoTo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes indented XML into a buffer. While initializing is set, write, writeIndent and writeValue
 * set the line break, the indent unit and the starting value instead of writing. Text is kept in
 * full (getText) and as the part not yet flushed (getContent); flushBuffer sends that part to the
 * stream given to writeTo.
 */
class MarkupWriter {
    /** Receives the writer's report messages. */
    interface Reporter {
        void report(int verbosity, String message);
    }

    public boolean initializing;
    private final Reporter reporter;
    /** The object the writer works for, as given at creation. */
    private final Object handle;
    private final StringBuilder all = new StringBuilder();
    private final StringBuilder pending = new StringBuilder();
    private final Vector open = new Vector();
    private final Vector openHasChildren = new Vector();
    private final Hashtable values = new Hashtable();
    private String newline = "\n";
    private String indentUnit = "  ";
    private String value = "";
    private boolean tagOpen;
    private boolean autoFlush = true;
    private OutputStream out;

    public MarkupWriter(Reporter reporter, Object handle) {
        this.reporter = reporter;
        this.handle = handle;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    private void append(String s) {
        all.append(s);
        pending.append(s);
    }

    private void done() {
        if (autoFlush) flushBuffer();
    }

    private void closeTag() {
        if (tagOpen) {
            append(">");
            tagOpen = false;
        }
    }

    /** Starts a new line at the depth of a child of the innermost open element. */
    private void childLine() {
        closeTag();
        if (!open.isEmpty()) openHasChildren.set(open.size() - 1, Boolean.TRUE);
        if (all.length() > 0) append(newline + indentUnit.repeat(open.size()));
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void write(String text) throws SftpException {
        if (initializing) {
            newline = text;
            return;
        }
        closeTag();
        append(text);
        done();
    }

    /** Writes a line break, the indentation of the current depth and then divider. */
    public void writeIndent(String divider) throws SftpException {
        if (initializing) {
            indentUnit = divider;
            return;
        }
        closeTag();
        append(newline + indentUnit.repeat(open.size()) + divider);
        done();
    }

    /** Writes escaped text content into the innermost open element. */
    public void writeValue(String text) throws SftpException {
        if (initializing) {
            value = text;
            return;
        }
        closeTag();
        append(escape(text));
        value = text;
        done();
    }

    public void startDocument() throws SftpException {
        if (all.length() > 0) throw new SftpException(1, "The document has already been started.");
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        done();
    }

    public void endDocument() throws SftpException {
        finish();
        append(newline);
        flushBuffer();
        reporter.report(3, "Document written: " + all.length() + " characters.");
    }

    public void writeStart(String key) throws SftpException {
        childLine();
        append("<" + key);
        tagOpen = true;
        open.add(key);
        openHasChildren.add(Boolean.FALSE);
        done();
    }

    public void writeEnd(String key) throws SftpException {
        if (open.isEmpty() || !open.lastElement().equals(key))
            throw new SftpException(1, "End tag </" + key + "> does not match " + (open.isEmpty() ? "any open element." : "<" + open.lastElement() + ">."));
        boolean children = (Boolean) openHasChildren.lastElement();
        open.remove(open.size() - 1);
        openHasChildren.remove(openHasChildren.size() - 1);
        if (tagOpen) {
            append("/>");
            tagOpen = false;
        } else {
            append((children ? newline + indentUnit.repeat(open.size()) : "") + "</" + key + ">");
        }
        done();
    }

    /** Adds an attribute to the start tag just written. */
    public void writeEntry(String name, String value) throws SftpException {
        if (!tagOpen) throw new SftpException(1, "Attribute " + name + " has no open start tag.");
        append(" " + name + "=\"" + escape(value) + "\"");
        done();
    }

    /** Adds a namespace-qualified attribute to the start tag just written. */
    public void writeTagged(String namespace, String local, String value) throws SftpException {
        writeEntry(namespace == null || namespace.isEmpty() ? local : namespace + ":" + local, value);
    }

    /** Writes an empty element. */
    public void writeName(String key) throws SftpException {
        childLine();
        append("<" + key + "/>");
        done();
    }

    /** Writes an element holding only text; its value can be read back by getNamedValue. */
    public void writeElement(String namespace, String key, String value) throws SftpException {
        String q = namespace == null || namespace.isEmpty() ? key : namespace + ":" + key;
        childLine();
        append("<" + q + ">" + escape(value) + "</" + q + ">");
        values.put(q, value);
        this.value = value;
        done();
    }

    public void writeCData(String text) throws SftpException {
        closeTag();
        append("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        value = text;
        done();
    }

    /** Writes text; quoted puts it in double quotes when it holds spaces or quotes, forceQuoted always. */
    public void writeField(String text, boolean quoted, boolean forceQuoted) throws SftpException {
        boolean q = forceQuoted || (quoted && (text.isEmpty() || text.matches(".*[\\s\"].*")));
        closeTag();
        append(q ? "\"" + escape(text) + "\"" : escape(text));
        value = text;
        done();
    }

    /** Closes every open element and flushes. */
    public void finish() throws SftpException {
        while (!open.isEmpty()) writeEnd((String) open.lastElement());
        flushBuffer();
    }

    /** The last value written to the element named name. */
    public String getNamedValue(String name) throws SftpException {
        String v = (String) values.get(name);
        if (v == null) throw new SftpException(1, "No value has been written for " + name + ".");
        return v;
    }

    /** From now on, flushed text goes to output; the text not yet flushed is sent at once. */
    public void writeTo(OutputStream output) throws SftpException {
        out = output;
        flushBuffer();
    }

    public void flushBuffer() throws SftpException {
        if (out == null || pending.length() == 0) return;
        try {
            out.write(pending.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new SftpException(e);
        }
        reporter.report(4, "Flushed " + pending.length() + " characters.");
        pending.setLength(0);
    }

    public String getText() {
        return all.toString();
    }

    public String getContent() {
        return pending.toString();
    }

    public byte[] toBytes() {
        return getText().getBytes(StandardCharsets.UTF_8);
    }

    public String getValue() {
        return value;
    }
}
