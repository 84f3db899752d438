package ValvoTo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Finite field Diffie-Hellman of the TLS key exchange, computed by the JDK: the server's p, g and
 * public value Ys from a ServerKeyExchange, or a named group of RFC 7919 (TLS 1.3 key shares).
 * EcKeyAgreement does the same on elliptic curves.
 */
class KeyAgreement {
    private static final String FFDHE2048 = "FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B423861285C97FFFFFFFFFFFFFFFF";
    private static final String FFDHE3072 = "FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B66C62E37FFFFFFFFFFFFFFFF";

    protected int group;
    protected boolean tls13;
    protected KeyPair pair;
    protected byte[] peer;
    protected byte[] secret;
    private BigInteger dhPrime, dhGenerator;

    /** A Diffie-Hellman exchange (client side). */
    static KeyAgreement newClientDh() { return new KeyAgreement(); }

    /** A Diffie-Hellman exchange (server side). */
    static KeyAgreement newServerDh() { return new KeyAgreement(); }

    /** An elliptic curve exchange. */
    static KeyAgreement newEcdh() { return new EcKeyAgreement(); }

    /** The named group, 0 for explicit parameters. */
    int getGroup() { return group; }

    /**
     * Sets up our side and makes our key pair: with isGroup the value is a named group (TLS 1.3),
     * else the size in bits of new parameters (512 for an export suite).
     */
    void setUp(boolean export, int value, boolean isGroup) {
        try {
            tls13 = isGroup;
            if (isGroup) {
                group = value;
                String prime = value == 256 ? FFDHE2048 : value == 257 ? FFDHE3072 : null;
                if (prime == null) throw new SftpException(278, "Unsupported group " + TlsUtil.groupName(value));
                dhPrime = new BigInteger(prime, 16);
                dhGenerator = BigInteger.valueOf(2);
            } else {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
                gen.initialize(export ? 512 : value);
                DHParameterSpec spec = ((DHPublicKey) gen.generateKeyPair().getPublic()).getParams();
                dhPrime = spec.getP();
                dhGenerator = spec.getG();
            }
            generateKeyPair();
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    void setPrime(byte[] prime) { dhPrime = new BigInteger(1, prime); }
    void setGenerator(byte[] generator) { dhGenerator = new BigInteger(1, generator); }
    /** The peer's public value. */
    void setPeerPublic(byte[] peerPublic) { peer = peerPublic; }

    byte[] getPrime() { return TlsContext.stripLeadingZeros(dhPrime.toByteArray()); }
    byte[] getGenerator() { return TlsContext.stripLeadingZeros(dhGenerator.toByteArray()); }

    /** Makes our key pair for the parameters set. */
    void generateKeyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        gen.initialize(new DHParameterSpec(dhPrime, dhGenerator));
        pair = gen.generateKeyPair();
    }

    /** Our public value. */
    byte[] getPublicValue() { return ((DHPublicKey) pair.getPublic()).getY().toByteArray(); }

    /** Our public value as sent: TLS 1.3 pads it to the length of p. */
    byte[] getPublicValueToSend() {
        byte[] y = getPublicValue();
        if (!tls13) return y;
        int len = (dhPrime.bitLength() + 7) / 8;
        byte[] out = new byte[len];
        byte[] v = TlsContext.stripLeadingZeros(y);
        System.arraycopy(v, 0, out, len - v.length, v.length);
        return out;
    }

    /** The shared secret (as long as p, leading zeros kept). */
    byte[] computeSecret() throws Exception {
        javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("DH");
        ka.init(pair.getPrivate());
        ka.doPhase(KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(new BigInteger(1, peer), dhPrime, dhGenerator)), true);
        return ka.generateSecret();
    }

    /** Computes the shared secret for getSecret(). */
    void storeSecret() throws Exception { secret = computeSecret(); }

    byte[] getSecret() { return secret; }

    int bits() { return dhPrime == null ? 0 : dhPrime.bitLength(); }
}
