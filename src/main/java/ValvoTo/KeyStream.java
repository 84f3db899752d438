package ValvoTo;

/** A source of key stream bytes. */
public interface KeyStream {
    void nextBytes(byte[] out);
}
