package ValvoTo;

/** SHA3 digests (FIPS 202). Version 1 is the standard padding, the only one the JDK computes. */
public class Sha3Digest extends HashAlgorithm {
    public Sha3Digest(int bits) {
        super("SHA3_" + bits);
    }

    public void setVersion(int version) {
        if (version != 1)
            throw new SftpException(101, "SHA3 version " + version + " (Keccak padding) is not supported.");
    }
}
