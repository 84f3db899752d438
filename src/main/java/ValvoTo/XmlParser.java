/*
 * Parses a whole XML string in one pass, scanning from one '<' to the next. The text in between
 * goes to the innermost open element, and each markup construct is then handled by its opening
 * characters. Two parallel stacks hold the open elements and their gathered text, so each element
 * gets its text when it is closed. The first top-level element becomes root, which is added to
 * parent only after the parse succeeds.
 */
package ValvoTo;

/**
 * A small XML parser building an XmlElement tree (root): elements, attributes, text, CDATA,
 * character and the five predefined entity references; comments, processing instructions and the
 * DOCTYPE are skipped. Strict mode rejects a mismatched end tag and an unknown entity; lenient mode
 * closes the open elements up to the matching one and keeps an unknown entity as written.
 */
class XmlParser {
    /**
     * Set to null when each parse starts and set as soon as the first start tag is read, so after
     * a failed parse it may hold a partial tree.
     */
    XmlElement root;
    private final XmlElement parent;
    private final Object lock;
    private boolean lenient;
    private String input;
    private int pos;

    /** parent, when not null, receives the parsed root as a child; parse runs synchronized on lock. */
    XmlParser(XmlElement parent, Object lock) {
        this.parent = parent;
        // With no lock given, parses of this instance synchronize on the parser itself.
        this.lock = lock == null ? this : lock;
    }

    void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    void parse(String text) {
        synchronized (lock) {
            input = text;
            pos = 0;
            root = null;
            java.util.ArrayDeque<XmlElement> open = new java.util.ArrayDeque<>();
            java.util.ArrayDeque<StringBuilder> texts = new java.util.ArrayDeque<>();
            while (pos < input.length()) {
                int lt = input.indexOf('<', pos);
                if (lt < 0) lt = input.length();
                // Text outside every element, such as whitespace around the root, is dropped
                // because no builder is open.
                if (!texts.isEmpty()) texts.peek().append(decode(input.substring(pos, lt)));
                pos = lt;
                if (pos >= input.length()) break;
                if (input.startsWith("<!--", pos)) pos = skip("-->");
                else if (input.startsWith("<![CDATA[", pos)) {
                    int end = input.indexOf("]]>", pos);
                    if (end < 0) throw error("Unterminated CDATA section.");
                    // Nine is the length of "<![CDATA["; the section's content is copied without
                    // entity decoding.
                    if (!texts.isEmpty()) texts.peek().append(input, pos + 9, end);
                    pos = end + 3;
                } else if (input.startsWith("<?", pos)) pos = skip("?>");
                else if (input.startsWith("<!", pos)) pos = skip(">");
                else if (input.startsWith("</", pos)) {
                    int end = input.indexOf('>', pos);
                    if (end < 0) throw error("Unterminated end tag.");
                    String name = input.substring(pos + 2, end).trim();
                    pos = end + 1;
                    boolean known = open.stream().anyMatch(e -> e.getName().equals(name));
                    // Lenient mode ignores a name that was never opened. A known name below the
                    // top fails in strict mode; in lenient mode the loop below closes everything
                    // above it, so with a, b and c open, "</a>" closes c, b and a.
                    if (!known || (!open.isEmpty() && !open.peek().getName().equals(name) && !lenient)) {
                        if (lenient) continue;
                        throw error("End tag </" + name + "> does not match.");
                    }
                    XmlElement e;
                    do {
                        e = open.pop();
                        // Each element's pieces of text are joined and trimmed, so "<a> x <b/> y
                        // </a>" gives a the text "x  y".
                        e.setText(texts.pop().toString().trim());
                    } while (!e.getName().equals(name));
                } else {
                    XmlElement e = startTag();
                    if (open.isEmpty()) {
                        // In lenient mode a later top-level element is still parsed, but root
                        // keeps the first one.
                        if (root != null && !lenient) throw error("More than one root element.");
                        if (root == null) root = e;
                    } else open.peek().addChild(e);
                    // pos is just past '>', so pos - 2 is the character before it; a '/' there
                    // marks a self-closing tag, which is never pushed.
                    if (input.charAt(pos - 2) != '/') {
                        open.push(e);
                        texts.push(new StringBuilder());
                    }
                }
            }
            if (!open.isEmpty()) {
                if (!lenient) throw error("Element <" + open.peek().getName() + "> is not closed.");
                while (!open.isEmpty()) open.pop().setText(texts.pop().toString().trim());
            }
            if (root == null) throw error("No root element.");
            if (parent != null) parent.addChild(root);
        }
    }

    private int skip(String end) {
        int i = input.indexOf(end, pos);
        if (i < 0) throw error("Unterminated markup.");
        return i + end.length();
    }

    /** Reads a start tag at pos ("<name attr='v' ...>" or ".../>"); pos ends after '>'. */
    private XmlElement startTag() {
        int i = pos + 1;
        while (i < input.length() && !Character.isWhitespace(input.charAt(i)) && input.charAt(i) != '>' && input.charAt(i) != '/') i++;
        XmlElement e = new XmlElement(input.substring(pos + 1, i));
        while (true) {
            while (i < input.length() && Character.isWhitespace(input.charAt(i))) i++;
            if (i >= input.length()) throw error("Unterminated start tag.");
            if (input.charAt(i) == '>') break;
            // Stepping onto the '>' of "/>" leaves i at '>' in both cases, so pos ends one past
            // it.
            if (input.startsWith("/>", i)) {
                i++;
                break;
            }
            int eq = input.indexOf('=', i);
            if (eq < 0) throw error("Attribute without a value.");
            String name = input.substring(i, eq).trim();
            i = eq + 1;
            while (i < input.length() && Character.isWhitespace(input.charAt(i))) i++;
            char q = i < input.length() ? input.charAt(i) : 0;
            if (q != '"' && q != '\'') throw error("Attribute value not quoted.");
            int end = input.indexOf(q, i + 1);
            if (end < 0) throw error("Unterminated attribute value.");
            e.setAttribute(name, decode(input.substring(i + 1, end)));
            i = end + 1;
        }
        pos = i + 1;
        return e;
    }

    private String decode(String t) {
        if (t.indexOf('&') < 0) return t;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // An '&' with no later ';' is kept as a plain character in either mode.
            int semi = c == '&' ? t.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                continue;
            }
            String ent = t.substring(i + 1, semi);
            String v = ent.equals("lt") ? "<" : ent.equals("gt") ? ">" : ent.equals("amp") ? "&"
                    : ent.equals("quot") ? "\"" : ent.equals("apos") ? "'" : null;
            if (v == null && ent.startsWith("#")) {
                try {
                    // Both hex and decimal references work: "&#60;" and "&#x3C;" both give "<".
                    // Bad digits or an invalid code point throw IllegalArgumentException, which
                    // falls through to the unknown-entity case.
                    v = new String(Character.toChars(ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16)
                            : Integer.parseInt(ent.substring(1))));
                } catch (IllegalArgumentException ex) {
                    v = null;
                }
            }
            if (v == null) {
                if (!lenient) throw error("Unknown entity &" + ent + ";.");
                // Lenient mode keeps only the '&' here and then goes on scanning, so the rest of
                // the reference is copied as written.
                sb.append(c);
                continue;
            }
            sb.append(v);
            i = semi;
        }
        return sb.toString();
    }

    private SftpException error(String msg) {
        // pos is not moved inside startTag or decode, so for errors raised there the offset is
        // where the tag or text run starts.
        return new SftpException(271, "XML error at offset " + pos + ": " + msg);
    }
}
