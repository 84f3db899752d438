package ValvoTo;

/** SHA-1, the digest of DSA's FIPS 186-2 parameter generation. */
public class DefaultHashAlgorithm extends HashAlgorithm {
    public DefaultHashAlgorithm() {
        super("SHA1");
    }
}
