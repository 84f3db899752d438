package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** The extensions of a certificate: OID, critical flag and the value (the content of extnValue). */
class ExtensionList {
    static class Extension {
        String oid;
        boolean critical;
        byte[] value;
    }

    final List<Extension> extensions = new ArrayList<>();

    /** Reads the Extensions SEQUENCE (DER). */
    void decode(byte[] der) {
        Element seq = new Element();
        seq.parse(der, 0);
        for (Element ext : CertificateHolder.parts(seq.bytes)) {
            List<Element> p = CertificateHolder.parts(ext.bytes);
            Extension e = new Extension();
            e.oid = AsnReader.decodeOid(p.get(0).bytes);
            e.critical = p.size() > 2 && p.get(1).tag == 1 && p.get(1).bytes.length > 0 && p.get(1).bytes[0] != 0;
            e.value = p.get(p.size() - 1).bytes;
            extensions.add(e);
        }
    }

    /** The value of the extension with the OID, or null. */
    byte[] find(String oid) {
        for (Extension e : extensions)
            if (e.oid.equals(oid)) return e.value;
        return null;
    }
}
