/*
 * Compresses input by LZ77-style matching over a 65535-byte sliding window, passing literals and
 * back-references to a BlockEncoder, which places finished blocks in a PendingBuffer. deflate
 * drives each call: it drains pending output, pulls input into the window with fillWindow, and
 * runs deflateLazy. deflateLazy tries one byte ahead before taking a match, and deflateFast
 * handles the tail near the window end. The hash chains in hashHead and hashPrev index three-byte
 * prefixes by window position, with -1 (0xFFFF unsigned) meaning empty, and slideWindow keeps them
 * in step when the window moves. findLongestMatch reports through the shared fields bestLen and
 * bestPos.
 */
package ValvoTo;

class DeflateCompressor extends Deflater {
    /**
     * Chain search limits per level: setLevel(n) picks entry n-1, so level 1 searches 6 candidates
     * and level 6 searches 1000.
     */
    private int levelThresholds[] = new int[6];
    public DeflateCompressor() {
        levelThresholds[0] = 6;
        levelThresholds[1] = 20;
        levelThresholds[2] = 45;
        levelThresholds[3] = 80;
        levelThresholds[4] = 200;
        levelThresholds[5] = 1000;
        encoder = new BlockEncoder();
        pending = new PendingBuffer();
        flushMode = 0;
        totalIn = 0;
        window = new byte[65535];
        strStart = 0;
        windowEnd = 0;
        hashHead = new short[HASH_SIZE];
        for (int i = 0; i < HASH_SIZE; i++) {
            hashHead[i] = -1;
        }
        hashPrev = new short[65535];
        for (int i = 0; i < 65535; i++) {
            hashPrev[i] = -1;
        }
        reset();
    }

    @Override
    public void reset() {
        // Besides the base state, the encoder and both hash tables are cleared, so no chain can
        // point into data from an earlier stream.
        super.reset();
        encoder.reset();
        for (int i = 0; i < HASH_SIZE; i++) {
            hashHead[i] = -1;
        }
        for (int i = 0; i < 65535; i++) {
            hashPrev[i] = -1;
        }
    }

    /**
     * Levels outside 1..6 are clamped, so setLevel(0) acts as level 1 and setLevel(9) as level 6.
     * setLevel(4) gives 80, the same as the initial maxChainLength.
     */
    public void setLevel(int level) {
        if (level < 1) {
            level = 1;
        }
        if (level > 6) {
            level = 6;
        }
        maxChainLength = levelThresholds[level - 1];
    }

    BlockEncoder encoder;
    int       maxChainLength = 80;
    /**
     * Longest match that findLongestMatch may report. Callers set it before searching: 258 in
     * deflateLazy, and at most the bytes left in deflateFast.
     */
    int 	matchLimit;
    public static int HASH_SIZE = 16384;
    short hashHead[];
    short hashPrev[];
    /**
     * Result of the last findLongestMatch. bestLen is not reset inside the search, so a candidate
     * must beat the length already held.
     */
    int   bestLen;
    int   bestPos;

    /**
     * Mixes three bytes into a 14-bit index. Masking with 0x3FFF keeps the result in 0..16383, one
     * slot per hashHead entry, even when sign-extended negative bytes are passed.
     */
    private int hash( int b1, int b2, int b3 ) {
        return ( ( b1 << 6 ) ^ ( b2 << 3 ) ^ b3 ) & 0x3FFF;
    }

    /**
     * Pushes pos onto the front of its chain: hashHead takes pos, and hashPrev[pos] keeps the
     * previous head, so a chain is walked newest first.
     */
    private void insertHash( int b1, int b2, int b3, int pos ) {
        int hash = ( ( b1 << 6 ) ^ ( b2 << 3 ) ^ b3 ) & 0x3FFF;
        int prevPos = hashHead[hash];
        hashHead[hash] = (short) pos;
        hashPrev[pos] = (short) prevPos;
    }

    /**
     * Rebases the chains after the window content has moved down by offset: heads and links that
     * pointed below offset become -1, and the others are reduced by offset. It must run before
     * strStart is reduced, because the link loop covers the old positions from offset to strStart.
     */
    private void slideWindow( int offset ) {
        for( int i = 0; i < HASH_SIZE; i++ ) {
            int prevPos = hashHead[i] &0xFFFF;
            if( prevPos == 0xFFFF )
                continue;
            if( prevPos < offset )
                hashHead[i] = -1;
            else
                hashHead[i] -= offset;
        }

        for( int i = offset; i < strStart; i++ ) {
            int prevPos = hashPrev[i] &0xFFFF;
            if( prevPos == 0xFFFF || prevPos < offset ) {
                hashPrev[i - offset] = -1;
            }
            else
                hashPrev[i - offset] = (short) ( prevPos - offset );
        }
    }

    /**
     * Walks the chain from hashHead[hashSize] and compares each candidate against the string at
     * strStart + k, where k is 0 for the current byte or 1 for the lazy look-ahead. The walk stops
     * at an empty link, at a candidate more than 32768 bytes back, or when the chain budget runs
     * out.
     */
    private void findLongestMatch( int hashSize, int k ) {
        int ichainLength = maxChainLength;

        int matchPos = hashHead[hashSize] &0xFFFF;

        // Oldest allowed position: with strStart 40000 and k 0 it is 7232. Early in the window it
        // is negative, so no candidate is excluded by distance.
        int imin = strStart + k - 32768;

        int strstart = strStart + k;

        while( true ) {
            if( matchPos == 0xFFFF || matchPos < imin || ichainLength-- <= 0 )
                break;

            // a candidate that differs at the current best length cannot be longer
            if( this.window[matchPos + bestLen] != this.window[strstart + bestLen] ) {
                if( --ichainLength == 0 ) {
                    hashPrev[matchPos] = -1; // cut the chain here so later searches stop early
                    return;
                }

                matchPos = hashPrev[matchPos] &0xFFFF;
                continue;
            }

            int len = 0; //match length

            for( ; ( len < matchLimit ) && ( window[matchPos + len] == window[strstart + len] ); len++ ) {
                ;
            }

            if( len > bestLen ) {
                bestLen = len;
                bestPos = matchPos;
                // A match of the full matchLimit length cannot be improved, so the search ends
                // early.
                if( len == matchLimit )
                    break;
            }

            if( --ichainLength == 0 ) {
                hashPrev[matchPos] = -1;
                return;
            }
            matchPos = hashPrev[matchPos] &0xFFFF;
        }
    }

    /**
     * Encodes while more than 259 bytes remain past strStart, so a 258-byte match starting one
     * byte ahead still fits. Returns true as soon as the encoder reports a full block. At the
     * look-ahead limit it returns false when flush is true; otherwise it hands the tail to
     * deflateFast and returns true.
     */
    private boolean deflateLazy( boolean flush ) {
        boolean full = false;
        int hashSize;
        int prevBestLen;
        int prevPos;
        // Example: windowEnd 1000 gives strend 741, so positions from 741 on are left to
        // deflateFast or to a later call after more input arrives.
        int strend = windowEnd - 257 - 2;

        matchLimit = 258;

        while( strStart < strend ) {

            //STEP 1: Find the longest match
            hashSize = hash( window[strStart], window[strStart + 1], window[strStart + 2] );

            bestLen = 0;
            if( hashHead[hashSize] != -1 )
                findLongestMatch( hashSize, 0 );

            //STEP 2: Check if we can replace current baest match with one starting next byte.
            if( bestLen > 2 ) {
                prevBestLen = bestLen;
                hashSize = hash( window[strStart + 1], window[strStart + 2], window[strStart + 3] );
                if( hashHead[hashSize] != -1 ) {
                    findLongestMatch( hashSize, 1 );
                    if( prevBestLen < bestLen ) {
                        insertHash( window[strStart], window[strStart + 1], window[strStart + 2], strStart );
                        if( encoder.writeLiteral( window[strStart++] & 0xFF ) ) {
                            return true;
                        }
                    }
                }
                insertHash( window[strStart], window[strStart + 1], window[strStart + 2], strStart );
                full = encoder.writeMatch( bestLen, strStart - bestPos );
                // endPos is taken before strStart advances. On a full block, strStart jumps to it
                // and the covered bytes are not added to the chains.
                int endPos = strStart + bestLen;
                strStart++;

                if( full ) {
                    strStart = endPos;
                    return true;
                }
                // Every position inside the match is added to its chain, so later searches can
                // refer back to it.
                while( strStart < endPos ) {
                    int hash = ( ( window[strStart] << 6 ) ^ ( window[strStart + 1] << 3 ) ^ window[strStart + 2] ) & 0x3FFF;
                    prevPos = hashHead[hash];
                    hashHead[hash] = (short) strStart;
                    hashPrev[strStart] = (short) prevPos;
                    strStart++;
                }
                continue;
            }
            int hash = ( ( window[strStart] << 6 ) ^ ( window[strStart + 1] << 3 ) ^ window[strStart + 2] ) & 0x3FFF;
            prevPos = hashHead[hash];
            hashHead[hash] = (short) strStart;
            hashPrev[strStart] = (short) prevPos;
            full = encoder.writeLiteral( window[strStart++] & 0xFF );

            if( full )
                return true;
        }

        if( flush ) {
            return false;
        }

        deflateFast();
        return true;
    }

    /**
     * Greedy pass to the end of the window with no look-ahead. matchLimit shrinks to the bytes
     * left, positions within two bytes of windowEnd are never hashed, and the last bytes go out as
     * literals. For example, at strStart = windowEnd - 10 the longest match allowed is 10.
     */
    private void deflateFast() {
        boolean full = false;
        int hashSize;
        int prevPos;
        int strend = windowEnd - 2;

        while( strStart < strend ) {
            hashSize = hash( window[strStart], window[strStart + 1], window[strStart + 2] );
            bestLen = 0;

            if( hashHead[hashSize] != -1 ) {
                matchLimit = ( windowEnd - strStart ) < 258 ? ( windowEnd - strStart ) : 258;
                findLongestMatch( hashSize, 0 );
            }

            prevPos = hashHead[hashSize];
            hashHead[hashSize] = (short) strStart;
            hashPrev[strStart] = (short) prevPos;

            if( bestLen >= 3 ) {
                full = encoder.writeMatch( bestLen, strStart - bestPos );
                int endPos = strStart + bestLen;
                strStart++;

                while( strStart < endPos ) {
                    // Inside a match, only positions with three bytes available are hashed;
                    // strStart still advances over all of them.
                    if( strStart < strend ) {
                        hashSize = hash( window[strStart], window[strStart + 1], window[strStart + 2] );
                        prevPos = hashHead[hashSize];
                        hashHead[hashSize] = (short) strStart;
                        hashPrev[strStart] = (short) prevPos;
                    }
                    strStart++;
                }
            }
            else {
                full = encoder.writeLiteral( window[strStart++] & 0xFF );
            }

            if( full )
                return;

        }

        while( strStart < windowEnd ) {
            if( encoder.writeLiteral( window[strStart++] & 0xFF ) )
                return;
        }
    }

    /**
     * When the new input would not fit, everything more than 32768 bytes before strStart is
     * dropped. With strStart 40000, the first 7232 bytes go, the rest moves to index 0, and
     * strStart becomes 32768. Then as much input as fits is copied in, and any remainder waits for
     * the next call.
     */
    private void fillWindow() {
        if( windowEnd + inputEnd - inputOffset >= 65535 ) {
            int manip_off = Math.max( 0, strStart - 32768 );
            System.arraycopy( window, manip_off, window, 0, windowEnd - manip_off );
            slideWindow( manip_off );
            strStart -= manip_off;
            windowEnd -= manip_off;
        }

        int len = Math.min( 65535 - windowEnd, inputEnd - inputOffset );
        System.arraycopy( input, inputOffset, window, windowEnd, len );

        windowEnd += len;
        inputOffset += len;
    }

    @Override
    public int deflate( byte[] in, int offset, int len ) throws SftpException {
        // Output already pending is handed out first; no new input is taken until it is drained.
        if( !pending.isEmpty() ) {
            return readOutput( in, offset, len );
        }

        if( inputOffset < inputEnd )
            fillWindow();

        // Lazy encoding is only tried with at least 257 bytes buffered past strStart.
        if( strStart + 257 <= windowEnd ) {
            // A true result means a block filled up. It is emitted as non-final, and the encoder
            // restarts for the next block.
            if( deflateLazy( true ) ) {
                encoder.flushBlock( pending, false );
                encoder.reset();

                return readOutput( in, offset, len );
            }
        }

        // Flush modes 1 and 3 encode everything left, with the tail done greedily. Mode 1 writes
        // the final block, finishes the pending buffer and moves to 2; mode 3 writes a non-final
        // block and returns to 0. Mode 2 only drains output, and any other mode with no full block
        // returns 0.
        if( flushMode == 1 || flushMode == 3 ) {
            deflateLazy( false );

            // If data is still left in the window or the input, a non-final block is emitted and
            // the next call continues from there.
            if( strStart != windowEnd || inputOffset < inputEnd ) {
                encoder.flushBlock( pending, false );
                encoder.reset();
                return readOutput( in, offset, len );
            }

            encoder.flushBlock( pending, flushMode == 1 );
            encoder.reset();
            if(flushMode == 1){
                pending.finish();
            }

            flushMode = ( flushMode == 1 ? 2 : 0 );
            return readOutput( in, offset, len );
        }
        else if( flushMode == 2 ) {
            return readOutput( in, offset, len );
        }
        return 0;
    }
}
