package ValvoTo;

/** DSA parameters and keys as unsigned big-endian bytes: p, q, g, y (public) and x (private). */
public class DsaKey {
    public byte[] prime, subgroupOrder, generator, publicKey, privateKey;
}
