package ValvoTo;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document with the JDK's parser (prefixes are resolved here, so that undeclared ones
 * can be let through) and moves a current element along paths: "/Envelope/Body/Fault" from the
 * root, "Subcode/Value" or "../x" from the current element, "[2]" for the second child element,
 * "name[2]" for the second child of that name. A name without a prefix matches the local name.
 * It also keeps the namespace declarations that an outgoing request carries (ao()).
 */
class XmlNavigator {
    /** The attributes of the current element. */
    public Vector attributes = new Vector();
    private final Vector namespaces = new Vector();
    private boolean cacheContent = true, ignoreBadElementPrefixes, ignoreBadAttributePrefixes, preserveWhitespace;
    private String text = "";
    private Document doc;
    private Element current;

    /** owner and cache are the component and the runtime the navigator works for; it keeps neither. */
    public XmlNavigator(Object owner, Object cache) {
    }

    /** Whether the loaded text is kept (ay()). */
    public void setCacheContent(boolean v) { cacheContent = v; }

    /** Whether elements may use undeclared prefixes. */
    public void setIgnoreBadElementPrefixes(boolean v) { ignoreBadElementPrefixes = v; }

    /** Reads (name only) or sets one of the navigator's settings; sets return "". */
    public String handleConfig(ConnectionSetting s) throws SftpException {
        boolean value = !s.isFlagOnly() && s.getBooleanValue();
        if (s.nameEquals("IgnoreBadAttributePrefixes")) {
            if (s.isFlagOnly()) return String.valueOf(ignoreBadAttributePrefixes);
            ignoreBadAttributePrefixes = value;
        } else if (s.nameEquals("IgnoreBadElementPrefixes")) {
            if (s.isFlagOnly()) return String.valueOf(ignoreBadElementPrefixes);
            ignoreBadElementPrefixes = value;
        } else if (s.nameEquals("CacheContent")) {
            if (s.isFlagOnly()) return String.valueOf(cacheContent);
            cacheContent = value;
        } else if (s.nameEquals("PreserveWhitespace")) {
            if (s.isFlagOnly()) return String.valueOf(preserveWhitespace);
            preserveWhitespace = value;
        } else {
            throw new SftpException(201, "Unknown configuration setting: " + s.getName() + ".");
        }
        return "";
    }

    /** Parses xml (a file name when isFile) and selects its root element. */
    public void load(String xml, boolean isFile) throws SftpException {
        clearDocument();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            doc = isFile ? f.newDocumentBuilder().parse(new File(xml))
                    : f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new SftpException(ex, 101, "Invalid XML: " + ex.getMessage());
        }
        check(doc.getDocumentElement());
        if (cacheContent) text = isFile ? serialize(doc) : xml;
        select(doc.getDocumentElement());
    }

    private void check(Element e) {
        if (!ignoreBadElementPrefixes && e.getTagName().indexOf(':') > 0 && uriOf(e, prefixOf(e.getTagName())) == null) {
            throw new SftpException(101, "Undeclared namespace prefix in element " + e.getTagName() + ".");
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength() && !ignoreBadAttributePrefixes; i++) {
            String p = prefixOf(attrs.item(i).getNodeName());
            if (!p.isEmpty() && !p.equals("xmlns") && uriOf(e, p) == null) {
                throw new SftpException(101, "Undeclared namespace prefix in attribute " + attrs.item(i).getNodeName() + ".");
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) check((Element) n);
        }
    }

    /** Drops the loaded document. */
    public void clearDocument() {
        doc = null;
        current = null;
        text = "";
        attributes.clear();
    }

    /** Drops the document and the request's namespace declarations. */
    public void reset() {
        clearDocument();
        namespaces.clear();
    }

    /** The namespace declarations (NamespaceDecl) an outgoing request carries. */
    public Vector getNamespaces() { return namespaces; }
    public int getNamespaceCount() { return namespaces.size(); }
    public NamespaceDecl getNamespace(int i) { return (NamespaceDecl) namespaces.get(i); }

    /** Every namespace declaration of the loaded document, in document order. */
    public Vector getDocumentNamespaces() {
        Vector out = new Vector();
        if (doc != null) declarations(doc.getDocumentElement(), out);
        return out;
    }

    private static void declarations(Element e, Vector out) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                out.add(new NamespaceDecl(attrs.item(i).getNodeValue(), name.length() > 5 ? name.substring(6) : ""));
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) declarations((Element) n, out);
        }
    }

    /** The names of the current element's child elements. */
    public Vector getChildNames() {
        Vector out = new Vector();
        for (Element c : children(current, null)) out.add(c.getTagName());
        return out;
    }

    public int getChildCount() { return children(current, null).size(); }
    public String getChildName(int index) { return children(current, null).get(index).getTagName(); }
    public String getChildText(int index) { return textOf(children(current, null).get(index)); }

    /** The current element as XML. */
    public String getCurrentXml() { return current == null ? "" : serialize(current); }

    /** The loaded text (kept when CacheContent is on). */
    public String getText() { return text; }

    /** The local name, prefix, namespace URI and qualified name of the current element. */
    public String getLocalName() { return current == null ? "" : localOf(current.getTagName()); }
    public String getPrefix() { return current == null ? "" : prefixOf(current.getTagName()); }
    public String getNamespaceUri() {
        String uri = current == null ? null : uriOf(current, getPrefix());
        return uri == null ? "" : uri;
    }
    public String getQualifiedName() { return current == null ? "" : current.getTagName(); }

    /** How many elements the document has. */
    public int getElementCount() { return doc == null ? 0 : doc.getElementsByTagName("*").getLength(); }

    /** The text of the current element (trimmed unless PreserveWhitespace is on). */
    public String getCurrentText() { return current == null ? "" : textOf(current); }

    /** The content of the current element as XML. */
    public String getInnerXml() {
        StringBuilder sb = new StringBuilder();
        for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling()) sb.append(serialize(n));
        return sb.toString();
    }

    /** The URI bound to prefix where the current element is, or "". */
    public String lookupNamespaceUri(String prefix) {
        String uri = current == null ? null : uriOf(current, prefix);
        return uri == null ? "" : uri;
    }

    /** The nearest prefix bound to uri where the current element is, or "". */
    public String lookupPrefix(String uri) {
        for (Node n = current; n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String name = attrs.item(i).getNodeName();
                if (name.startsWith("xmlns:") && attrs.item(i).getNodeValue().equals(uri)) return name.substring(6);
            }
        }
        return "";
    }

    /** Whether path leads to an element; the current element stays. */
    public boolean hasPath(String path) { return find(path) != null; }
    public boolean hasNode(String path) { return hasPath(path); }

    /** Selects the element at path when there is one. */
    public boolean trySelectPath(String path) {
        Element e = find(path);
        if (e != null) select(e);
        return e != null;
    }

    /** Selects the element at path; error 102 when there is none. */
    public void selectPath(String path) throws SftpException {
        if (!trySelectPath(path)) throw new SftpException(102, "XPath not found: " + path + ".");
    }

    private void select(Element e) {
        current = e;
        attributes.clear();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) attributes.add(new XmlAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
    }

    private Element find(String path) {
        if (doc == null || path == null) return null;
        Element e = path.startsWith("/") ? null : current;
        boolean top = path.startsWith("/") || current == null;
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals(".")) continue;
            if (step.equals("..")) {
                if (top || !(e.getParentNode() instanceof Element)) return null;
                e = (Element) e.getParentNode();
                continue;
            }
            String name = step;
            int index = 1;
            int br = step.indexOf('[');
            if (br >= 0) {
                name = step.substring(0, br);
                try {
                    index = Integer.parseInt(step.substring(br + 1, step.indexOf(']', br)).trim());
                } catch (RuntimeException ex) {
                    return null;
                }
            }
            Vector<Element> found = new Vector<Element>();
            if (top) {
                if (matches(doc.getDocumentElement(), name)) found.add(doc.getDocumentElement());
            } else {
                found = children(e, name);
            }
            if (index < 1 || index > found.size()) return null;
            e = found.get(index - 1);
            top = false;
        }
        return top ? null : e;
    }

    private static Vector<Element> children(Element e, String name) {
        Vector<Element> out = new Vector<Element>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || matches((Element) n, name))) out.add((Element) n);
        }
        return out;
    }

    private static boolean matches(Element e, String name) {
        if (name.isEmpty() || name.equals("*")) return true;
        return name.indexOf(':') >= 0 ? e.getTagName().equals(name) : localOf(e.getTagName()).equals(name);
    }

    private String textOf(Element e) {
        return preserveWhitespace ? e.getTextContent() : e.getTextContent().trim();
    }

    private static String prefixOf(String qname) {
        int c = qname.indexOf(':');
        return c < 0 ? "" : qname.substring(0, c);
    }

    private static String localOf(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }

    /** The URI bound to prefix ("" the default namespace) in e's scope, or null. */
    private static String uriOf(Element e, String prefix) {
        if (prefix.equals("xml")) return XMLConstants.XML_NS_URI;
        String attr = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            Attr a = ((Element) n).getAttributeNode(attr);
            if (a != null) return a.getValue();
        }
        return null;
    }

    private static String serialize(Node n) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(n), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new SftpException(ex, 101, "Cannot write the XML: " + ex.getMessage());
        }
    }
}
