/*
 * Turns the code lengths held by the HuffmanTree base into a run-length coded list of symbols,
 * tallies their frequencies in a second tree, and writes them through that tree. compress must run
 * first, because it creates the arrays the other two methods read.
 */
package ValvoTo;

class OpcodeCompressor extends HuffmanTree {
    byte[] opcodes;
    int[] operands;
    int[] operandTypes;
    int opCount = 0;

    public OpcodeCompressor(int opCount, int lzMode) {
        super(opCount, lzMode);
        this.opCount = 0;
    }

    private int countRun(int val, int offset, int limit) {
        int runCount = 0;
        while (offset < codeLengths.length && runCount < limit && codeLengths[offset++] == val) {
            runCount++;
        }
        return runCount;
    }

    // Run-length encodes the code lengths: 16 repeats the previous value, 17 and 18 repeat zero.
    public void compress() {
        int iterator = 0;
        opcodes = new byte[codeLengths.length];
        operands = new int[codeLengths.length];
        operandTypes = new int[codeLengths.length];
        // Example: lengths 5,5,5,5,5,0,0,0,0,3 give symbol 5; then 16 with operand 1, for four
        // repeats; then 17 with operand 1, for four zeros; then 3.
        while (iterator < codeLengths.length) {
            if (codeLengths[iterator] == 0) {
                /* count the number of consecutive zeros */
                int runCount = 1 + countRun(0, iterator + 1, 46 + 91);
                // Zero runs are capped at 138, so the operand of 18 stays within 7 bits. A run
                // that reaches the end is dropped, unless nothing has been emitted yet, in which
                // case a single 0 keeps the list non-empty.
                if ((iterator + runCount) == codeLengths.length) {
                    if (this.opCount == 0) {
                        opcodes[opCount++] = 0;
                    }
                    /* trailing zeros are not emitted */
                    return;
                } else if (runCount >= 11) {
                    operandTypes[opCount] = 7;
                    operands[opCount] = (runCount - 11);
                    opcodes[opCount++] = 18;
                    iterator += runCount;
                } else if (runCount >= 3) {
                    operandTypes[opCount] = 3;
                    operands[opCount] = (runCount - 3);
                    opcodes[opCount++] = 17;
                    iterator += runCount;
                } else {
                    /* emit a single zero */
                    opcodes[opCount++] = 0;
                    iterator++;
                }
            } else {
                /* count the number of repeated values */
                int runCount = 1 + countRun(codeLengths[iterator], iterator + 1, 3 + 3);
                opcodes[opCount++] = codeLengths[iterator];
                iterator++;
                if (runCount >= 4) {
                    operands[opCount] = ((byte)(runCount - 4));
                    operandTypes[opCount] = 2;
                    opcodes[opCount++] = 16;
                    iterator += runCount - 1;
                }
            }
        }
    }

    public void writeTo(BitWriter out, HuffmanTree compressor) {
        compressor.setWriter(out);
        for (int i = 0; i < opCount; i++) {
            compressor.writeSymbol(opcodes[i]);
            if (opcodes[i] > 15) { /* opcodes 16-18 carry extra bits */
                out.writeBits(operands[i], operandTypes[i]);
            }
        }
    }

    public void countFrequencies(HuffmanTree compressor) {
        for (int counter2 = 0; counter2 < opCount; counter2++) {
            compressor.frequencies[opcodes[counter2]]++;
        }
    }
}
