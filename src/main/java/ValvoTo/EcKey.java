package ValvoTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/** An EC key on P-256, P-384 or P-521 (curve 0, 1, 2): the point x, y and the private value. */
class EcKey extends AsymmetricKey {
    int curve;
    BigInteger affineX, affineY, privateValue;

    EcKey(PublicKey pub, PrivateKey priv) {
        this.pub = pub;
        this.priv = priv;
        ECPublicKey k = (ECPublicKey) pub;
        int bits = k.getParams().getCurve().getField().getFieldSize();
        curve = bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
        affineX = k.getW().getAffineX();
        affineY = k.getW().getAffineY();
        if (priv instanceof ECPrivateKey) privateValue = ((ECPrivateKey) priv).getS();
    }

    @Override
    int getKeyType() { return 3; }
}
