package ValvoTo;

/**
 * Names of CMS content-encryption algorithms, and the test for base64 text of a DER sequence.
 */
class Algorithms {
    private Algorithms() {
    }

    /**
     * Whether the data is base64 text that starts a DER SEQUENCE: 0x30 followed by a length byte
     * encodes as "MI" (short lengths as "MA" to "MH").
     */
    static boolean startsWithSequence(byte[] b, int off, int n) {
        int i = off, end = off + n;
        while (i < end && Character.isWhitespace(b[i])) i++;
        return i + 1 < end && b[i] == 'M' && b[i + 1] >= 'A' && b[i + 1] <= 'I';
    }

    /** Display name of a content-encryption OID; RC2 carries its effective key bits when known. */
    static String mapName(String oid, int bits) {
        switch (oid) {
            case "1.2.840.113549.3.7": return "3DES";
            case "1.3.14.3.2.7": return "DES";
            case "1.2.840.113549.3.2": return bits > 0 ? "RC2-" + bits : "RC2";
            case "1.2.840.113549.3.4": return "RC4";
            case "2.16.840.1.101.3.4.1.2": return "AES128";
            case "2.16.840.1.101.3.4.1.22": return "AES192";
            case "2.16.840.1.101.3.4.1.42": return "AES256";
            case "2.16.840.1.101.3.4.1.6": return "AES128GCM";
            case "2.16.840.1.101.3.4.1.46": return "AES256GCM";
            default: return oid;
        }
    }
}
