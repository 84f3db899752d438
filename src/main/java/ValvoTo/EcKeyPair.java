package ValvoTo;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An elliptic curve or Edwards key: the curve (g: 0 P-256, 1 P-384, 2 P-521, 3 Curve25519,
 * 4 Curve448) and the JDK public and, when known, private key.
 */
class EcKeyPair {
    int g;
    PublicKey publicKey;
    PrivateKey privateKey;

    EcKeyPair(int curve, PublicKey publicKey, PrivateKey privateKey) {
        this.g = curve;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
