/*
 * Computes a shared secret by building DH private and public keys from the raw numbers with one
 * KeyFactory, then running a single-phase KeyAgreement over the same p and g.
 */
package ValvoTo;

import java.math.BigInteger;
import javax.crypto.KeyAgreement;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/** Diffie-Hellman through the JDK's key agreement: the shared secret of our x and the peer's y. */
final class DiffieHellman {
    private DiffieHellman() {
    }

    static byte[] computeSecret(BigInteger x, BigInteger peerY, BigInteger p, BigInteger g) throws Exception {
        // Rejects a peer value at or below zero or at or above p-1 before any key is built.
        if (peerY.signum() <= 0 || peerY.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new SftpException(1038, "Invalid Diffie-Hellman public value.");
        }
        KeyFactory kf = KeyFactory.getInstance("DH");
        PrivateKey priv = kf.generatePrivate(new DHPrivateKeySpec(x, p, g));
        PublicKey pub = kf.generatePublic(new DHPublicKeySpec(peerY, p, g));
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(priv, new DHParameterSpec(p, g));
        // true marks the last phase, so generateSecret can follow.
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }
}
