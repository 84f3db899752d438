/*
 * Builds a Schema tree from an XSD document by walking the xs:element declarations under a message
 * element. read parses the document, indexes the top-level element and complexType declarations in
 * globals and picks the message. addChildren and add then recurse: resolve follows ref attributes,
 * and uses gathers the elements a declaration contains, either inline or through its named
 * complexType. Under the schema or a loop, an element becomes a loop or a segment; under a segment
 * it becomes a data element, which is composite when it has element children.
 */
package ValvoTo;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads a schema from an XML Schema (XSD) document. The first global element is the message;
 * an element holding other elements is a loop when its name contains the root element marker
 * ("Loop" by default), else a segment whose children are its data elements. The element prefix is
 * cut from the message name and underscores become hyphens, so "X12_00401_850" with prefix "X12_"
 * gives "00401-850".
 */
class DtdParser {
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private String rootElement = "Loop";
    private String elementPrefix = "";
    /**
     * Top-level declarations keyed as element:N or complexType:N; each read clears and refills the
     * table, and resolve and uses consult it during that read.
     */
    private final Hashtable globals = new Hashtable();

    public void setRootElement(String name) {
        rootElement = name;
    }

    public void setElementPrefix(String prefix) {
        elementPrefix = prefix;
    }

    public Schema parse(String path) {
        return read(path, null);
    }

    public Schema parse(InputStream in) {
        return read(null, in);
    }

    private Schema read(String path, InputStream in) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Entity references are left unexpanded, and external entities and DTDs are not
            // loaded, so reading the schema fetches nothing beyond the given file or stream.
            f.setExpandEntityReferences(false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = path != null ? f.newDocumentBuilder().parse(new File(path)) : f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            // Any parse or I/O failure is reported as code 1044 together with the underlying
            // message.
            throw new SftpException(e, 1044, "Could not read the XSD schema: " + SftpException.messageOf(e));
        }
        Element root = doc.getDocumentElement();
        globals.clear();
        Element message = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children of the root in the XML Schema namespace count; text, comments
            // and elements in other namespaces are skipped.
            if (!(n instanceof Element) || !XS.equals(n.getNamespaceURI())) continue;
            Element e = (Element) n;
            if (e.getLocalName().equals("element") || e.getLocalName().equals("complexType")) globals.put(e.getLocalName() + ":" + e.getAttribute("name"), e);
            // The first global element in document order becomes the message, and every later
            // global element is still indexed so ref lookups can find it.
            if (message == null && e.getLocalName().equals("element")) message = e;
        }
        if (message == null) throw new SftpException(1044, "The XSD schema declares no element.");
        Schema schema = new Schema();
        String name = message.getAttribute("name");
        // The prefix is cut only when the name starts with it, and an empty prefix leaves the name
        // unchanged.
        if (elementPrefix.length() > 0 && name.startsWith(elementPrefix)) name = name.substring(elementPrefix.length());
        schema.setName(name.replace('_', '-'));
        addChildren(schema, message);
        return schema;
    }

    /** The declaration of e: the global element it refers to, or e itself. */
    private Element resolve(Element e) {
        if (e.hasAttribute("ref")) {
            // The ref is matched by its local part, so xs:foo and foo both look up element:foo; an
            // undeclared ref stops the load with code 1044.
            Element g = (Element) globals.get("element:" + local(e.getAttribute("ref")));
            if (g == null) throw new SftpException(1044, "Element " + e.getAttribute("ref") + " is not declared.");
            return g;
        }
        return e;
    }

    /** The element uses declared in the content of decl, in order. */
    private Vector uses(Element decl) {
        Vector out = new Vector();
        // A type attribute sends the lookup to the global complexType of that name, and a type
        // with no such declaration, such as a built-in simple type, yields null and therefore no
        // children. Without the attribute, the declaration's own inline content is searched.
        Element type = decl.hasAttribute("type") ? (Element) globals.get("complexType:" + local(decl.getAttribute("type"))) : decl;
        if (type != null) collect(out, type);
        return out;
    }

    private void collect(Vector out, Element within) {
        for (Node n = within.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !XS.equals(n.getNamespaceURI())) continue;
            Element e = (Element) n;
            // Elements are listed but not entered, so only the direct children of the content
            // model appear; wrappers such as sequence, choice and complexType are descended into,
            // while annotations and attributes are skipped.
            if (e.getLocalName().equals("element")) out.add(e);
            else if (!e.getLocalName().equals("annotation") && !e.getLocalName().equals("attribute")) collect(out, e);
        }
    }

    private void addChildren(SchemaGroup parent, Element decl) {
        Vector list = uses(decl);
        for (int i = 0; i < list.size(); i++) add(parent, (Element) list.get(i));
    }

    private void add(SchemaGroup parent, Element use) {
        Element decl = resolve(use);
        String name = decl.getAttribute("name");
        Vector inner = uses(decl);
        SchemaItem item;
        // Inside a segment, a child with element children becomes a composite whose fields are
        // those children, and a child without them becomes a simple element carrying its own
        // facets.
        if (parent instanceof SchemaSequence) {
            SchemaElement el;
            if (inner.size() > 0) {
                SchemaComposite c = new SchemaComposite();
                for (int i = 0; i < inner.size(); i++) {
                    Element fu = (Element) inner.get(i), fd = resolve(fu);
                    SchemaField f = new SchemaField();
                    f.setName(fd.getAttribute("name"));
                    facets(f, fd);
                    // A field's cardinality is read from the use fu rather than from the resolved
                    // declaration, because minOccurs and maxOccurs sit on the reference.
                    occurs(f, fu);
                    c.addField(f);
                }
                el = c;
            } else {
                el = new SchemaElement();
                facets(el, decl);
            }
            el.setName(name);
            ((SchemaSequence) parent).addElement(el);
            item = el;
        } else if (name.contains(rootElement)) {
            SchemaLoop loop = new SchemaLoop();
            loop.setName(name);
            addChildren(loop, decl);
            parent.addChild(loop);
            item = loop;
        } else {
            SchemaSequence seq = new SchemaSequence();
            seq.setName(name);
            seq.setTag(name);
            addChildren(seq, decl);
            parent.addChild(seq);
            item = seq;
        }
        // Occurrence bounds come from the use, so a ref keeps its own minOccurs and maxOccurs
        // instead of taking those of the global declaration.
        occurs(item, use);
    }

    private static void occurs(SchemaItem item, Element use) {
        String min = use.getAttribute("minOccurs"), max = use.getAttribute("maxOccurs");
        // Missing attributes default to 1 and 1, and unbounded maps to -1, so minOccurs 0 with
        // maxOccurs unbounded gives 0 and -1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        item.setMinOccurs(min.length() > 0 ? Integer.parseInt(min) : 1);
        item.setMaxOccurs(max.length() == 0 ? 1 : max.equals("unbounded") ? -1 : Integer.parseInt(max));
    }

    private void facets(SchemaElement el, Element decl) {
        for (Node n = decl.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Every child element is checked whatever its namespace, and anything that is not a
            // recognised facet is searched recursively, so facets nested inside simpleType and
            // restriction are found.
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            String v = e.getAttribute("value");
            if (e.getLocalName().equals("minLength")) el.setMinLength(Integer.parseInt(v));
            else if (e.getLocalName().equals("maxLength")) el.setMaxLength(Integer.parseInt(v));
            else if (e.getLocalName().equals("length")) { el.setMinLength(Integer.parseInt(v)); el.setMaxLength(Integer.parseInt(v)); }
            else if (e.getLocalName().equals("enumeration")) {
                // The code list is created on the first enumeration, and each later enumeration is
                // appended in document order.
                if (el.getCodes() == null) el.setCodes(new Vector());
                el.getCodes().add(v);
            } else facets(el, e);
        }
    }

    private static String local(String qname) {
        // When there is no colon, indexOf returns -1 and the whole name is kept, so x:ID and ID
        // both give ID.
        return qname.substring(qname.indexOf(':') + 1);
    }
}
