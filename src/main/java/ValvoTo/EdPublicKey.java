package ValvoTo;

import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

/** A JDK EdDSA public key that also gives its raw encoding (32 bytes Ed25519, 57 Ed448). */
class EdPublicKey implements EdECPublicKey {
    private final EdECPublicKey key;

    EdPublicKey(EdECPublicKey key) {
        this.key = key;
    }

    /** The raw key: the bit string that ends the X.509 encoding. */
    byte[] getRaw() {
        byte[] enc = key.getEncoded();
        int n = key.getParams().getName().equalsIgnoreCase("Ed448") ? 57 : 32;
        return Arrays.copyOfRange(enc, enc.length - n, enc.length);
    }

    @Override public EdECPoint getPoint() { return key.getPoint(); }
    @Override public NamedParameterSpec getParams() { return key.getParams(); }
    @Override public String getAlgorithm() { return key.getAlgorithm(); }
    @Override public String getFormat() { return key.getFormat(); }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public boolean equals(Object o) { return o instanceof EdECPublicKey && Arrays.equals(getEncoded(), ((EdECPublicKey) o).getEncoded()); }
    @Override public int hashCode() { return Arrays.hashCode(getEncoded()); }
}
