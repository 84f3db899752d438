/*
 * Wraps a JDK private and/or public key together with a name, an export flag, a type code and raw
 * parameter holders, and exports RSA or DSA numbers as byte arrays. Each export method takes the
 * numbers from the public key when one is present and from the private key otherwise. It throws
 * SftpException 288 when the key has the wrong type. The private exports build on the public ones
 * and then add the secret parts.
 */
package ValvoTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;

/** A named key of a store: a JDK private key and/or public key. */
public class KeyEntry {
    /**
     * Never null, because setName maps null to "".
     */
    private String name = "";
    public PrivateKey privateKey;
    public PublicKey publicKey;
    /**
     * Defaults to true, but isExportable also needs at least one key to be set.
     */
    public boolean exportable = true;
    /** 1 RSA, 2 DSA, 3 EC, 4 EdDSA; 0 when not known. */
    public int keyType;
    /** Key numbers read from text formats (XML) as unsigned big-endian bytes, before the JDK keys exist. */
    public final RsaParams rsa = new RsaParams();
    public final DsaParams dsa = new DsaParams();
    /** Further attributes read with the key (the other members of a JSON Web Key). */
    public Hashtable attributes = new Hashtable();

    /**
     * Plain holders with no checks, so any field may stay null.
     */
    static class RsaParams {
        byte[] modulus, exponent, privateExponent, primeP, primeQ, inverseQ;
    }

    static class DsaParams {
        byte[] prime, subgroupOrder, generator, publicValue, privateValue;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }

    public boolean hasPrivateKey() { return privateKey != null; }
    /**
     * An RSA private key counts here only when it carries the CRT parts, which getRsaPrivateKey
     * needs.
     */
    public boolean hasRsaKey() { return privateKey instanceof RSAPrivateCrtKey || publicKey instanceof RSAPublicKey; }
    public boolean hasDsaKey() { return privateKey instanceof DSAPrivateKey || publicKey instanceof DSAPublicKey; }
    public boolean isExportable() { return exportable && (privateKey != null || publicKey != null); }

    private static byte[] unsignedBytes(BigInteger v) { return CryptoUtils.toUnsignedBytes(v); }

    public RsaPublicKey getRsaPublicKey() {
        RsaPublicKey k = new RsaPublicKey();
        // The public key is preferred; a CRT private key also carries the modulus and the public
        // exponent, so it serves when no public key is set.
        if (publicKey instanceof RSAPublicKey) {
            k.modulus = unsignedBytes(((RSAPublicKey) publicKey).getModulus());
            k.exponent = unsignedBytes(((RSAPublicKey) publicKey).getPublicExponent());
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            k.modulus = unsignedBytes(((RSAPrivateCrtKey) privateKey).getModulus());
            k.exponent = unsignedBytes(((RSAPrivateCrtKey) privateKey).getPublicExponent());
        } else throw new SftpException(288, "Cannot export RSA key.");
        // The TLS fields refer to the same arrays as modulus and exponent.
        k.tlsModulus = k.modulus;
        k.tlsExponent = k.exponent;
        return k;
    }

    public RsaPublicKey getRsaPrivateKey() {
        // A CRT private key is required even when an RSA public key is present, because the
        // private parts can only come from it.
        if (!(privateKey instanceof RSAPrivateCrtKey)) throw new SftpException(288, "Cannot export RSA key.");
        RSAPrivateCrtKey r = (RSAPrivateCrtKey) privateKey;
        // The public part is filled first, then the CRT parts are added to the same object.
        RsaPublicKey k = getRsaPublicKey();
        k.privateExponent = unsignedBytes(r.getPrivateExponent());
        k.primeP = unsignedBytes(r.getPrimeP());
        k.primeQ = unsignedBytes(r.getPrimeQ());
        k.dp = unsignedBytes(r.getPrimeExponentP());
        k.dq = unsignedBytes(r.getPrimeExponentQ());
        k.inverseQ = unsignedBytes(r.getCrtCoefficient());
        return k;
    }

    public DsaKey getDsaPublicKey() {
        DsaKey k = new DsaKey();
        DSAParams params;
        if (publicKey instanceof DSAPublicKey) {
            params = ((DSAPublicKey) publicKey).getParams();
            k.publicKey = unsignedBytes(((DSAPublicKey) publicKey).getY());
        } else if (privateKey instanceof DSAPrivateKey) {
            params = ((DSAPrivateKey) privateKey).getParams();
            // Without a public key, y is derived as g^x mod p. For example, with p = 23, g = 5 and
            // x = 6, 5^6 = 15625 and 15625 mod 23 = 8.
            k.publicKey = unsignedBytes(params.getG().modPow(((DSAPrivateKey) privateKey).getX(), params.getP()));
        } else throw new SftpException(288, "Cannot export DSA key.");
        // The domain parameters come from whichever key supplied params above, so they match the
        // public value written just before.
        k.prime = unsignedBytes(params.getP());
        k.subgroupOrder = unsignedBytes(params.getQ());
        k.generator = unsignedBytes(params.getG());
        return k;
    }

    public DsaKey getDsaPrivateKey() {
        if (!(privateKey instanceof DSAPrivateKey)) throw new SftpException(288, "Cannot export DSA key.");
        // Reuses getDsaPublicKey, so a DSA public key, if set, supplies the parameters and y,
        // while x always comes from the private key.
        DsaKey k = getDsaPublicKey();
        k.privateKey = unsignedBytes(((DSAPrivateKey) privateKey).getX());
        return k;
    }
}
