/*
 * Parses the file with DOM and fills the given EdiDictionary. The root element's attributes set
 * standard, version and release, and each child section is handled by its tag name. A Structure
 * section's item list is stored as a whole, and items of Segments and Elements sections are
 * registered by id. Each CodeList in Codes becomes a list of its children's texts under its id,
 * and sections with other names are ignored. Read and format errors all surface as SftpException
 * 1044.
 */
package ValvoTo;

import java.io.File;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Reads an EDI dictionary (.config) file into an EdiDictionary. The file is XML:
 * <pre>
 * &lt;Dictionary standard="X12" version="004010" release="1"&gt;
 *   &lt;Structure&gt; &lt;Segment ref="ST" usage="M"/&gt; &lt;Group id="N1" maxUse="200"&gt;...&lt;/Group&gt; &lt;/Structure&gt;
 *   &lt;Segments&gt; &lt;Segment id="N1" description=".."&gt; &lt;Element ref="98" name="N101" usage="M"/&gt; &lt;/Segment&gt; &lt;/Segments&gt;
 *   &lt;Elements&gt; &lt;Element id="98" type="string" minLength="2" maxLength="3" codes="98"/&gt;
 *     &lt;Composite id="C001"&gt; &lt;Element ref="355" name="C00101"/&gt; &lt;/Composite&gt; &lt;/Elements&gt;
 *   &lt;Codes&gt; &lt;CodeList id="98"&gt; &lt;Code&gt;ST&lt;/Code&gt; &lt;/CodeList&gt; &lt;/Codes&gt;
 * &lt;/Dictionary&gt;
 * </pre>
 */
class EdiDictionaryReader {
    private final EdiDictionary dictionary;

    public EdiDictionaryReader(EdiDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void read(String source) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity expansion, external entities and external DTD loading are turned off, so
            // parsing does not pull in content from outside the named file.
            f.setExpandEntityReferences(false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature is parser-specific. A parser that lacks any of these features throws
            // ParserConfigurationException, which the catch below reports as an unreadable
            // dictionary.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = f.newDocumentBuilder().parse(new File(source)).getDocumentElement();
        } catch (Exception e) {
            // Every failure, from a missing file to malformed XML, is wrapped with its cause under
            // code 1044.
            throw new SftpException(e, 1044, "Could not read the dictionary " + source + ": " + SftpException.messageOf(e));
        }
        if (!root.getTagName().equals("Dictionary"))
            throw new SftpException(1044, source + " is not an EDI dictionary.");
        // The EdiNode constructor builds the whole tree at once, so every section and item below
        // is already a node.
        EdiNode top = new EdiNode(root);
        String std = root.getAttribute("standard");
        // EFACT is accepted as EDIFACT, and a missing attribute reads as an empty string and gives
        // -1.
        dictionary.setStandard(std.equalsIgnoreCase("X12") ? 0 : std.equalsIgnoreCase("EDIFACT") || std.equalsIgnoreCase("EFACT") ? 1 : -1);
        dictionary.setVersion(root.getAttribute("version"));
        dictionary.setRelease(root.getAttribute("release"));
        Vector sections = top.getChildren();
        for (int i = 0; i < sections.size(); i++) {
            EdiNode section = (EdiNode) sections.get(i);
            Vector items = section.getChildren();
            if (section.getKind().equals("Structure")) {
                // The node's own child Vector is stored, not a copy, and a second Structure
                // section would replace the first.
                dictionary.setStructure(items);
                continue;
            }
            for (int j = 0; j < items.size(); j++) {
                EdiNode item = (EdiNode) items.get(j);
                if (section.getKind().equals("Segments")) {
                    // addSegment and addElement key by id, so a later entry with the same id
                    // replaces the earlier one.
                    dictionary.addSegment(item);
                } else if (section.getKind().equals("Elements")) {
                    dictionary.addElement(item);
                } else if (section.getKind().equals("Codes")) {
                    Vector values = new Vector();
                    // Every element child counts, whatever its tag. Each text is trimmed, so
                    // <Code> ST </Code> gives ST.
                    for (int k = 0; k < item.getChildren().size(); k++)
                        values.add(((EdiNode) item.getChildren().get(k)).getText());
                    dictionary.addCodes(item.getId(), values);
                }
            }
        }
    }
}
