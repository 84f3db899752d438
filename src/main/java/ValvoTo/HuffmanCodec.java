package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * The HPACK Huffman code (RFC 7541 appendix B). The code is canonical, so it is rebuilt from the
 * code lengths of the 256 octets and EOS, one letter each: 'A' is 5 bits, 'Z' is 30.
 */
final class HuffmanCodec {
    private static final String LENGTHS =
        "ISXXXXXXXTZXXZXXXXXXXXZXXXXXXXXXBFFHIBDGFFDGDBBBAAABBBBBBBCDKBHFIBCCCCCCCCCCCCCCCCCCCCCCDCDIOIJBKABABABB"
        + "BACCBBBABCBAABCCCCCKGJIXPRPPRRRSRSSSSSTSTTRSTSSSSQRSRSSTRQPRRSSQSRRTQRSSQQRQSRSSPRRRSRRSVVPORSRUVVVWWVTUO"
        + "QVWWVWTQQVVXWWWPTPQRQQSRRUUTTVSVWVVWWWWWXWWWWWVZ";
    private static final int[] CODE = new int[257];
    private static final int[] LEN = new int[257];
    /** Per length: the first code, the number of codes and where their symbols start in SYMBOLS. */
    private static final int[] FIRST = new int[31], COUNT = new int[31], START = new int[31];
    private static final int[] SYMBOLS = new int[257];

    static {
        for (int s = 0; s < 257; s++) LEN[s] = LENGTHS.charAt(s) - 'A' + 5;
        int code = 0, n = 0;
        for (int l = 1; l <= 30; l++) {
            FIRST[l] = code;
            START[l] = n;
            for (int s = 0; s < 257; s++) {
                if (LEN[s] == l) {
                    CODE[s] = code++;
                    SYMBOLS[n++] = s;
                }
            }
            COUNT[l] = n - START[l];
            code <<= 1;
        }
    }

    private HuffmanCodec() {
    }

    /** Encodes the octets of StringUtil.toBytes(text), padded with ones. */
    public static byte[] encode(String text) {
        byte[] data = StringUtil.toBytes(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long bits = 0;
        int n = 0;
        for (byte b : data) {
            int s = b & 0xff;
            bits = (bits << LEN[s]) | CODE[s];
            n += LEN[s];
            while (n >= 8) {
                n -= 8;
                out.write((int) (bits >>> n));
            }
        }
        if (n > 0) out.write((int) ((bits << (8 - n)) | (0xff >>> n)));
        return out.toByteArray();
    }

    public static String decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = 0, len = 0;
        for (byte b : data) {
            for (int i = 7; i >= 0; i--) {
                code = (code << 1) | ((b >> i) & 1);
                len++;
                int k = code - FIRST[len];
                if (k >= 0 && k < COUNT[len]) {
                    int s = SYMBOLS[START[len] + k];
                    if (s == 256) throw new SftpException(1, "COMPRESSION_ERROR: EOS in a Huffman-coded string.");
                    out.write(s);
                    code = 0;
                    len = 0;
                } else if (len >= 30) {
                    throw new SftpException(1, "COMPRESSION_ERROR: Invalid Huffman code.");
                }
            }
        }
        // Padding must be shorter than 8 bits and consist of ones (the EOS prefix).
        if (len > 7 || code != (1 << len) - 1) {
            throw new SftpException(1, "COMPRESSION_ERROR: Invalid Huffman padding.");
        }
        return StringUtil.fromBytes(out.toByteArray());
    }
}
