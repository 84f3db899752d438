/*
 * Adapts a JDK EdDSA key pair so both halves expose raw bytes, and records the curve as an
 * algorithm number.
 */
package ValvoTo;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;

/** An EdDSA key: algorithm 3 Ed25519, 4 Ed448; its keys give their raw bytes. */
class EdKey extends AsymmetricKey {
    int algorithm;

    EdKey(PublicKey pub, PrivateKey priv) {
        EdPublicKey p = pub instanceof EdPublicKey ? (EdPublicKey) pub : new EdPublicKey((EdECPublicKey) pub);
        this.pub = p;
        // A null private key stays null, which leaves a public-only key.
        this.priv = priv == null || priv instanceof EdPrivateKey ? priv : new EdPrivateKey((EdECPrivateKey) priv);
        // Any curve name other than Ed448, such as Ed25519, gives 3.
        algorithm = p.getParams().getName().equalsIgnoreCase("Ed448") ? 4 : 3;
    }

    @Override
    int getKeyType() { return 4; }
}
