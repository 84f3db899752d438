package ValvoTo;

import java.math.BigInteger;

/** The server side's Diffie-Hellman secret: (x, the client's e, p, g). */
final class DhCalculator {
    private DhCalculator() {
    }

    static byte[] compute(BigInteger x, BigInteger e, BigInteger p, BigInteger g) throws Exception {
        return DiffieHellman.computeSecret(x, e, p, g);
    }
}
