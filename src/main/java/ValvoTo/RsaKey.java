/*
 * Copies the modulus and exponents of JDK RSA keys into BigInteger fields; the public key must be
 * an RSAPublicKey, or the cast fails.
 */
package ValvoTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/** An RSA key: the numbers of the JDK keys (the private ones null for a public key). */
class RsaKey extends AsymmetricKey {
    BigInteger modulus, publicExponent, privateExponent, coefficient, primeP, primeQ;

    RsaKey(PublicKey pub, PrivateKey priv) {
        this.pub = pub;
        this.priv = priv;
        RSAPublicKey k = (RSAPublicKey) pub;
        modulus = k.getModulus();
        publicExponent = k.getPublicExponent();
        // Private parts are read only from a CRT private key; any other private key, or none,
        // leaves them null.
        if (priv instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey c = (RSAPrivateCrtKey) priv;
            privateExponent = c.getPrivateExponent();
            coefficient = c.getCrtCoefficient();
            primeP = c.getPrimeP();
            primeQ = c.getPrimeQ();
        }
    }

    @Override
    int getKeyType() { return 1; }
}
