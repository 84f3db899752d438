/*
 * Decrypts EncryptedData items in place, one after another. For each item, findKey picks the key
 * source and unwrap turns an EncryptedKey into raw key bytes through the shared key store.
 * decryptValue then decrypts the cipher value, and replace splices the UTF-8 result into the DOM
 * where the element was. The key store outlives a single item, so a key unwrapped for one item is
 * reused by later ones. Failures other than ComponentException are wrapped in one that names
 * XmlDecryptor. decrypt logs through the owner, so setOwner must be called before it.
 */
package ValvoTo;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Decrypts EncryptedData elements in place. The key of each comes from an EncryptedKey (inside
 * its KeyInfo, named by RetrievalMethod, referring to it in a ReferenceList, carrying its KeyName,
 * or the only one there is), unwrapped with the context's private key (RSA v1.5 or OAEP) or a named
 * key (AES or 3DES key wrap), or straight from the context's named keys. Unwrapped keys are kept in
 * the key store by Id and CarriedKeyName.
 */
class DecryptionEngine {
    private static final String XENC = EncryptedElementParser.XENC;

    private Map<String, String> config;
    private ComponentOwner owner;

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    public void setOwner(ComponentOwner owner) {
        this.owner = owner;
    }

    /**
     * Items are handled one at a time and the DOM changes after each, so an error on a later item
     * leaves earlier items already replaced. ComponentExceptions pass through unchanged to keep
     * their codes, and any other cipher failure is wrapped.
     */
    public void decrypt(XmlDecryptor decryptor, Vector data, Vector keys, KeyCollection keyStore, DecryptionContext context)
            throws ComponentException {
        for (int i = 0; i < data.size(); i++) {
            EncryptedItem item = (EncryptedItem) data.get(i);
            byte[] key = findKey(decryptor, item, keys, keyStore, context);
            byte[] plain;
            try {
                plain = decryptValue(item.algorithm, key, item.cipherValue);
            } catch (ComponentException e) {
                throw e;
            } catch (Exception e) {
                throw new ComponentException("XmlDecryptor", "Unable to decrypt EncryptedData: " + SftpException.describe(e), e);
            }
            // The plaintext bytes are always decoded as UTF-8 before they are inserted or parsed.
            replace(item, new String(plain, StandardCharsets.UTF_8));
            owner.log("Decrypted EncryptedData" + (item.id.isEmpty() ? "" : " \"" + item.id + "\"") + ".");
        }
    }

    /**
     * Lookups go from most to least specific, and the first pass that matches wins: a key nested
     * in the item's KeyInfo, then a reference by id, then a name match, then the sole key. With
     * two EncryptedKeys and no KeyInfo, RetrievalMethod or name match, the item fails with code
     * 611.
     */
    private byte[] findKey(XmlDecryptor d, EncryptedItem item, Vector keys, KeyCollection store, DecryptionContext ctx) {
        for (int i = 0; i < keys.size(); i++) {
            EncryptedItem k = (EncryptedItem) keys.get(i);
            if (item.keyInfoKeys.contains(k.element)) return unwrap(d, k, store, ctx);
        }
        for (int i = 0; i < keys.size(); i++) {
            EncryptedItem k = (EncryptedItem) keys.get(i);
            // The emptiness checks stop a missing RetrievalMethod URI or a missing item Id from
            // matching a key by accident.
            boolean named = !item.retrievalUri.isEmpty() && item.retrievalUri.equals("#" + k.id);
            if (named || !item.id.isEmpty() && k.references.contains("#" + item.id)) return unwrap(d, k, store, ctx);
        }
        // The item's own KeyName wins, and the decryptor's key name is only the default. The name
        // is matched against each EncryptedKey's CarriedKeyName first. Only then is it looked up
        // among the context's named keys, whose encoded bytes serve directly as the content key.
        String name = item.keyName.isEmpty() ? d.getKeyName() : item.keyName;
        if (!name.isEmpty()) {
            for (int i = 0; i < keys.size(); i++) {
                EncryptedItem k = (EncryptedItem) keys.get(i);
                if (name.equals(k.carriedKeyName)) return unwrap(d, k, store, ctx);
            }
            Key key = ctx == null ? null : ctx.getKey(name);
            if (key != null) return key.getEncoded();
        }
        // A lone EncryptedKey is used even when nothing ties it to the item.
        if (keys.size() == 1) return unwrap(d, (EncryptedItem) keys.get(0), store, ctx);
        throw new ComponentException(611, "No key found to decrypt EncryptedData" + (item.id.isEmpty() ? "" : " \"" + item.id + "\"") + ".");
    }

    /**
     * The store is checked first under the key's Id, or under its CarriedKeyName when it has no
     * Id, so an EncryptedKey shared by several EncryptedData elements is unwrapped only once.
     */
    private byte[] unwrap(XmlDecryptor d, EncryptedItem k, KeyCollection store, DecryptionContext ctx) {
        String cacheName = k.id.isEmpty() ? k.carriedKeyName : k.id;
        Key cached = cacheName.isEmpty() ? null : store.get(cacheName);
        if (cached != null) return cached.getEncoded();
        String alg = k.algorithm;
        byte[] key;
        try {
            // Key-wrap algorithms need a symmetric key-encryption key from the context, named by
            // the EncryptedKey's KeyName or the decryptor's default. Every other algorithm needs
            // the context's private key.
            if (alg.endsWith("#kw-aes128") || alg.endsWith("#kw-aes192") || alg.endsWith("#kw-aes256") || alg.endsWith("#kw-tripledes")) {
                String name = k.keyName.isEmpty() ? d.getKeyName() : k.keyName;
                Key kek = ctx == null ? null : ctx.getKey(name);
                if (kek == null) throw new ComponentException(611, "No key named \"" + name + "\" to unwrap EncryptedKey.");
                boolean aes = alg.contains("aes");
                Cipher c = Cipher.getInstance(aes ? "AESWrap" : "DESedeWrap");
                c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek.getEncoded(), aes ? "AES" : "DESede"));
                key = c.unwrap(k.cipherValue, aes ? "AES" : "DESede", Cipher.SECRET_KEY).getEncoded();
            } else {
                if (ctx == null || ctx.getPrivateKey() == null) throw new ComponentException(611, "No private key to decrypt EncryptedKey.");
                Cipher c;
                if (alg.equals(XENC + "rsa-1_5")) {
                    c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.DECRYPT_MODE, ctx.getPrivateKey());
                } else if (alg.equals(XENC + "rsa-oaep-mgf1p") || alg.equals(EncryptedItem.XENC11 + "rsa-oaep")) {
                    // The digest comes from the EncryptedKey, else from the decryptor's default.
                    // The mgf1p variant fixes MGF1 to SHA-1, while rsa-oaep reads it from the
                    // element or the decryptor. The label is the element's OAEP params or the
                    // decryptor's hex setting, and an empty label means the JCA default.
                    String md = hashName(k.digestAlgorithm.isEmpty() ? d.getRSAHashAlgorithm() : k.digestAlgorithm);
                    String mgf = alg.endsWith("mgf1p") ? "SHA-1" : hashName(k.mgfAlgorithm.isEmpty() ? d.getMGF1HashAlgorithm() : k.mgfAlgorithm);
                    byte[] label = k.oaepParams != null ? k.oaepParams : hex(d.getOAEPParams());
                    c = Cipher.getInstance("RSA/ECB/OAEPPadding");
                    c.init(Cipher.DECRYPT_MODE, ctx.getPrivateKey(), new OAEPParameterSpec(md, "MGF1", new MGF1ParameterSpec(mgf),
                            label.length == 0 ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label)));
                } else {
                    throw new ComponentException(612, "Unsupported key transport algorithm \"" + alg + "\".");
                }
                key = c.doFinal(k.cipherValue);
            }
        } catch (ComponentException e) {
            throw e;
        } catch (Exception e) {
            throw new ComponentException("XmlDecryptor", "Unable to decrypt EncryptedKey: " + SftpException.describe(e), e);
        }
        // The raw bytes are stored under both the Id and the CarriedKeyName, so later items find
        // them by either route.
        SecretKeySpec spec = new SecretKeySpec(key, "RAW");
        if (!k.id.isEmpty()) store.add(k.id, spec);
        if (!k.carriedKeyName.isEmpty()) store.add(k.carriedKeyName, spec);
        return key;
    }

    /** JCA name of a digest given by URI (xmldsig, xmlenc, mgf1) or by name ("SHA1", "SHA256"). */
    private static String hashName(String s) {
        // The part after the last '#' is upper-cased with "MGF1" and dashes removed, then split
        // after "SHA". So "#sha256" gives "SHA256" and returns "SHA-256", and "mgf1sha1" or a bare
        // "sha" returns "SHA-1". Anything not starting with SHA fails with 612.
        String n = s.substring(s.lastIndexOf('#') + 1).toUpperCase().replace("MGF1", "").replace("-", "");
        if (!n.startsWith("SHA")) throw new ComponentException(612, "Unsupported hash algorithm \"" + s + "\".");
        return "SHA-" + (n.equals("SHA") ? "1" : n.substring(3));
    }

    private static byte[] hex(String s) {
        // Reads two hex digits per byte, so "0a0b" gives {10, 11}, and an empty string gives an
        // empty label.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Block ciphers in CBC mode with the IV in front and XML Encryption padding, or AES-GCM. */
    private static byte[] decryptValue(String alg, byte[] key, byte[] value) throws Exception {
        // The cipher is chosen from the fragment after the last '#', such as "aes256-cbc".
        String name = alg.substring(alg.lastIndexOf('#') + 1);
        boolean gcm = name.endsWith("-gcm");
        String jca;
        int ivLen;
        if (name.equals("tripledes-cbc")) {
            jca = "DESede";
            ivLen = 8;
        } else if (name.matches("aes(128|192|256)-(cbc|gcm)")) {
            jca = "AES";
            // GCM uses a 12-byte nonce and CBC a full 16-byte block as IV, and the cipher value
            // carries it in front.
            ivLen = gcm ? 12 : 16;
            // For "aes256-cbc" the characters 3 to 6 give 256, so the key must be 32 bytes, and a
            // 16-byte key fails with 613.
            if (key.length * 8 != Integer.parseInt(name.substring(3, 6)))
                throw new ComponentException(613, "Key length does not match \"" + name + "\".");
        } else {
            throw new ComponentException(612, "Unsupported encryption algorithm \"" + alg + "\".");
        }
        if (value.length < ivLen) throw new ComponentException(613, "Cipher value is too short.");
        // CBC runs with NoPadding because the padding is stripped by hand below, where only the
        // last byte, the pad count, is read.
        Cipher c = Cipher.getInstance(jca + (gcm ? "/GCM/NoPadding" : "/CBC/NoPadding"));
        // GCM expects a 128-bit tag at the end of the cipher value, and doFinal fails when it does
        // not verify.
        AlgorithmParameterSpec iv = gcm ? new GCMParameterSpec(128, value, 0, ivLen) : new IvParameterSpec(value, 0, ivLen);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, jca), iv);
        byte[] plain = c.doFinal(value, ivLen, value.length - ivLen);
        if (gcm) return plain;
        // The last byte gives how many bytes to drop, from 1 to the IV length. A 32-byte plaintext
        // ending in 0x05 returns 27 bytes, while an ending of 0x00, or 0x11 under AES-CBC, fails
        // with 613.
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > ivLen || pad > plain.length) throw new ComponentException(613, "Invalid padding in decrypted data.");
        return Arrays.copyOf(plain, plain.length - pad);
    }

    /** Puts the decrypted nodes (or text, for other types) where the EncryptedData element was. */
    private void replace(EncryptedItem item, String plain) {
        org.w3c.dom.Element enc = item.element;
        Document doc = enc.getOwnerDocument();
        Node parent = enc.getParentNode();
        // Any Type other than Element or Content gets the plaintext as a single text node, and an
        // absent Type is treated as XML.
        if (!item.type.isEmpty() && !item.type.equals(XENC + "Element") && !item.type.equals(XENC + "Content")) {
            parent.replaceChild(doc.createTextNode(plain), enc);
            return;
        }
        // The plaintext may use prefixes declared on the ancestors, so it is parsed inside a dummy
        // <w> element that redeclares every xmlns attribute from the parent upward. The walk goes
        // nearest first and skips a prefix already added, so the innermost declaration wins.
        // Values escape & and " to stay inside the quotes.
        StringBuilder wrapper = new StringBuilder("<w");
        for (Node n = parent; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap a = n.getAttributes();
            for (int i = 0; i < a.getLength(); i++) {
                String qn = a.item(i).getNodeName();
                if ((qn.equals("xmlns") || qn.startsWith("xmlns:")) && wrapper.indexOf(" " + qn + "=") < 0)
                    wrapper.append(' ').append(qn).append("=\"").append(a.item(i).getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
            }
        }
        wrapper.append('>').append(plain).append("</w>");
        Document frag;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Secure processing plus disallowing DOCTYPE makes the parse fail on any DTD in the
            // decrypted text.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            frag = f.newDocumentBuilder().parse(new InputSource(new StringReader(wrapper.toString())));
        } catch (Exception e) {
            throw new ComponentException("XmlDecryptor", "Decrypted data is not well-formed XML: " + SftpException.describe(e), e);
        }
        // Each parsed child, text included, is imported and inserted before the EncryptedData in
        // order. The element is removed last because it serves as the insertion anchor.
        for (Node n = frag.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            parent.insertBefore(doc.importNode(n, true), enc);
        parent.removeChild(enc);
    }
}
