package ValvoTo;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

/**
 * An elliptic curve or Edwards/Montgomery key: the curve (g and curve: 0 P-256, 1 P-384, 2 P-521,
 * 3 Curve25519, 4 Curve448) and the JDK public and, when known, private key. x and y hold the
 * coordinates of a point to encode; publicBytes (and publicKeyBytes) the encoded public value of
 * a generated pair. It extends DsaKey because KeyExchange.createExchange gives key pairs as DsaKey.
 */
class EcKeyPair extends DsaKey {
    private static final String[] NAMES = {"secp256r1", "secp384r1", "secp521r1", "X25519", "X448"};
    private static final int[] FIELD_BYTES = {32, 48, 66, 32, 56};

    int curveId, curve;
    PublicKey publicKey;
    PrivateKey privateKey;
    byte[] pointX, pointY, publicBytes, publicKeyBytes;
    /** The parameters the pair was made with. */
    KeyGenParams params;

    EcKeyPair() {
    }

    EcKeyPair(int curve, PublicKey publicKey, PrivateKey privateKey) {
        this.curveId = this.curve = curve;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** The peer's public value (an uncompressed point, or the raw X25519/X448 key) on the curve. */
    EcKeyPair(int curve, byte[] encoded) {
        this(curve, decode(curve, encoded), null);
    }

    EcKeyPair(KeyGenParams params, byte[] encoded) {
        this(curveOf(params.getKeySize()), encoded);
        this.params = params;
    }

    /** The curve number of a key size in bits (256, 384, 521, 255, 448). */
    static int curveOf(int bits) {
        switch (bits) {
            case 256: return 0;
            case 384: return 1;
            case 521: return 2;
            case 255: return 3;
            case 448: return 4;
            default: throw new SftpException(280, "Unsupported curve size " + bits + ".");
        }
    }

    /** A new key pair on the curve. */
    static EcKeyPair generate(int curve) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(curve < 3 ? "EC" : "XDH");
            kpg.initialize(curve < 3 ? new ECGenParameterSpec(NAMES[curve]) : new NamedParameterSpec(NAMES[curve]));
            KeyPair kp = kpg.generateKeyPair();
            EcKeyPair k = new EcKeyPair(curve, kp.getPublic(), kp.getPrivate());
            k.publicBytes = k.publicKeyBytes = k.encodePublic(false);
            return k;
        } catch (Exception e) {
            throw new SftpException(280, "Cannot create the key pair: " + e.getMessage());
        }
    }

    private static ECParameterSpec spec(int curve) throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec(NAMES[curve]));
        return ap.getParameterSpec(ECParameterSpec.class);
    }

    private static PublicKey decode(int curve, byte[] enc) {
        try {
            int n = FIELD_BYTES[curve];
            if (curve >= 3) {
                byte[] be = new byte[enc.length];
                for (int i = 0; i < enc.length; i++) be[i] = enc[enc.length - 1 - i];
                return KeyFactory.getInstance("XDH").generatePublic(
                        new XECPublicKeySpec(new NamedParameterSpec(NAMES[curve]), new BigInteger(1, be)));
            }
            if (enc.length != 2 * n + 1 || enc[0] != 4) throw new SftpException(280, "Invalid EC point.");
            ECPoint w = new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(enc, 1, 1 + n)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(enc, 1 + n, enc.length)));
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec(curve)));
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(280, "Invalid public key: " + e.getMessage());
        }
    }

    /** Bytes of a coordinate (and of a private value) on the curve. */
    int fieldLength() {
        return FIELD_BYTES[curve];
    }

    /** The value as exactly len unsigned big-endian bytes. */
    static byte[] toFixedLength(byte[] v, int len) {
        byte[] out = new byte[len];
        int n = Math.min(len, v.length);
        System.arraycopy(v, v.length - n, out, len - n, n);
        return out;
    }

    /** The SEC 1 encoding of the point x, y: 04 x y, or 02/03 x when compressed. */
    byte[] encodePoint(boolean compressed) {
        int n = fieldLength();
        byte[] fx = toFixedLength(pointX, n);
        if (compressed) return TlsUtil.concat(new byte[]{(byte) ((pointY[pointY.length - 1] & 1) == 0 ? 2 : 3)}, fx);
        return TlsUtil.concat(new byte[]{4}, fx, toFixedLength(pointY, n));
    }

    /** The public key: a SEC 1 point for P-256/384/521, the raw key for X25519/X448. */
    byte[] encodePublic(boolean compressed) {
        if (publicKey instanceof ECPublicKey) {
            ECPoint w = ((ECPublicKey) publicKey).getW();
            pointX = w.getAffineX().toByteArray();
            pointY = w.getAffineY().toByteArray();
            return encodePoint(compressed);
        }
        if (publicKey instanceof XECPublicKey) {
            byte[] be = toFixedLength(((XECPublicKey) publicKey).getU().toByteArray(), fieldLength());
            byte[] le = new byte[be.length];
            for (int i = 0; i < be.length; i++) le[i] = be[be.length - 1 - i];
            return le;
        }
        throw new SftpException(280, "The key is not an EC or X25519/X448 key.");
    }

    @Override
    public PublicKey getPublicKey() { return publicKey; }

    @Override
    public PrivateKey getPrivateKey() { return privateKey; }

    @Override
    int getKeyType() { return curve < 3 ? 3 : 4; }

    /** ECDH parameters of a provider: the key size picks the curve (CryptoUtils.setCurve). */
    static class Params extends KeyExchange {
        Params() {
            keySize = 256;
        }

        @Override
        public DsaKey createExchange(boolean clientSide) throws CommandException {
            EcKeyPair k = generate(curveOf(keySize));
            k.params = this;
            return k;
        }
    }
}
