/*
 * Wraps a JDK EdDSA private key, forwards each key method to it, and adds getRaw for the raw key
 * bytes.
 */
package ValvoTo;

import java.security.interfaces.EdECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.util.Optional;

/** A JDK EdDSA private key that also gives its raw bytes (the seed). */
class EdPrivateKey implements EdECPrivateKey {
    private final EdECPrivateKey key;

    EdPrivateKey(EdECPrivateKey key) {
        this.key = key;
    }

    byte[] getRaw() {
        // A provider may return an empty Optional when it will not export the key; that case
        // becomes error 288 rather than a null.
        return key.getBytes().orElseThrow(() -> new SftpException(288, "The EdDSA private key cannot be exported."));
    }

    @Override public Optional<byte[]> getBytes() { return key.getBytes(); }
    @Override public NamedParameterSpec getParams() { return key.getParams(); }
    @Override public String getAlgorithm() { return key.getAlgorithm(); }
    @Override public String getFormat() { return key.getFormat(); }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
}
