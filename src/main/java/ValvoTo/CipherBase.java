package ValvoTo;

/** Base of the stream ciphers that XOR data with a key stream. */
public abstract class CipherBase {
}
