package ValvoTo;

/** Base of the block ciphers that work on byte arrays in place with static functions. */
public abstract class BlockCipherBase {
}
