package ValvoTo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A message digest named as the crypto code names it (sha1, SHA256, sha3_256, SHA512/224, md5sha1,
 * ...), computed by the JDK. Data is fed with update/transform; digestPart feeds the last data and
 * finishes, after which finish() returns the value; digest(data) hashes data alone.
 */
public class HashAlgorithm {
    private final String name;
    private final MessageDigest[] engines;
    private byte[] hash;

    public HashAlgorithm(String algorithm) {
        name = algorithm;
        String n = algorithm.toUpperCase(Locale.ROOT).replace("_", "").replace("-", "");
        try {
            if (n.equals("MD5SHA1")) {
                engines = new MessageDigest[] { MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1") };
            } else {
                engines = new MessageDigest[] { MessageDigest.getInstance(jdkName(n)) };
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SftpException(101, "Unsupported hash algorithm: " + algorithm + ".");
        }
    }

    private static String jdkName(String n) {
        if (n.startsWith("SHA3") && n.length() == 7) return "SHA3-" + n.substring(4);
        if (n.equals("SHA") || n.equals("SHA1")) return "SHA-1";
        if (n.startsWith("SHA")) return "SHA-" + n.substring(3);
        return n;
    }

    public String getName() { return name; }

    /** The digest length in bits. */
    public int getDigestSize() {
        int n = 0;
        for (MessageDigest md : engines) n += md.getDigestLength();
        return n * 8;
    }

    public void reset() {
        for (MessageDigest md : engines) md.reset();
        hash = null;
    }

    public void update(byte[] data, int off, int len) {
        if (hash != null) hash = null;
        if (len > 0) for (MessageDigest md : engines) md.update(data, off, len);
    }

    /** Feeds the bytes and copies them to out when out is another place; returns len. */
    public int transform(byte[] data, int off, int len, byte[] out, int outOff) {
        update(data, off, len);
        if (out != null && (out != data || outOff != off)) System.arraycopy(data, off, out, outOff, len);
        return len;
    }

    public int updateCopy(byte[] data, int off, int len, byte[] out, int outOff) {
        return transform(data, off, len, out, outOff);
    }

    /** Feeds the last bytes and finishes the hash. */
    public void digestPart(byte[] data, int off, int len) {
        update(data, off, len);
        finish();
    }

    /** The finished hash value: the one digestPart made, else the hash of what was fed. */
    public byte[] finish() {
        if (hash == null) {
            byte[] out = new byte[getDigestSize() / 8];
            int pos = 0;
            for (MessageDigest md : engines) {
                byte[] h = md.digest();
                System.arraycopy(h, 0, out, pos, h.length);
                pos += h.length;
            }
            hash = out;
        }
        return hash.clone();
    }

    /** The hash of data alone. */
    public byte[] digest(byte[] data) {
        reset();
        digestPart(data, 0, data.length);
        return finish();
    }
}
