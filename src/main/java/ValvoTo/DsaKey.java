package ValvoTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * A DSA key. The byte fields hold p, q, g, y (public) and x (private) as unsigned big-endian bytes
 * for DsaSignature; the BigInteger fields hold the same numbers for a key read from a store. It is
 * also the type that KeyExchange.createExchange returns, so the ECDH pair EcKeyPair extends it.
 */
public class DsaKey extends AsymmetricKey {
    public byte[] prime, subgroupOrder, generator, publicKey, privateKey;
    BigInteger primeP, subprimeQ, baseG, publicY, privateX;

    public DsaKey() {
    }

    DsaKey(PublicKey pub, PrivateKey priv) {
        this.pub = pub;
        this.priv = priv;
        DSAParams params = ((DSAPublicKey) pub).getParams();
        primeP = params.getP();
        subprimeQ = params.getQ();
        baseG = params.getG();
        publicY = ((DSAPublicKey) pub).getY();
        if (priv instanceof DSAPrivateKey) privateX = ((DSAPrivateKey) priv).getX();
    }

    @Override
    int getKeyType() { return 2; }
}
