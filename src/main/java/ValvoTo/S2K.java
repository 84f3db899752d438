package ValvoTo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * OpenPGP string-to-key specifier (RFC 4880, 3.7): turns a passphrase into a key. Type 0 hashes
 * the passphrase, 1 the salt and passphrase, 3 the salt and passphrase repeated up to the coded
 * byte count. A new specifier is iterated and salted with SHA-256 and a random salt.
 */
class S2K {
    int type = 3;
    int hashAlgorithm = 8;
    byte[] salt = new byte[8];
    /** Coded count: (16 + (c & 15)) << ((c >> 4) + 6) bytes are hashed. */
    int count = 0x60;

    S2K() {
        new SecureRandom().nextBytes(salt);
    }

    /** Appends the keyLength-byte key made from password to state. */
    public void write(LoadState state, String password, int keyLength) throws SftpException {
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[(type == 0 ? 0 : 8) + pw.length];
        if (type != 0) System.arraycopy(salt, 0, data, 0, 8);
        System.arraycopy(pw, 0, data, data.length - pw.length, pw.length);
        long total = type == 3 ? Math.max((16L + (count & 15)) << ((count >> 4) + 6), data.length) : data.length;
        byte[] key = new byte[keyLength];
        try {
            for (int done = 0, round = 0; done < keyLength; round++) {
                MessageDigest md = MessageDigest.getInstance(PgpUtil.hashName(hashAlgorithm));
                md.update(new byte[round]);
                for (long left = total; left > 0; left -= data.length) md.update(data, 0, (int) Math.min(left, data.length));
                byte[] h = md.digest();
                int n = Math.min(h.length, keyLength - done);
                System.arraycopy(h, 0, key, done, n);
                done += n;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SftpException(e, 106, "Unsupported S2K hash algorithm " + hashAlgorithm + ".");
        }
        state.appendBytes(key);
    }

    @Override
    public String toString() {
        String kind = type == 0 ? "Simple" : type == 1 ? "Salted" : "Iterated and salted";
        LoadState s = new LoadState();
        s.appendString(kind + ", " + PgpUtil.hashName(hashAlgorithm));
        if (type != 0) {
            s.appendString(", salt ");
            PgpUtil.appendHex(salt, salt.length, s);
        }
        if (type == 3) s.appendString(", count " + ((16L + (count & 15)) << ((count >> 4) + 6)));
        return s.getText();
    }
}
