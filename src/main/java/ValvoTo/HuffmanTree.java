package ValvoTo;

import java.util.PriorityQueue;

/**
 * A deflate Huffman code over symbolCount symbols: lengths built from frequencies and limited to
 * maxBits, canonical codes stored bit-reversed for the LSB-first bit order.
 */
class HuffmanTree {
    int[] frequencies;
    byte[] codeLengths;
    int[] codes;
    final int maxBits;
    private BitWriter writer;

    HuffmanTree(int symbolCount, int maxBits) {
        this.frequencies = new int[symbolCount];
        this.codeLengths = new byte[symbolCount];
        this.maxBits = maxBits;
    }

    void setWriter(BitWriter writer) {
        this.writer = writer;
    }

    void writeSymbol(int symbol) {
        writer.writeBits(codes[symbol], codeLengths[symbol]);
    }

    /** Sum of frequency times code length, the bits that the given counts cost with this code. */
    long cost(int[] counts) {
        long bits = 0;
        for (int i = 0; i < counts.length; i++) {
            bits += (long) counts[i] * codeLengths[i];
        }
        return bits;
    }

    /**
     * Builds the code from frequencies. At least two symbols get a code, so that every code is
     * complete; while the tree is too deep, the counts are halved (keeping them above zero).
     */
    void build() {
        int[] f = frequencies.clone();
        int used = 0;
        for (int v : f) {
            if (v > 0) {
                used++;
            }
        }
        for (int i = 0; used < 2; i++) {
            if (f[i] == 0) {
                f[i] = 1;
                used++;
            }
        }
        while (!lengthsFrom(f)) {
            for (int i = 0; i < f.length; i++) {
                if (f[i] > 0) {
                    f[i] = (f[i] + 1) / 2;
                }
            }
        }
        assignCodes();
    }

    private boolean lengthsFrom(int[] f) {
        int n = f.length;
        long[] weight = new long[2 * n];
        int[] parent = new int[2 * n];
        PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) ->
                weight[a] != weight[b] ? Long.compare(weight[a], weight[b]) : Integer.compare(a, b));
        for (int i = 0; i < n; i++) {
            weight[i] = f[i];
            if (f[i] > 0) {
                queue.add(i);
            }
        }
        int next = n;
        while (queue.size() > 1) {
            int a = queue.poll();
            int b = queue.poll();
            weight[next] = weight[a] + weight[b];
            parent[a] = next;
            parent[b] = next;
            queue.add(next++);
        }
        int root = next - 1;
        for (int i = 0; i < n; i++) {
            int depth = 0;
            if (f[i] > 0) {
                for (int p = i; p != root; p = parent[p]) {
                    depth++;
                }
            }
            if (depth > maxBits) {
                return false;
            }
            codeLengths[i] = (byte) depth;
        }
        return true;
    }

    /** Canonical codes from codeLengths (RFC 1951, 3.2.2). */
    void assignCodes() {
        int[] blCount = new int[maxBits + 1];
        for (byte len : codeLengths) {
            blCount[len]++;
        }
        blCount[0] = 0;
        int[] nextCode = new int[maxBits + 1];
        int code = 0;
        for (int bits = 1; bits <= maxBits; bits++) {
            code = (code + blCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        codes = new int[codeLengths.length];
        for (int i = 0; i < codeLengths.length; i++) {
            int len = codeLengths[i];
            if (len != 0) {
                codes[i] = Integer.reverse(nextCode[len]++) >>> (32 - len);
            }
        }
    }
}
