package ValvoTo;

/**
 * The SFTP path separator and the SSH key exchange names and settings that go with it.
 */
public final class FileSeparator {
    /** The separator of remote (SFTP) paths. */
    public static final String SEPARATOR = "/";
    /** Same as SEPARATOR. */
    public static final String value = SEPARATOR;

    public static final String KEX_DH_GEX_SHA256 = "diffie-hellman-group-exchange-sha256";
    /** GSS-API mechanism OIDs: Kerberos V5 (mask 1) and SPNEGO (mask 2). */
    private static final String[] GSS_OIDS = {"1.2.840.113554.1.2.2", "1.3.6.1.5.5.2"};

    private FileSeparator() {
    }

    public static boolean isGroupExchangeKex(String kex) {
        return kex != null && kex.startsWith("diffie-hellman-group-exchange-");
    }

    /** ECDH and Curve25519 exchanges. */
    public static boolean isEcdhKex(String kex) {
        return kex != null && (kex.startsWith("ecdh-sha2-") || kex.startsWith("curve25519-sha256"));
    }

    /** A preferred group size kept within the 1024..8192 bits of a group exchange request. */
    public static int toGroupBits(int bits) {
        return Math.max(1024, Math.min(8192, bits));
    }

    /** The OIDs of the mechanisms whose bits are set in mask. */
    public static String[] getGssMechanisms(int mask) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < GSS_OIDS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                out.add(GSS_OIDS[i]);
            }
        }
        return out.toArray(new String[0]);
    }
}
