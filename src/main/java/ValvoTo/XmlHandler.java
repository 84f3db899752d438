package ValvoTo;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler with simpler callbacks: startElement and endElement get the names and whether the
 * element has attributes; the attributes of the current element are in attributes, and the text
 * of the current element gathers in text while collecting is true (from a start tag to its end
 * tag).
 */
class XmlHandler extends DefaultHandler {
    protected AttributeList attributes = new AttributeList();
    protected StringBuilder text;
    protected boolean collecting;
    private final java.util.ArrayDeque<Boolean> open = new java.util.ArrayDeque<>();

    /** Parses the document from in (namespace aware), calling the callbacks. */
    public void parse(Reader in) {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.newSAXParser().parse(new InputSource(in), this);
        } catch (SAXException | IOException | javax.xml.parsers.ParserConfigurationException e) {
            throw new ComponentException("XmlHandler", "Unable to parse XML: " + SftpException.describe(e), e);
        }
    }

    public void startElement(String nsURI, String localName, String rawName, boolean hasAttributes) {
        text = new StringBuilder();
        collecting = true;
    }

    public void endElement(String nsURI, String localName, String rawName, boolean hasAttributes) {
        collecting = false;
        text = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        attributes.clear();
        for (int i = 0; i < atts.getLength(); i++) attributes.add(atts.getQName(i), atts.getValue(i));
        open.push(atts.getLength() > 0);
        startElement(uri, localName, qName, atts.getLength() > 0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        endElement(uri, localName, qName, open.pop());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (collecting && text != null) text.append(ch, start, length);
    }

    /** Attributes of the current element, by position. */
    static class AttributeList {
        private final List<String[]> items = new ArrayList<>();

        void clear() {
            items.clear();
        }

        void add(String name, String value) {
            items.add(new String[] {name, value});
        }

        public int getLength() {
            return items.size();
        }

        public String getName(int i) {
            return items.get(i)[0];
        }

        public String getValue(int i) {
            return items.get(i)[1];
        }
    }
}
