package ValvoTo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key parts as unsigned big-endian bytes. modulus and exponent are the public key (the TLS
 * code names them b and a); the private parts are set for a private key.
 */
public class RsaPublicKey {
    public byte[] modulus, exponent;
    public byte[] tlsExponent, tlsModulus;
    public byte[] privateExponent, primeP, primeQ, dp, dq, inverseQ;

    public byte[] getModulus() { return modulus != null ? modulus : tlsModulus; }
    public byte[] getExponent() { return exponent != null ? exponent : tlsExponent; }

    /** The JDK public key. */
    public PublicKey toPublicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, getModulus()), new BigInteger(1, getExponent())));
    }
}
