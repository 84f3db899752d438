package ValvoTo;

/**
 * One direction of a TLS connection: its cipher suite with keys (a), the compression method and
 * the record sequence number. It protects records once activated by activate().
 */
class RecordCipher {
    TlsCipherSuite cipherSuite;
    private final boolean encrypt;
    private int compression;
    private boolean sessionTickets;
    private boolean active;
    private long sequence;

    RecordCipher(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /** Selects the suite by id, with fresh keys. */
    void setSuite(int suiteId) { cipherSuite = new TlsCipherSuite(suiteId); }

    /** Selects the suite, with keys of its own. */
    void setSuiteFrom(TlsCipherSuite suite) { cipherSuite = new TlsCipherSuite(suite.getId()); }

    void setSessionTickets(boolean sessionTickets) { this.sessionTickets = sessionTickets; }

    void setCompression(int compressionMethod) { compression = compressionMethod; }

    int getCompression() { return compression; }

    /** Starts protecting records with the suite's current keys; the sequence restarts at 0. */
    void activate() {
        cipherSuite.init(encrypt);
        sequence = 0;
        active = true;
    }

    boolean isActive() { return active; }

    /** The sequence number of the next record. */
    long nextSequence() { return sequence++; }

    /** The (fixed) IV of the suite. */
    byte[] getIv() { return cipherSuite.getIv(); }
}
