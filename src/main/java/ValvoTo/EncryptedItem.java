/*
 * load reads the direct children of one EncryptedData or EncryptedKey element by local name into
 * the fields below, so one instance describes one element, and it ignores children it does not
 * know. Base64 contents are decoded at once, and KeyInfo is handed to loadKeyInfo. Nested
 * EncryptedKey elements are kept as DOM elements to be loaded separately. Loading fails when a
 * CipherReference appears or no CipherValue is found.
 */
package ValvoTo;

import java.util.Base64;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * The parts of one EncryptedData or EncryptedKey element that decryption needs: its algorithm
 * and OAEP settings, how its key is found (KeyName, RetrievalMethod, an EncryptedKey inside its
 * KeyInfo), the cipher value and, for keys, the data it is for (ReferenceList, CarriedKeyName).
 */
class EncryptedItem {
    static final String XENC = EncryptedElementParser.XENC;
    static final String XENC11 = "http://www.w3.org/2009/xmlenc11#";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Written out in full because this package has its own Element class.
     */
    org.w3c.dom.Element element;
    boolean isKey;
    String id = "";
    String type = "";
    String algorithm = "";
    String digestAlgorithm = "";
    String mgfAlgorithm = "";
    byte[] oaepParams;
    String keyName = "";
    String retrievalUri = "";
    String carriedKeyName = "";
    /**
     * Holds the URI attributes of the ReferenceList children, such as #ed1, in document order.
     */
    Vector references = new Vector();
    Vector keyInfoKeys = new Vector();
    byte[] cipherValue;

    public void load(org.w3c.dom.Element e, boolean isKey) throws ComponentException {
        element = e;
        this.isKey = isKey;
        // getAttribute gives an empty string for a missing attribute, so id and type are never
        // null here.
        id = e.getAttribute("Id");
        type = e.getAttribute("Type");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            org.w3c.dom.Element c = (org.w3c.dom.Element) n;
            // Children are matched by local name alone, without checking their namespace.
            switch (c.getLocalName()) {
                case "EncryptionMethod":
                    algorithm = c.getAttribute("Algorithm");
                    for (Node m = c.getFirstChild(); m != null; m = m.getNextSibling()) {
                        if (m.getNodeType() != Node.ELEMENT_NODE) continue;
                        org.w3c.dom.Element p = (org.w3c.dom.Element) m;
                        if ("DigestMethod".equals(p.getLocalName())) digestAlgorithm = p.getAttribute("Algorithm");
                        else if ("MGF".equals(p.getLocalName())) mgfAlgorithm = p.getAttribute("Algorithm");
                        else if ("OAEPparams".equals(p.getLocalName())) oaepParams = Base64.getMimeDecoder().decode(p.getTextContent().trim());
                    }
                    break;
                case "KeyInfo":
                    loadKeyInfo(c);
                    break;
                case "CipherData":
                    for (Node m = c.getFirstChild(); m != null; m = m.getNextSibling()) {
                        // Text nodes have no local name, so whitespace between children matches
                        // neither case. A repeated CipherValue replaces the earlier value.
                        if ("CipherValue".equals(m.getLocalName())) cipherValue = Base64.getMimeDecoder().decode(m.getTextContent().trim());
                        else if ("CipherReference".equals(m.getLocalName()))
                            throw new ComponentException(610, "CipherReference is not supported.");
                    }
                    break;
                case "ReferenceList":
                    for (Node m = c.getFirstChild(); m != null; m = m.getNextSibling())
                        if (m.getNodeType() == Node.ELEMENT_NODE) references.add(((org.w3c.dom.Element) m).getAttribute("URI"));
                    break;
                case "CarriedKeyName":
                    carriedKeyName = c.getTextContent().trim();
                    break;
                default:
                    break;
            }
        }
        // This is checked after the loop, so a missing CipherData also ends in error 609.
        if (cipherValue == null)
            throw new ComponentException(609, "Required element \"<CipherValue>\" is missing in \"<" + e.getLocalName() + ">\".");
    }

    private void loadKeyInfo(org.w3c.dom.Element info) {
        for (Node n = info.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            org.w3c.dom.Element c = (org.w3c.dom.Element) n;
            // A later KeyName replaces an earlier one.
            if ("KeyName".equals(c.getLocalName())) keyName = c.getTextContent().trim();
            else if ("RetrievalMethod".equals(c.getLocalName())) retrievalUri = c.getAttribute("URI");
            else if ("EncryptedKey".equals(c.getLocalName()) && XENC.equals(c.getNamespaceURI())) keyInfoKeys.add(c);
        }
    }
}
