/*
 * Maps algorithm names to JDK-backed implementations: the list methods report the asymmetric, hash
 * and MAC names, and the getters turn a name into an object or a CommandException saying it is not
 * supported. HMAC lookups resolve to the underlying hash, so hashes and MACs share one path.
 */
package ValvoTo;

import java.util.Arrays;
import java.util.List;

/** The crypto provider that computes with the JDK's own algorithms. */
public class DefaultProvider extends MetadataProvider2 {
    private static final List ASYMMETRIC = Arrays.asList("DSA");
    private static final List HASHES = Arrays.asList("MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
            "SHA512/224", "SHA512/256", "SHA3_224", "SHA3_256", "SHA3_384", "SHA3_512", "MD5SHA1");
    private static final List MACS = Arrays.asList("HMACMD5", "HMACSHA1", "HMACSHA224", "HMACSHA256", "HMACSHA384", "HMACSHA512");
    private static final List CIPHERS = Arrays.asList("AES", "DES", "3DES", "RC2", "RC4", "BLOWFISH");

    @Override
    public String getProviderName() { return "/n software Default Crypto Provider"; }

    @Override public List listTables() { return ASYMMETRIC; }
    @Override public List listViews() { return HASHES; }
    @Override public List listProcedures() { return MACS; }

    private static CommandException unsupported(String kind, String name) {
        return new CommandException(kind + " algorithm " + name + " is not supported by " + "the crypto provider.");
    }

    /** The asymmetric algorithm named (DSA, ECDH). */
    @Override
    public KeyGenParams getTable(String name) throws CommandException {
        // Names are compared through CryptoUtils.namesEqual, and only DSA and ECDH are accepted.
        if (CryptoUtils.namesEqual(name, "DSA")) return new DsaSignature();
        if (CryptoUtils.namesEqual(name, "ECDH")) return new EcKeyPair.Params();
        throw unsupported("Asymmetric", name);
    }

    /** The hash named. */
    @Override
    public HashAlgorithm getView(String name) throws CommandException {
        // SHA3 names build their own digest from the digits left after the 3, so "SHA3_256" gives
        // 256. Other names go to HashAlgorithm, whose SftpException for an unknown name becomes
        // the provider's not-supported error.
        if (name.toUpperCase().startsWith("SHA3")) return new Sha3Digest(Integer.parseInt(name.replaceAll("\\D*3\\D*", "")));
        try {
            return new HashAlgorithm(name);
        } catch (SftpException e) {
            throw unsupported("Hash", name);
        }
    }

    /** The hash under the HMAC named (HMACSHA256 gives SHA256). */
    @Override
    public HashAlgorithm getProcedure(String name) throws CommandException {
        // The HMAC prefix is stripped ignoring case, so "hmacsha512" looks up "sha512".
        String n = name.regionMatches(true, 0, "HMAC", 0, 4) ? name.substring(4) : name;
        return getView(n);
    }

    @Override
    public CipherEngine getIndexes(String name) throws CommandException {
        return new CipherEngine(name);
    }

    @Override
    public BinarySink getForeignKeys(String name) throws CommandException {
        // No random source is offered, so every name fails.
        throw unsupported("Random source", name);
    }

    /** The symmetric algorithm named; RC2 is CipherSuite. */
    @Override
    public ProviderService getProcedureColumns(String name) throws CommandException {
        if (CryptoUtils.namesEqual(name, "RC2")) return new CipherSuite();
        return new CipherEngine(name);
    }
}
