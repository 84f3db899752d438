package ValvoTo;

/**
 * Settings and counters of a CompressorOutputStream: the dictionary size asked for and the number
 * of input bytes processed.
 */
class CompressorSettings {
    static final int MAX_DICTIONARY_SIZE = 1536 << 20;
    private int dictionarySize = 1 << 23;
    long processedSize;

    public int getDictionarySize() {
        return dictionarySize;
    }

    /** Accepts 1 byte to 1.5 GB; other sizes throw and leave the previous size. */
    public void setDictionarySize(int size) throws CompressorException {
        if (size < 1 || size > MAX_DICTIONARY_SIZE) {
            throw new CompressorException(202, "Invalid dictionary size " + size + ".");
        }
        dictionarySize = size;
    }

    public long getProcessedSize() {
        return processedSize;
    }
}
