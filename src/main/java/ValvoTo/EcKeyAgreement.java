/*
 * Runs elliptic-curve Diffie-Hellman through the JDK for one of five named groups, where the group
 * id picks a position shared by GROUPS, CURVES and BITS. The inherited group is set by selectGroup
 * or, for fixed ECDH, by setOwnKey and setPeerKey. generateGroupKeyPair makes our pair and
 * getPublicValue encodes it for the peer. computeSecret then combines our private key with the
 * peer's key, which peer decodes from the received bytes when there are any.
 */
package ValvoTo;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
 * ECDHE on a named group (secp256r1, secp384r1, secp521r1, x25519, x448) with the JDK's ECDH and
 * XDH. Points go as uncompressed X9.62 points; x25519 and x448 keys as their little-endian u.
 */
class EcKeyAgreement extends KeyAgreement {
    /**
     * These are parallel arrays: position 0 is group 23, secp256r1 and 256 bits, and position 3 is
     * group 29, X25519 and 255 bits.
     */
    private static final int[] GROUPS = {23, 24, 25, 29, 30};
    private static final String[] CURVES = {"secp256r1", "secp384r1", "secp521r1", "X25519", "X448"};
    private static final int[] BITS = {256, 384, 521, 255, 448};
    private PublicKey peerKey;

    /** The group of a curve index of EcKeyPair. */
    static int groupOfCurve(int curve) {
        // Curve index i of EcKeyPair maps to GROUPS[i], because both list the curves in the same
        // order.
        return GROUPS[curve];
    }

    private int index() {
        for (int i = 0; i < GROUPS.length; i++) if (GROUPS[i] == group) return i;
        throw new SftpException(278, "Unsupported group " + TlsUtil.groupName(group));
    }

    private boolean xdh() {
        // Groups 29 and 30 are x25519 and x448, which go through XDH instead of EC.
        return group == 29 || group == 30;
    }

    /** Selects the group. */
    void selectGroup(int groupId, boolean forTls13) {
        group = groupId;
        tls13 = forTls13;
        // Called only for its check, so an unsupported group fails here with code 278 rather than
        // later, at key generation.
        index();
    }


    /** Makes our key pair on the group. */
    void generateGroupKeyPair() {
        String curve = CURVES[index()];
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(xdh() ? "XDH" : "EC");
            gen.initialize(xdh() ? new NamedParameterSpec(curve) : new ECGenParameterSpec(curve));
            pair = gen.generateKeyPair();
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    @Override
    void generateKeyPair() throws Exception { generateGroupKeyPair(); }

    /** Our key as fixed ECDH: the key of our certificate. */
    void setOwnKey(EcKeyPair own) {
        group = groupOfCurve(own.curveId);
        pair = new KeyPair(own.publicKey, own.privateKey);
    }

    /** The peer's key as fixed ECDH: the key of its certificate. */
    void setPeerKey(EcKeyPair peer) {
        group = groupOfCurve(peer.curveId);
        peerKey = peer.publicKey;
    }

    @Override
    byte[] getPublicValue() {
        // Bytes per coordinate: (256+7)/8 gives 32, (521+7)/8 gives 66 and (255+7)/8 gives 32.
        int len = (BITS[index()] + 7) / 8;
        // getU gives a big-endian number, which fixed pads or trims to len and reverse then turns
        // into the little-endian form.
        if (xdh()) return reverse(fixed(((XECPublicKey) pair.getPublic()).getU().toByteArray(), len));
        ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        // The value is the uncompressed point 04, X, Y, so a P-256 key takes 1 + 32 + 32 = 65
        // bytes.
        return TlsUtil.concat(new byte[]{4}, fixed(w.getAffineX().toByteArray(), len), fixed(w.getAffineY().toByteArray(), len));
    }

    @Override
    byte[] getPublicValueToSend() { return getPublicValue(); }

    private PublicKey peer() throws Exception {
        // With no received bytes, the key from setPeerKey is used; it stays null unless fixed ECDH
        // set it.
        if (peer == null) return peerKey;
        int len = (BITS[index()] + 7) / 8;
        if (xdh()) {
            byte[] u = reverse(peer);
            // After reversal u[0] is the most significant byte, and X25519 ignores the top bit of
            // the received value, so that bit is cleared before the number is built.
            if (group == 29) u[0] &= 0x7f;
            return KeyFactory.getInstance("XDH").generatePublic(
                    new XECPublicKeySpec(new NamedParameterSpec(CURVES[index()]), new BigInteger(1, u)));
        }
        // Only uncompressed points of exactly 2*len+1 bytes are accepted, such as 97 bytes for
        // secp384r1; any other length or first byte stops with code 286.
        if (peer.length != 2 * len + 1 || peer[0] != 4)
            throw new SftpException(286, "Invalid EC point from the peer.");
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(CURVES[index()]));
        ECPoint w = new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(peer, 1, 1 + len)),
                new BigInteger(1, java.util.Arrays.copyOfRange(peer, 1 + len, peer.length)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class)));
    }

    @Override
    byte[] computeSecret() throws Exception {
        javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance(xdh() ? "XDH" : "ECDH");
        // Our pair must already exist, made by generateGroupKeyPair or set by setOwnKey.
        ka.init(pair.getPrivate());
        ka.doPhase(peer(), true);
        return ka.generateSecret();
    }

    @Override
    int bits() { return group == 0 ? 0 : BITS[index()]; }

    private static byte[] fixed(byte[] v, int len) {
        byte[] out = new byte[len];
        int n = Math.min(v.length, len);
        // Copies the last n bytes right-aligned: with len 32, a 33-byte value loses its leading
        // sign byte, and a 31-byte value gains one leading zero.
        System.arraycopy(v, v.length - n, out, len - n, n);
        return out;
    }

    private static byte[] reverse(byte[] v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[v.length - 1 - i];
        return out;
    }
}
