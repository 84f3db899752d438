/*
 * Maps OpenPGP symmetric and hash algorithm ids to their names, key sizes and JDK cipher or digest
 * names, and sets cipher mode and padding. Lookups mask the id to 0..255 and index fixed tables or
 * switches. Ids that the tables or switches do not cover throw SftpException. getAlgorithmName
 * never throws, so it is used to build the unsupported-algorithm message in createCipher.
 */
package ValvoTo;

/**
 * OpenPGP algorithm ids (RFC 4880, 9.2 and 9.4): names, key sizes, the JDK ciphers that implement
 * them, and error messages.
 */
class PgpUtil {
    private static final String[] NAMES = {"Plaintext", "IDEA", "TripleDES", "CAST5", "Blowfish", "", "", "AES128", "AES192", "AES256", "Twofish", "Camellia128", "Camellia192", "Camellia256"};
    private static final int[] KEY_BYTES = {0, 16, 24, 16, 16, 0, 0, 16, 24, 32, 32, 16, 24, 32};
    private static final String[] MODES = {"", "ECB", "CBC", "OFB", "CFB"};

    private PgpUtil() {
    }

    static String getAlgorithmName(byte algorithm) {
        // Masking turns a negative byte into 0..255, so (byte)0x89 becomes 137, which lies past
        // the table and yields "Unknown (137)".
        int a = algorithm & 0xff;
        return a < NAMES.length && NAMES[a].length() > 0 ? NAMES[a] : "Unknown (" + a + ")";
    }

    /** Key length in bytes. */
    static int keyLength(byte algorithm) {
        int a = algorithm & 0xff;
        // Ids without a size and ids of 14 or more throw. For example, id 9 returns 32 bytes and
        // id 3 returns 16.
        if (a >= KEY_BYTES.length || KEY_BYTES[a] == 0) throw new SftpException(107, "Unsupported symmetric algorithm " + a + ".");
        return KEY_BYTES[a];
    }

    static BlockCipher createCipher(byte algorithm) {
        switch (algorithm & 0xff) {
            // Only ids 2, 4, 7, 8 and 9 get a cipher; other ids that keyLength accepts still throw
            // here.
            case 2: return new BlockCipher("DESede", 8);
            case 4: return new BlockCipher("Blowfish", 8);
            // AES128, AES192 and AES256 share one cipher with 16-byte blocks; they differ only in
            // the key length given by keyLength.
            case 7: case 8: case 9: return new BlockCipher("AES", 16);
            default: throw new SftpException(107, "Unsupported symmetric algorithm " + getAlgorithmName(algorithm) + ".");
        }
    }

    /** 1 ECB, 2 CBC, 3 OFB, 4 CFB (OpenPGP's). */
    static void setMode(BlockCipher cipher, int mode) {
        // The mode indexes MODES directly, so 0 sets an empty mode and any value below 0 or above
        // 4 throws ArrayIndexOutOfBoundsException.
        cipher.mode = MODES[mode];
    }

    /** 0 PKCS#5 padding, 1 none. */
    static void setPadding(BlockCipher cipher, int padding) {
        cipher.padding = padding == 1 ? "NoPadding" : "PKCS5Padding";
    }

    /** Block size in bits. */
    static int getBlockSize(BlockCipher cipher) {
        // AES's 16-byte block gives 128, and DESede's 8 gives 64.
        return cipher.blockSize * 8;
    }

    /** JDK name of an OpenPGP hash algorithm id. */
    static String hashName(int id) {
        switch (id) {
            case 1: return "MD5";
            case 2: return "SHA-1";
            case 8: return "SHA-256";
            case 9: return "SHA-384";
            case 10: return "SHA-512";
            case 11: return "SHA-224";
            default: throw new SftpException(106, "Unsupported hash algorithm " + id + ".");
        }
    }

    static String getErrorMessage(int code) {
        switch (code) {
            case 130: return "Unable to decrypt the session key.";
            case 108: return "Unsupported packet version.";
            default: return "OpenPGP error " + code + ".";
        }
    }

    static void appendHex(byte[] b, int len, LoadState out) {
        // Each of the first len bytes becomes two uppercase hex digits, so 0x0A and 0xFF give
        // "0AFF"; a len past b.length throws.
        for (int i = 0; i < len; i++) out.appendString(String.format("%02X", b[i] & 0xff));
    }
}
