package ValvoTo;

/** Bytes held for hashing or encoding. */
public class ByteData extends ByteString {
}
