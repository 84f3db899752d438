/*
 * Walks the owner's document depth-first and adds every XML Encryption EncryptedData and
 * EncryptedKey element to two collections. parse clears both collections first and logs both
 * counts at the end. The owner must be set before parse is called.
 */
package ValvoTo;

import java.util.Map;
import org.w3c.dom.Node;

/**
 * Finds the EncryptedData and EncryptedKey elements (XML Encryption namespace) of the owner's
 * document, in document order. Elements inside an EncryptedData's cipher data are not searched.
 */
class EncryptedElementParser {
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    private Map<String, String> config;
    private ComponentOwner owner;

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    public void setOwner(ComponentOwner owner) {
        this.owner = owner;
    }

    public void parse(NodeCollection encryptedData, NodeCollection encryptedKeys) throws ComponentException {
        // Clearing first keeps a repeated parse from adding the same elements again.
        encryptedData.clear();
        encryptedKeys.clear();
        collect(owner.getDocument().getDocumentElement(), encryptedData, encryptedKeys);
        owner.log("Found " + encryptedData.count() + " EncryptedData and " + encryptedKeys.count() + " EncryptedKey elements.");
    }

    private void collect(Node n, NodeCollection data, NodeCollection keys) {
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            // Matching uses the namespace URI and local name. A DOM built without namespace
            // support leaves these null, so such a document yields no matches.
            if (XENC.equals(n.getNamespaceURI()) && "EncryptedData".equals(n.getLocalName())) data.add((org.w3c.dom.Element) n);
            else if (XENC.equals(n.getNamespaceURI()) && "EncryptedKey".equals(n.getLocalName())) keys.add((org.w3c.dom.Element) n);
            // The walk also descends into matched elements, so an EncryptedKey inside an
            // EncryptedData's KeyInfo is found. Only CipherData subtrees are skipped.
            if (!XENC.equals(n.getNamespaceURI()) || !"CipherData".equals(n.getLocalName())) collect(n.getFirstChild(), data, keys);
        }
    }
}
