package ValvoTo;

/** An HMAC named like HMACSHA1 or hmacsha256 (the "HMAC" prefix is optional), e.g. the PRF of PBKDF2. */
public class Prf extends HmacBase {
    public Prf(String macAlgorithm) throws CommandException {
        this(macAlgorithm, null);
    }

    public Prf(String macAlgorithm, byte[] key) throws CommandException {
        super(hashName(macAlgorithm), key);
    }

    private static String hashName(String mac) {
        String n = mac.trim();
        return n.regionMatches(true, 0, "HMAC", 0, 4) ? n.substring(4).replace("-", "") : n;
    }
}
