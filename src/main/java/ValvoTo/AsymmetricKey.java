package ValvoTo;

import java.security.PrivateKey;
import java.security.PublicKey;

/** A public key with its private key when known, as JDK keys; the subclasses add the numbers. */
abstract class AsymmetricKey {
    PublicKey pub;
    PrivateKey priv;
    /** The name the key was loaded under. */
    String alias = "";

    /** 1 RSA, 2 DSA, 3 EC, 4 EdDSA. */
    abstract int getKeyType();

    public PublicKey getPublicKey() { return pub; }

    public PrivateKey getPrivateKey() { return priv; }

    public boolean hasPrivateKey() { return getPrivateKey() != null; }
}
