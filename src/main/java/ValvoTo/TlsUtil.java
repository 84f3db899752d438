package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * TLS constants (PRF and HKDF labels, downgrade markers) and the names and numbers of alerts,
 * signature schemes and named groups.
 */
class TlsUtil {
    static final byte[] MASTER_SECRET_LABEL = ascii("master secret");
    static final byte[] KEY_EXPANSION_LABEL = ascii("key expansion");
    static final byte[] CLIENT_WRITE_KEY_LABEL = ascii("client write key");
    static final byte[] SERVER_WRITE_KEY_LABEL = ascii("server write key");
    static final byte[] IV_BLOCK_LABEL = ascii("IV block");
    // TLS 1.3 labels (RFC 8446 7.1); y is the prefix of every HkdfLabel
    static final byte[] EXPORTER_MASTER_LABEL = ascii("exp master");
    static final byte[] FINISHED_LABEL = ascii("finished");
    static final byte[] CLIENT_HS_TRAFFIC_LABEL = ascii("c hs traffic");
    static final byte[] SERVER_HS_TRAFFIC_LABEL = ascii("s hs traffic");
    static final byte[] CLIENT_AP_TRAFFIC_LABEL = ascii("c ap traffic");
    static final byte[] SERVER_AP_TRAFFIC_LABEL = ascii("s ap traffic");
    static final byte[] DERIVED_LABEL = ascii("derived");
    static final byte[] TLS13_LABEL_PREFIX = ascii("tls13 ");
    /** Last 8 bytes of a TLS 1.3 server's random when it negotiates TLS 1.2 (z) or below (A). */
    static final byte[] DOWNGRADE_TLS12 = {0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x01};
    static final byte[] DOWNGRADE_TLS11 = {0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x00};
    /** The random of a HelloRetryRequest: SHA-256 of "HelloRetryRequest". */
    static final byte[] HELLO_RETRY_RANDOM = java.util.HexFormat.of().parseHex(
            "CF21AD74E59A6111BE1D8C021E65B891C2A211167ABB8C5E079E09E2C8A8339C");

    private static final String[] SCHEMES = {
            "rsa_pkcs1_sha1", "513", "ecdsa_sha1", "515",
            "rsa_pkcs1_sha256", "1025", "rsa_pkcs1_sha384", "1281", "rsa_pkcs1_sha512", "1537",
            "ecdsa_secp256r1_sha256", "1027", "ecdsa_secp384r1_sha384", "1283", "ecdsa_secp521r1_sha512", "1539",
            "rsa_pss_sha256", "2052", "rsa_pss_sha384", "2053", "rsa_pss_sha512", "2054",
            "ed25519", "2055", "ed448", "2056",
            "rsa_pss_pss_sha256", "2057", "rsa_pss_pss_sha384", "2058", "rsa_pss_pss_sha512", "2059"};

    private static final String[] GROUPS = {
            "ecdhe_secp256r1", "23", "ecdhe_secp384r1", "24", "ecdhe_secp521r1", "25",
            "ecdhe_x25519", "29", "ecdhe_x448", "30", "ffdhe_2048", "256", "ffdhe_3072", "257",
            "ffdhe_4096", "258", "ffdhe_6144", "259", "ffdhe_8192", "260"};

    private TlsUtil() {
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** The arrays joined. */
    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    /** True for a record content type: change_cipher_spec, alert, handshake or application data. */
    static boolean isContentType(byte contentType) {
        return contentType >= 20 && contentType <= 23;
    }

    /** The name of an alert description. */
    static String alertName(byte code, boolean tls13) {
        switch (code) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 86: return "inappropriate_fallback";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            case 109: return "missing_extension";
            case 110: return "unsupported_extension";
            case 112: return "unrecognized_name";
            case 116: return tls13 ? "certificate_required" : "unknown (116)";
            case 120: return "no_application_protocol";
            default: return "unknown (" + (code & 0xff) + ")";
        }
    }

    /** The name of a signature scheme; an unknown one as its number. */
    static String signatureSchemeName(int scheme) {
        for (int i = 0; i < SCHEMES.length; i += 2)
            if (Integer.parseInt(SCHEMES[i + 1]) == scheme) return SCHEMES[i];
        return "" + scheme;
    }

    /** The hash of a signature scheme (upper case, as HashAlgorithm names it). */
    static String signatureSchemeHash(int scheme) {
        switch (scheme & 0xff00) {
            case 0x0200: return "SHA1";
            case 0x0400: return "SHA256";
            case 0x0500: return "SHA384";
            case 0x0600: return "SHA512";
            default:
                if (scheme == 2052 || scheme == 2057) return "SHA256";
                if (scheme == 2053 || scheme == 2058) return "SHA384";
                if (scheme == 2054 || scheme == 2059) return "SHA512";
                return "";
        }
    }

    /** The number of a signature scheme named as in TLS13SignatureAlgorithms; 0 if unknown. */
    static int signatureSchemeId(String scheme) {
        return lookup(SCHEMES, scheme);
    }

    /** The name of a named group. */
    static String groupName(int group) {
        for (int i = 0; i < GROUPS.length; i += 2)
            if (Integer.parseInt(GROUPS[i + 1]) == group) return GROUPS[i];
        return "unknown (" + group + ")";
    }

    /** The number of a named group named as in TLSSupportedGroups; 0 if unknown. */
    static int groupId(String group) {
        return lookup(GROUPS, group);
    }

    private static int lookup(String[] table, String name) {
        for (int i = 0; i < table.length; i += 2)
            if (table[i].equalsIgnoreCase(name.trim())) return Integer.parseInt(table[i + 1]);
        return 0;
    }
}
