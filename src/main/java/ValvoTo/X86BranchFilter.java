/*
 * Rewrites the 32-bit displacement that follows each E8/E9 opcode byte in a buffer. It adds the
 * operand's stream position when encoding and subtracts it when decoding. totalBytes holds the
 * stream position of the buffer start, and prevMask carries recent-opcode state between filter()
 * calls; reset() clears both.
 */
package ValvoTo;

/**
 * Converts the relative addresses of x86 CALL/JMP instructions
 * (opcodes 0xE8/0xE9) to absolute ones and back.
 */

class X86BranchFilter implements BinaryFilter {
    int totalBytes = 0;
    int prevMask;

    @Override
    public void reset() {
        this.totalBytes = 0;
        this.prevMask = 0;
    }

    @Override
    public int filter(byte[] in, int length, boolean mode) {
        // Only the returned count advances totalBytes.
        int processed = convertX86Branches(in, length, this.totalBytes, this.prevMask, mode);
        this.totalBytes += processed;
        return processed;
    }

    @Override
    public byte[] getProperties() {
        return new byte[0];
    }

    @Override
    public void setProperties(byte[] encodeProperties) {
    }

    private static boolean isFilterTerminator(int b) {
        int masked = b & 0xFF;
        return ( (masked == 0) || (masked == 0xFF) );
    }

    private int convertX86Branches(byte[] data, int length, int ip, int prevMask, boolean encoding) {
        byte[] kMaskToAllowedStatus = {1, 1, 1, 0, 1, 0, 0, 0};
        byte[] kMaskToBitNumber = {0, 1, 2, 2, 3, 3, 3, 3};
        int bufferPos = 0;
        int prevPos = -1;
        int mask = (prevMask & 7);
        int src = 0;
        int dest = 0;
        int encDec;
        int b;
        int index;

        // Fewer than five bytes cannot hold an opcode plus its displacement, so nothing is
        // processed.
        if (length < 5) {
            return 0;
        }
        // Displacements are taken relative to the end of the 5-byte instruction. Encoding E8 10 00
        // 00 00 at stream position 0 gives 0x10 + 5 + 0 = 0x15, so the bytes become E8 15 00 00
        // 00; decoding subtracts the same amount.
        ip += 5;

        do {
            // Find the next 0xE8/0xE9 opcode
            for (encDec = bufferPos, index = length - 4; (bufferPos < index) && ((data[bufferPos] & 0xFE) != 0xE8); bufferPos++) {
            }
            // The last four bytes are never scanned as opcodes, since their displacement would not
            // fit.
            if (bufferPos >= index) {
                break;
            }

            // mask records opcode bytes seen within the previous three positions; a gap of more
            // than three clears it.
            b = bufferPos - prevPos;
            prevPos = bufferPos;
            if (b > 3) {
                mask = 0;
            } else {
                mask = ((mask << (b - 1)) & 7);
                if ( (mask != 0) && ((kMaskToAllowedStatus[mask] == 0) || isFilterTerminator(data[bufferPos + 4 - kMaskToBitNumber[mask]])) ) {
                    mask = ((mask << 1) & 7) | 1;
                    bufferPos++ ;
                    continue;
                }
            }

            prevPos = bufferPos;

            // Only displacements whose top byte is 0x00 or 0xFF are converted; otherwise the
            // opcode is treated as data and noted in the mask.
            if (isFilterTerminator(data[bufferPos + 4]) ) {
                src = (data[bufferPos + 4] << 24 & 0xFF000000) | (data[bufferPos + 3] << 16 & 0xFF0000)
                    | (data[bufferPos + 2] << 8 & 0xFF00) | (data[bufferPos + 1] & 0xFF);

                do {
                    if (encoding) {
                        dest = src + (ip + bufferPos);
                    } else {
                        dest = src - (ip + bufferPos);
                    }
                    if (mask == 0) {
                        break;
                    }
                    b = kMaskToBitNumber[mask] * 8;
                    encDec = dest >> (24 - b) & 0xFF;
                    if (!isFilterTerminator((byte)(encDec)) ) {
                        break;
                    }
                    src = dest ^ ((1 << (32 - b)) - 1);
                } while (true);

                // The top byte becomes 0xFF when bit 24 of the result is set, and 0x00 otherwise.
                data[bufferPos + 4] = (byte) (~(((dest >> 24) & 1) - 1 ) & 0xff);
                data[bufferPos + 3] = (byte)(dest >> 16 & 0xFF);
                data[bufferPos + 2] = (byte)(dest >> 8 & 0xFF);
                data[bufferPos + 1] = (byte)(dest & 0xFF);
                bufferPos += 5;
            } else {
                mask = ( (mask << 1) & 7 ) | 1;
                bufferPos++ ;
            }
        } while (bufferPos < index);

        // The mask is aged by the distance from the last candidate to the stop position and saved
        // for the next call.
        b = bufferPos - prevPos;
        this.prevMask = ( b > 3) ? 0 : ((mask << (b - 1)) & 7);

        return bufferPos;
    }
}
