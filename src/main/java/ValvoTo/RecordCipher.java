package ValvoTo;

/**
 * One direction of a TLS connection: its cipher suite with keys (a), the compression method and
 * the record sequence number. It protects records once activated by b().
 */
class RecordCipher {
    TlsCipherSuite a;
    private final boolean encrypt;
    private int compression;
    private boolean sessionTickets;
    private boolean active;
    private long sequence;

    RecordCipher(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /** Selects the suite by id, with fresh keys. */
    void a(int suiteId) { a = new TlsCipherSuite(suiteId); }

    /** Selects the suite, with keys of its own. */
    void a(TlsCipherSuite suite) { a = new TlsCipherSuite(suite.x()); }

    void a(boolean sessionTickets) { this.sessionTickets = sessionTickets; }

    void b(int compressionMethod) { compression = compressionMethod; }

    int a() { return compression; }

    /** Starts protecting records with the suite's current keys; the sequence restarts at 0. */
    void b() {
        a.init(encrypt);
        sequence = 0;
        active = true;
    }

    boolean c() { return active; }

    /** The sequence number of the next record. */
    long d() { return sequence++; }

    /** The (fixed) IV of the suite. */
    byte[] e() { return a.l(); }
}
