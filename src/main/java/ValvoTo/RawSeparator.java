package ValvoTo;

import java.security.KeyPairGenerator;
import javax.crypto.interfaces.DHPublicKey;

/** Key exchange names and the Diffie-Hellman groups a server offers in a group exchange. */
final class RawSeparator {
    static final String groupExchangeSha256 = FileSeparator.KEX_DH_GEX_SHA256;
    /** Group sizes in bits, ascending, and their safe primes in hex (the JDK's MODP groups). */
    static final int[] groupSizes = {2048, 3072, 4096, 8192};
    static final String[] groupPrimes = new String[groupSizes.length];

    static {
        try {
            for (int i = 0; i < groupSizes.length; i++) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
                g.initialize(groupSizes[i]);
                groupPrimes[i] = ((DHPublicKey) g.generateKeyPair().getPublic()).getParams().getP().toString(16);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RawSeparator() {
    }

    static boolean isEcdh(String kex) {
        return FileSeparator.isEcdhKex(kex);
    }

    static boolean isGroupExchange(String kex) {
        return FileSeparator.isGroupExchangeKex(kex);
    }
}
