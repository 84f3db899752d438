/*
 * Symbols are buffered by writeLiteral and writeMatch until a block is full. flushBlock then
 * counts symbol frequencies, builds dynamic literal/length, distance and code-length trees,
 * estimates the size of both encodings and writes the header, the trees when dynamic, and every
 * symbol with its extra bits. The static tables map lengths and distances to their deflate codes,
 * base values and extra-bit counts.
 */
package ValvoTo;

/**
 * Collects the literals and matches of one deflate block and writes it (RFC 1951) with fixed or
 * dynamic Huffman codes, whichever is shorter.
 */
class BlockEncoder {
    /**
     * Symbols per block; the write methods return true when this many are held, so the caller can
     * flush before the arrays overflow.
     */
    private static final int MAX_SYMBOLS = 16384;
    private static final int[] LEN_BASE = new int[29];
    private static final int[] LEN_EXTRA = new int[29];
    private static final int[] LEN_CODE = new int[259];
    private static final int[] DIST_BASE = new int[30];
    private static final int[] DIST_EXTRA = new int[30];
    /** Order in which the code-length code lengths are sent. */
    private static final int[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    static {
        // Codes 0 to 7 take no extra bits (bases 3 to 10), then each group of four adds one bit:
        // code 8 has base 11 with 1 extra bit, code 12 base 19 with 2.
        for (int c = 0, base = 3; c < 28; c++) {
            LEN_EXTRA[c] = c < 8 ? 0 : (c - 4) / 4;
            LEN_BASE[c] = base;
            base += 1 << LEN_EXTRA[c];
        }
        // Length 258 has its own code 28 with no extra bits, so the base the loop would give is
        // overwritten.
        LEN_BASE[28] = 258;
        for (int c = 0, len = 3; len <= 258; len++) {
            // Moves to the highest code whose base is at most len; length 12 stops at code 8
            // because code 9's base of 13 is too high.
            while (c < 28 && LEN_BASE[c + 1] <= len) {
                c++;
            }
            LEN_CODE[len] = c;
        }
        // Codes 0 to 3 are distances 1 to 4 exactly; after that every two codes add one extra bit.
        for (int c = 0, base = 1; c < 30; c++) {
            DIST_EXTRA[c] = c < 4 ? 0 : (c - 2) / 2;
            DIST_BASE[c] = base;
            base += 1 << DIST_EXTRA[c];
        }
    }

    private final HuffmanTree fixedLit = new HuffmanTree(288, 15);
    private final HuffmanTree fixedDist = new HuffmanTree(30, 15);

    BlockEncoder() {
        for (int i = 0; i < 288; i++) {
            // The fixed literal/length code lengths that deflate defines for block type 1.
            fixedLit.codeLengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        java.util.Arrays.fill(fixedDist.codeLengths, (byte) 5);
        fixedLit.assignCodes();
        fixedDist.assignCodes();
    }

    /** Literal byte, or match length when the distance is not 0. */
    private final int[] values = new int[MAX_SYMBOLS];
    private final int[] distances = new int[MAX_SYMBOLS];
    private int count;

    /** Returns true when the block is full. */
    public boolean writeLiteral(int b) {
        values[count] = b;
        distances[count++] = 0;
        return count == MAX_SYMBOLS;
    }

    /** A match of length 3..258 at distance 1..32768; returns true when the block is full. */
    public boolean writeMatch(int length, int distance) {
        values[count] = length;
        distances[count++] = distance;
        return count == MAX_SYMBOLS;
    }

    public void reset() {
        count = 0;
    }

    private static int distCode(int d) {
        if (d <= 4) {
            return d - 1;
        }
        // b is the index of the top bit of d-1 and the next bit picks the even or odd code: d = 7
        // gives d-1 = 6, b = 2 and code 4 + 1 = 5, whose base is 7.
        int b = 31 - Integer.numberOfLeadingZeros(d - 1);
        return 2 * b + ((d - 1) >> (b - 1) & 1);
    }

    /** Number of code lengths that the run-length opcodes of a tree cover. */
    private static int covered(OpcodeCompressor tree) {
        int n = 0;
        for (int i = 0; i < tree.opCount; i++) {
            int op = tree.opcodes[i];
            // Opcode 18 stands for operand + 11 lengths, 16 and 17 for operand + 3, and any other
            // for one length.
            n += op < 16 ? 1 : op == 18 ? tree.operands[i] + 11 : tree.operands[i] + 3;
        }
        return n;
    }

    /** Writes the collected symbols as one block, the last one of the stream when last is set. */
    public void flushBlock(PendingBuffer out, boolean last) {
        OpcodeCompressor lit = new OpcodeCompressor(286, 15);
        OpcodeCompressor dist = new OpcodeCompressor(30, 15);
        for (int i = 0; i < count; i++) {
            if (distances[i] == 0) {
                lit.frequencies[values[i]]++;
            } else {
                lit.frequencies[257 + LEN_CODE[values[i]]]++;
                dist.frequencies[distCode(distances[i])]++;
            }
        }
        // The end-of-block symbol 256 is counted once so both trees give it a code.
        lit.frequencies[256]++;
        lit.build();
        dist.build();
        lit.compress();
        dist.compress();
        HuffmanTree lengths = new HuffmanTree(19, 7);
        lit.countFrequencies(lengths);
        dist.countFrequencies(lengths);
        lengths.build();
        int hclen = 19;
        // Trailing entries of the sending order whose length is zero need not be sent, but at
        // least four always are.
        while (hclen > 4 && lengths.codeLengths[CL_ORDER[hclen - 1]] == 0) {
            hclen--;
        }
        // 14 bits for the HLIT, HDIST and HCLEN fields, 3 per code-length length, then the encoded
        // lengths plus the extra bits of repeat opcodes 16, 17 and 18. Neither estimate counts the
        // block header or the length and distance extra bits, which are the same either way.
        long dynamicBits = 14 + 3 * hclen + lengths.cost(lengths.frequencies) + 2L * lengths.frequencies[16]
                + 3L * lengths.frequencies[17] + 7L * lengths.frequencies[18]
                + lit.cost(lit.frequencies) + dist.cost(dist.frequencies);
        long fixedBits = fixedLit.cost(lit.frequencies) + fixedDist.cost(dist.frequencies);

        out.writeBits(last ? 1 : 0, 1);
        HuffmanTree litTree = fixedLit;
        HuffmanTree distTree = fixedDist;
        // A tie keeps the fixed codes, which need no tree description.
        if (fixedBits <= dynamicBits) {
            out.writeBits(1, 2);
        } else {
            out.writeBits(2, 2);
            // covered gives the number of lengths actually sent, which HLIT and HDIST store minus
            // 257 and minus 1.
            out.writeBits(covered(lit) - 257, 5);
            out.writeBits(covered(dist) - 1, 5);
            out.writeBits(hclen - 4, 4);
            for (int i = 0; i < hclen; i++) {
                out.writeBits(lengths.codeLengths[CL_ORDER[i]], 3);
            }
            lit.writeTo(out, lengths);
            dist.writeTo(out, lengths);
            litTree = lit;
            distTree = dist;
        }
        litTree.setWriter(out);
        distTree.setWriter(out);
        for (int i = 0; i < count; i++) {
            int d = distances[i];
            if (d == 0) {
                litTree.writeSymbol(values[i]);
                continue;
            }
            int c = LEN_CODE[values[i]];
            litTree.writeSymbol(257 + c);
            // The extra bits give the length's offset from its code's base, and below the
            // distance's offset from its base.
            out.writeBits(values[i] - LEN_BASE[c], LEN_EXTRA[c]);
            c = distCode(d);
            distTree.writeSymbol(c);
            out.writeBits(d - DIST_BASE[c], DIST_EXTRA[c]);
        }
        // Closes the block with the end-of-block code.
        litTree.writeSymbol(256);
    }
}
