package ValvoTo;

/** Writes script elements as XML: startElement writes the opening tag, close ends it, endElement closes the element. */
public class XmlScriptWriter implements ScriptWriter {
    private final StringBuilder out = new StringBuilder();

    public XmlScriptWriter startElement(String name) {
        out.append('<').append(name);
        return this;
    }

    /** Ends the opening tag. */
    public XmlScriptWriter close() {
        out.append('>');
        return this;
    }

    /** Writes the closing tag. */
    public XmlScriptWriter endElement(String name) {
        out.append("</").append(name).append('>');
        return this;
    }

    @Override
    public void writeText(String text) {
        for (char c : text.toCharArray()) {
            out.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
        }
    }

    @Override
    public String toString() { return out.toString(); }
}
