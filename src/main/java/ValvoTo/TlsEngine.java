/*
 * Runs the SSL3 to TLS 1.3 record and handshake layers for one connection, as client or server,
 * over a TransportCallback that carries the raw bytes. Incoming bytes go through feedRecords,
 * which joins them with any saved partial record. processRecords cuts them into whole records,
 * processRecord decrypts and dispatches them, and processHandshakeMessage routes each handshake
 * message to a handle method that usually answers through the send methods. Outgoing data passes
 * through sendRecord, sendRecordBytes or encryptRecord and then emitRecord to reach the transport.
 * The state they share is handshakeContext for the negotiation in progress, readContext for the
 * keys in force, handshakeBuffer as the transcript hashed for Finished, CertificateVerify and the
 * TLS 1.3 key schedule, and connectionState, which each handler checks before it accepts a
 * message. startHandshake must run first, and sendAppData waits until connectionState reaches 10
 * (established) or 20 (closed).
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SSL/TLS protocol engine (SSL3, TLS 1.0 - TLS 1.3), client and server side.
 */
class TlsEngine {
    // EC point formats offered and accepted (uncompressed only)
    public static final int[] compressionMethods = {0};

    // true when this end is the client
    private boolean isClient = true;
    // lock used while writing application data
    private Object writeLock = new Object();
    // lock used while accumulating received data
    private Object readLock = new Object();
    // incomplete record left over from the last received data
    private byte[] pendingRecord = null;
    // the active connection context
    private TlsContext readContext = null;
    // the context used during the handshake
    private TlsContext handshakeContext = null;

    /**
     * Integer handshake step that the handlers check and advance. 0 is a client waiting for
     * ServerHello, 1 follows a pre-1.3 ServerHello, 2 is a server waiting for ClientHello, 3 means
     * a certificate is expected after a CertificateRequest, 4 means a certificate was received,
     * and 8 waits for key exchange or Finished. 30 and 31 follow a TLS 1.3 ServerHello and
     * EncryptedExtensions, 10 is established and 20 is closed; the initial 0 also counts as
     * handshaking.
     */
    private int connectionState = 0;
    // all handshake messages sent and received so far
    private NtlmWriter handshakeBuffer = null;
    /**
     * Server side: when true and the chosen suite is not anonymous, a CertificateRequest is sent,
     * and handleCertificate fails if the client then sends no certificate.
     */
    private boolean clientAuthRequired = false;
    /**
     * Our certificate, copied into each new handshake context for signing. On the server,
     * handleClientHello may replace it with one chosen by the connection listener.
     */
    private HostKey localCertificate = null;
    /**
     * Client-side SessionData, saved when our ChangeCipherSpec goes out. newHandshakeContext
     * offers its id and master secret again when it is resumable, resumption is allowed and the
     * host matches.
     */
    private SessionData session = null;
    /**
     * When false, newHandshakeContext does not reuse the cached client session, so every
     * ClientHello asks for a full handshake.
     */
    private boolean sessionResumable = true;
    /**
     * Besides its getter and setter, handleCertificate reads this flag: while it is false, the
     * loop over the peer's certificate list stops after the first entry, so only the leaf is
     * collected and passed to verification.
     */
    private boolean resumeSessionFlag = false;
    /**
     * True when the current handshake resumed a cached session. After the peer's Finished it
     * decides whether this side still owes ChangeCipherSpec and Finished.
     */
    private boolean resumedSession = false;
    /**
     * Server-side cache: storeSession writes to it when ChangeCipherSpec is sent, and
     * lookupSession reads it for the session id in a ClientHello. With no store set, no session is
     * ever resumed on the server.
     */
    private SessionStore sessionStore = null;

    // bit mask of the enabled protocol versions
    private int enabledProtocols = 65535;
    /**
     * Used as the SNI name when isHostNameLike accepts it, to match the cached session, and as the
     * name checked in the server certificate unless the top bit of verifyOptions is set.
     */
    private String peerHost = null;

    // while not null, outgoing records are collected here instead of being sent
    private NtlmWriter recordBuffer = null;
    /**
     * Stored in upper case by setCipherFilter and passed to the cipher suite selection on both
     * sides.
     */
    private String cipherFilter = "*";
    // application data that the transport did not accept yet
    private byte[] appDataBuffer = null;

    // first part of a handshake message split over several records
    private byte[] fragmentBuffer = null;
    /**
     * Passed unchanged to CertUtil.verifyChain; the top bit (0x80000000) also stops the client
     * from passing peerHost for the name check.
     */
    private int verifyOptions = 0;
    /**
     * When false, a HelloRequest on the client and a second ClientHello on the server are answered
     * with warning alert 100 instead of a new handshake, and ClientHellos without TLS 1.3 carry no
     * renegotiation_info extension.
     */
    private boolean allowRenegotiation = true;
    /**
     * Pairs of hash and signature names. buildSignatureHashes turns them into the
     * signature_algorithms extension when TLS 1.2 is enabled and TLS 1.3 is not, and on a TLS 1.2
     * client they are also passed to chain verification.
     */
    private String tls12SignatureAlgorithms =
            "sha512-ecdsa,sha512-rsa,sha512-dsa," +
                    "sha384-ecdsa,sha384-rsa,sha384-dsa," +
                    "sha256-ecdsa,sha256-rsa,sha256-dsa," +
                    "sha224-ecdsa,sha224-rsa,sha224-dsa," +
                    "sha1-ecdsa,sha1-rsa,sha1-dsa";
    /**
     * Comma-separated protocol names for the ALPN extension of the ClientHello; names longer than
     * 255 characters are left out.
     */
    private String alpnProtocols = "";
    /**
     * Cleared at each startHandshake and filled from the ALPN extension of a ServerHello or
     * EncryptedExtensions.
     */
    private String negotiatedAlpn = "";
    /**
     * When false, the client rejects a ServerKeyExchange whose DH prime is shorter than 1024 bits.
     * The flag is also passed to cipher suite selection on both sides.
     */
    private boolean allowWeakDh = false;
    /**
     * Prime size passed to the server's DH key setup when it builds a DHE ServerKeyExchange.
     */
    private int dhKeySize = 1024;

    /**
     * Groups used with pre-1.3 EC suites. The client sends them in supported_groups, and the
     * server keeps only these from the client's list (clientSupportedGroups2) to pick an ECDHE
     * curve.
     */
    private String namedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
    /**
     * Passed to the read and write ciphers of every context created by newHandshakeContext.
     */
    private boolean enableSessionTickets = true;

    /**
     * Gates logBytes and logDebugMessage; their dumps include secrets, keys and IVs.
     */
    private boolean debugEnabled = false;
    /**
     * Gates logRecord, which dumps each record sent and received.
     */
    private boolean traceEnabled = false;
    private boolean checkCrl = false;
    /**
     * Alias passed to HostKey.getChain when our certificate chain is sent.
     */
    private String certAlias = "";

    /**
     * Passed to CertUtil.verifyChain as the trust anchors for the peer's chain.
     */
    private String trustAnchors = "";
    /**
     * Set once a TLS 1.3 version has been chosen. It changes the record format (inner content
     * type, AEAD nonce), the message handlers and the key schedule.
     */
    private boolean isTls13 = false;
    /**
     * Versions this client listed in supported_versions; a TLS 1.3 version chosen by the
     * ServerHello must be one of them.
     */
    private Vector supportedVersions = new Vector();
    /**
     * Cipher suites listed in the last ClientHello; a TLS 1.3 ServerHello must select one of
     * these.
     */
    private int offeredCipherSuites[] = new int[0];
    /**
     * TLS 1.3 scheme names, used for the client's signature_algorithms extension, for the server's
     * CertificateRequest and to pick the scheme our certificate signs with.
     */
    private String tls13SignatureAlgorithms =
            "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512," +
                    "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512," +
                    "ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384," +
                    "ecdsa_secp521r1_sha512,ed25519,ed448";
    /**
     * TLS 1.3 groups. The client lists them in supported_groups, and the server keeps only these
     * from the client's groups when it picks a key share.
     */
    private String keyShareGroups = "ecdhe_x25519,ecdhe_x448," +
            "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1," +
            "ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    /**
     * Groups for which the first ClientHello carries a key share. Membership is tested with
     * String.contains on this text, so a group name counts as listed if it appears anywhere in it.
     */
    private String defaultKeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1," +
            "ffdhe_2048,ffdhe_3072";
    /**
     * KeyAgreement objects generated for the key shares of the last ClientHello. handleServerHello
     * takes the one whose group the server chose.
     */
    private Vector keyShares = new Vector();
    /**
     * Group ids written into the supported_groups extension of the last ClientHello, in
     * keyShareGroups order.
     */
    private Vector offeredGroupIds = new Vector();

    // extra extension bytes appended to the ClientHello
    private byte[] extraExtensions = Bytes.EMPTY;

    /**
     * Passed to CertUtil.verifyChain together with checkCrl.
     */
    private String crlUrl = "";

    /**
     * Filled by logNegotiatedParams with the negotiated version, cipher, key size and key
     * exchange, keyed by "SSLNegotiated…" names.
     */
    private Hashtable sessionInfo = new Hashtable(6);
    // our last Finished verify data, sent in the renegotiation_info extension
    private byte[] renegotiationExt = Bytes.EMPTY;

    /**
     * Set by notifyHandshakeResult when the handshake listener is a BaseTransport: null on
     * success, otherwise the failure.
     */
    protected SftpException handshakeException = null;

    /**
     * Receives outgoing records, received application data, errors and close notices; set by
     * startHandshake.
     */
    private TransportCallback transportHandler = null;
    /**
     * Set by setListeners: status messages, the server certificate decision and the handshake
     * result.
     */
    private HandshakeListener handshakeListener = null;
    /**
     * Set by setListeners: the server-side certificate choice and the client certificate decision.
     */
    private ConnectionListener connectionListener = null;

    /**
     * When true, sendRecord emits message bytes as they are, without a record header or
     * encryption; handleFinished switches the read context first; and the ClientHello carries
     * sessionTicket.
     */
    private boolean usingSessionTicket = false;
    /**
     * TLS 1.3 client and server handshake traffic secrets from deriveHandshakeSecrets; the client
     * and server handshake keys, IVs and Finished keys are expanded from them.
     */
    private byte[] tls13_CHTS = null, tls13_SHTS = null;
    /**
     * TLS 1.3 client and server application traffic secrets from deriveApplicationSecrets.
     */
    private byte[] tls13_CATS = null, tls13_SATS = null;
    /**
     * Raw data of extension 57 taken from EncryptedExtensions and sent back in a ClientHello while
     * usingSessionTicket is set.
     */
    private byte[] sessionTicket = null;


    /**
     * The side is fixed for the life of the engine; verifyOptions goes unchanged to chain
     * verification.
     */
    public TlsEngine(boolean isClient, int verifyOptions) {
        this.isClient = isClient;
        this.verifyOptions = verifyOptions;
    }

    public void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }

    public void setLocalCertificate(HostKey certificate) {
        localCertificate = certificate;
    }

    public void setClientAuthRequired(boolean clientAuthRequired) {
        this.clientAuthRequired = clientAuthRequired;
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Object ses) {
        if (ses instanceof SessionData)
            session = (SessionData) ses;
    }

    public void setSessionStore(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    public void setEnabledProtocols(int enabledProtocols) {
        this.enabledProtocols = enabledProtocols;
    }

    public void setEnableSessionTickets(boolean enableSessionTickets) {
        this.enableSessionTickets = enableSessionTickets;
    }

    public void setNamedGroups(String namedGroups) {
        this.namedGroups = namedGroups;
    }

    public void setTls12SignatureAlgorithms(String tls12SignatureAlgorithms) {
        this.tls12SignatureAlgorithms = tls12SignatureAlgorithms;
    }

    public void setTls13SignatureAlgorithms(String tls13SignatureAlgorithms) {
        this.tls13SignatureAlgorithms = tls13SignatureAlgorithms;
    }

    public void setKeyShareGroups(String keyShareGroups) {
        this.keyShareGroups = keyShareGroups;
    }

    public void setDefaultKeyShareGroups(String defaultKeyShareGroups) {
        this.defaultKeyShareGroups = defaultKeyShareGroups;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public void setTrustAnchors(String trustAnchors) {
        this.trustAnchors = trustAnchors;
    }

    public void setCheckCrl(boolean checkCrl) {
        this.checkCrl = checkCrl;
    }

    public void setAlpnProtocols(String alpnProtocols) {
        this.alpnProtocols = alpnProtocols;
    }

    public String getNegotiatedAlpn() {
        return negotiatedAlpn;
    }

    public void setAllowWeakDh(boolean allowWeakDh) {
        this.allowWeakDh = allowWeakDh;
    }

    public void setDhKeySize(int dhKeySize) {
        this.dhKeySize = dhKeySize;
    }

    public void setCrlUrl(String crlUrl) {
        this.crlUrl = crlUrl;
    }

    /**
     * The enabled-protocol mask has two bits per version: 0x30 SSL3, 0xc0 TLS 1.0, 0x300 TLS 1.1,
     * 0xc00 TLS 1.2, 0x3000 TLS 1.3. Either bit of a pair enables that version, so the default
     * 65535 enables all five.
     */
    public boolean isSslv3Enabled() {
        return (enabledProtocols & 0x30) != 0;
    }

    public boolean isTls10Enabled() {
        return (enabledProtocols & 0xc0) != 0;
    }

    public boolean isTls11Enabled() {
        return (enabledProtocols & 0x300) != 0;
    }

    public boolean isTls12Enabled() {
        return (enabledProtocols & 0xc00) != 0;
    }

    public boolean isTls13Enabled() {
        return (enabledProtocols & 0x3000) != 0;
    }

    /**
     * Sets the host name of the peer, sent as SNI and used when checking the certificate.
     *
     * @param peerHost - host name without the port
     */
    public void setPeerHost(String peerHost) {
        this.peerHost = peerHost;
    }

    public String getCipherFilter() {
        return cipherFilter;
    }

    /**
     * Sets the cipher filter for this session; null or empty means "*".
     */
    public void setCipherFilter(String cipherFilter) {
        // A null or empty filter is stored as "*".
        if (cipherFilter == null || cipherFilter.length() == 0)
            cipherFilter = "*";

        // Stored in upper case, so callers may pass names in any case.
        this.cipherFilter = cipherFilter.toUpperCase();
    }

    public void setSessionResumable(boolean resumable) {
        this.sessionResumable = resumable;
    }

    public boolean isResumeSessionFlag() {
        return resumeSessionFlag;
    }

    public void setResumeSessionFlag(boolean val) {
        this.resumeSessionFlag = val;
    }

    public void setAllowRenegotiation(boolean val) {
        this.allowRenegotiation = val;
    }

    public boolean isAllowRenegotiation() {
        return allowRenegotiation;
    }

    public void setExtraExtensions(byte[] extraExtensions) {
        this.extraExtensions = extraExtensions;
    }

    /**
     * Returns whether a handshake is in progress (neither established nor closed).
     */
    public boolean isHandshaking() {
        // The initial state 0 also counts as handshaking, so before startHandshake this returns
        // true.
        return connectionState != 10 && connectionState != 20;
    }

    public Hashtable getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Starts the SSL handshake on the given transport. A client sends its hello,
     * a server waits for the client hello.
     */
    public void startHandshake(TransportCallback t) throws SftpException {
        // Set before anything is sent, because the first ClientHello goes out through this
        // transport.
        transportHandler = t;

        try {
            // Clearing both contexts makes a restarted handshake build fresh keys instead of
            // encrypting with the previous connection's ciphers.
            handshakeContext = null;
            readContext = null;
            negotiatedAlpn = "";

            // A client sends its hello at once. A server only enters state 2, the one state where
            // processRecord accepts an SSL2 hello and handleClientHello accepts a first
            // ClientHello.
            if (isClient) {
                startNegotiation();
            } else {
                connectionState = 2;
            }
            return;
        } catch (Exception e) {
            // The failure goes to the transport and the handshake listener before it is rethrown
            // as an SftpException.
            reportFailure(e);
            throw new SftpException(e);
        }
    }

    /**
     * Sends close_notify and marks the connection closed.
     */
    public void close() {
        // The first call sends a warning close_notify (level 1, code 0) and moves to state 20. A
        // failure while sending, such as having no context yet, is swallowed so the state still
        // becomes closed; a later call only drops the transport reference.
        if (connectionState != 20) {
            try {
                sendAlertCode(1, 0);
            } catch (Exception e) {
            }
            connectionState = 20;
        } else {
            transportHandler = null;
        }
    }

    /**
     * Processes data received from the peer.
     *
     * @param buf   - the received data
     * @param start - index of the first byte in buf
     * @param len   - number of bytes to process
     * @throws SftpException - on an unrecoverable error
     */
    public void feedRecords(byte[] buf, int start, int len) throws SftpException {
        // An empty call returns without touching pendingRecord.
        if (len == 0)
            return;

        Exception ex = null;
        NtlmWriter pendingData;

        // prepend any incomplete record left from the previous call
        synchronized (readLock) {
            // The partial record saved by the previous call comes first, so a record split across
            // calls is read whole. For example, 3 saved header bytes plus 100 new bytes give a
            // 103-byte buffer.
            int pendingLen = (pendingRecord == null) ? 0 : pendingRecord.length;
            pendingData = new NtlmWriter(pendingLen + len);

            if (pendingLen > 0)
                pendingData.writeRaw(pendingRecord);

            pendingData.writeRaw(buf, start, len);
        }

        try {
            // Runs outside readLock. Any incomplete tail is saved again in pendingRecord for the
            // next call.
            processRecords(pendingData);
        } catch (Exception e) {
            ex = e;
        }

        // The transport and the handshake listener learn of the failure before it is thrown, so a
        // caller that drops the exception still gets an onError.
        if (ex != null) {
            reportFailure(ex);
            if (ex instanceof SftpException)
                throw (SftpException) ex;
            throw new SftpException(ex);
        }

        // When a close_notify arrived in this data, processAlert set state 20, so the transport is
        // told here after all records have been handled.
        if (connectionState == 20 && transportHandler != null) {
            transportHandler.onClosed(true);
        }
    }

    /**
     * Encrypts and writes application data. Waits while a handshake is in progress.
     *
     * @param buf   - the data to send
     * @param start - index of the first byte
     * @param len   - number of bytes to send
     * @throws SftpException - on an unrecoverable error
     */
    public void sendAppData(byte[] buf, int start, int len, int writeMode) throws SftpException {
        // writeLock serialises senders, so chunks from two threads are not interleaved and the
        // cipher's sequence numbers stay in order.
        synchronized (writeLock) {
            if (connectionState == 20 && transportHandler != null) {
                transportHandler.sendRecords(buf, start, len, writeMode, len);
                return;
            }
            // readMore is asked for repeatedly until received records move connectionState to 10
            // or 20; the loop has no other way out.
            while (isHandshaking()) {
                flushHandshakeData();
            }

            try {
                // Split into records of at most 16384 bytes and encrypted with the current write
                // cipher.
                writeAppRecords(buf, start, len, writeMode);
                return;
            } catch (Exception e) {
                reportFailure(e);
                if (e instanceof SftpException)
                    throw (SftpException) e;
                throw new SftpException(e);
            }
        }
    }

    /**
     * One object may implement both interfaces and is then stored in both fields.
     */
    public void setListeners(Object listener) {
        if (listener instanceof HandshakeListener)
            this.handshakeListener = (HandshakeListener) listener;
        if (listener instanceof ConnectionListener)
            this.connectionListener = (ConnectionListener) listener;
    }

    /**
     * Picks the platform hash when either the current or the handshake context is TLS 1.0 or 1.1
     * (at least TLS 1.0, not SSL3, not TLS 1.2); otherwise CryptoUtils.getHashAlgorithm. Used to
     * hash ServerKeyExchange parameters before signing or verifying them.
     */
    private HashAlgorithm getDigest(String name) throws CommandException {
        boolean useAlternate = readContext != null && readContext.atLeastTls10() && !readContext.isSsl3() && !readContext.isTls12();

        if (!useAlternate) {
            // Checked only when readContext does not decide, so a first handshake with no
            // readContext is judged by handshakeContext.
            useAlternate = handshakeContext != null && handshakeContext.atLeastTls10() && !handshakeContext.isSsl3() && !handshakeContext.isTls12();
        }

        if (useAlternate) {
            return CryptoUtils.getPlatformHash(name);
        }
        return CryptoUtils.getHashAlgorithm(name);
    }

    /**
     * Reports an error with the given code to the transport.
     */
    private void sendAlert(int code, String msg) {
        // Sends nothing to the peer: it only reports an SftpException with this code to the
        // transport's onError, and the handshake goes on.
        if (transportHandler != null) {
            transportHandler.onError(new SftpException(code, msg));
        }
    }

    /**
     * Wraps other exception types so listeners always get an SftpException.
     */
    private void reportFailure(Exception ex) {
        SftpException exception = (ex instanceof SftpException) ?
                (SftpException) ex : new SftpException(ex);
        if (transportHandler != null)
            transportHandler.onError(exception);
        // Once the state is 10 the handshake result was already reported, so later failures reach
        // only onError.
        if (connectionState != 10) {
            notifyHandshakeResult(exception);
        }
    }

    private void notifyStatus(String msg) {
        if (handshakeListener != null) {
            handshakeListener.onMessage(msg);
        }
    }

    /**
     * Lets the handshake listener decide whether the server certificate is accepted.
     *
     * @return true if the certificate is accepted
     */
    private boolean notifyCertificateCheck(byte[] certData, HostKey key,
                                           int code, String err) {
        // The result array starts at "accept only if code is 0", so a listener that does not write
        // to it keeps that default. Without a listener the same rule decides.
        if (handshakeListener != null) {
            boolean[] result = new boolean[]{code == 0};

            // A nonzero code is put in brackets in front of the error text as hex, so the listener
            // sees both.
            if (code != 0) {
                err = "[" + StringUtil.toUnsignedHex(code) + "] " + err;
            }

            handshakeListener.checkServerCertificate(certData, key.getSubject(), key.getIssuerName(), err, result);
            return result[0];
        }
        return code == 0;
    }

    /**
     * Notifies the handshake listener that the handshake finished; error is null on success.
     */
    private void notifyHandshakeResult(SftpException error) {
        // Only a BaseTransport listener gets handshakeFinished, and handshakeException is recorded
        // only in that case.
        if (handshakeListener != null && handshakeListener instanceof BaseTransport) {
            BaseTransport client = (BaseTransport) handshakeListener;
            handshakeException = error;
            client.handshakeFinished(error);
        }

        // The transport is told the handshake ended on both success and failure.
        if (transportHandler != null)
            transportHandler.onHandshakeEnd();
    }

    /**
     * Lets the connection listener replace the server certificate for this connection.
     */
    private void notifyRequestCertificate(String cipherSuites, String sigAlgo, int[] type, String[] alias, String[] format, String[] pemCert) {
        // The one-element arrays are in-out parameters: the listener may overwrite element 0 to
        // name a different key store, alias, password or subject, and handleClientHello compares
        // them afterwards.
        if (connectionListener != null) {
            connectionListener.selectServerCertificate("", cipherSuites, sigAlgo, type, alias, format, pemCert);
        }
    }

    /**
     * Lets the connection listener decide whether the client certificate is accepted.
     *
     * @return true if the certificate is accepted
     */
    private boolean notifyCertificateVerifyResult(byte[] certData, HostKey key, int code, String err) {
        // Server-side counterpart of notifyCertificateCheck for the client's certificate, with the
        // same default of accepting only code 0.
        if (connectionListener != null) {
            boolean[] result = new boolean[]{code == 0};

            if (code != 0) {
                err = "[" + StringUtil.toUnsignedHex(code) + "] " + err;
            }

            connectionListener.checkClientCertificate("", certData, key.getSubject(), key.getIssuerName(), err, result);
            return result[0];
        }
        return code == 0;
    }

    private void flushHandshakeData() {
        if (transportHandler != null)
            transportHandler.readMore();
    }

    private void startRecordCapture() {
        // While recordBuffer is set, emitRecord appends to it instead of writing, so a whole
        // flight reaches the transport in one sendRecords call. 16384 is only the initial
        // capacity.
        recordBuffer = new NtlmWriter(16384);
    }

    private void stopRecordCapture() throws Exception {
        NtlmWriter recordWriter = recordBuffer;

        // The field is cleared before emitRecord runs, so the collected bytes go to the transport
        // instead of being appended to the buffer itself.
        recordBuffer = null;
        emitRecord(recordWriter);
    }

    /**
     * Writes application data as records of at most 16K.
     */
    private void writeAppRecords(byte[] buf, int start, int len, int writeMode) throws Exception {
        int blockLen;

        for (int remain = len; remain > 0; remain -= blockLen) {
            // For example, 40000 bytes are sent as 16384, 16384 and 7232.
            blockLen = Math.min(16384, remain);
            // Checked again for each chunk, because a renegotiation may have started during a long
            // write.
            while (isHandshaking()) {
                flushHandshakeData();
            }

            // Type 23 is application data. readContext.version is the record version, and
            // sendRecordBytes replaces it with 771 under TLS 1.3.
            sendRecordBytes((byte) 23, readContext.version, buf, start, blockLen);

            // writeMode 2 passes a copy of each chunk sent to onAppDataSent and 3 passes null;
            // other modes send no notice.
            if (writeMode == 2 && transportHandler != null) {
                byte[] sentData = StringUtil.subArray(buf, start, blockLen);

                transportHandler.onAppDataSent(sentData);
            } else if (writeMode == 3 && transportHandler != null) {
                transportHandler.onAppDataSent(null);
            }

            start += blockLen;
        }
    }

    private void sendRecord(byte contentType, short version, NtlmWriter message)
            throws Exception {
        // Under session tickets the message is emitted as given, with no record header added and
        // no encryption, and is traced as sent.
        if (usingSessionTicket) {
            emitRecord(message);

            if (traceEnabled) {
                logRecord(message, null, true);
            }
        } else {
            // Otherwise the bytes are framed as a record and encrypted if a write cipher is
            // active.
            sendRecordBytes(contentType, version, message.getBuffer(), 0, message.getLength());
        }
    }

    /**
     * Builds a record from the data and sends it, encrypted when the write context is active.
     */
    private void sendRecordBytes(byte type, short version, byte[] buf, int start, int len)
            throws Exception {
        // TLS 1.3 records carry 771 (TLS 1.2) in the header; the real version is agreed in the
        // extensions.
        if (isTls13) {
            version = 771;
        }

        // The header is type and version; the 2-byte length and the data follow, making the 5-byte
        // record header plus payload.
        NtlmWriter message = newRecord(type, version);

        message.writeShort(len);
        message.writeRaw(buf, start, len);

        // rewind moves the read position back to the header, which encryptRecord reads again byte
        // by byte.
        if (readContext != null && readContext.writeCipherActive()) {
            message.rewind();
            encryptRecord(message);
        } else {
            // Plaintext records are traced here; encrypted ones are traced by encryptRecord with
            // both forms.
            emitRecord(message);

            if (traceEnabled) {
                logRecord(message, null, true);
            }
        }
    }

    /**
     * Completes the handshake header, records the message and sends it.
     */
    private void sendHandshakeMessage(NtlmWriter message) throws Exception {
        // The length is filled in before the copy, so the transcript holds exactly the bytes sent.
        addRecordHeader(message);

        // The transcript is updated before the send, so a Finished or CertificateVerify built
        // later covers this message.
        handshakeBuffer.writeRaw(message.getBuffer());

        sendRecord((byte) 22, handshakeContext.version, message);
    }

    /**
     * Writes the message body length into the handshake header.
     */
    private void addRecordHeader(NtlmWriter message) {
        // A handshake header is a 1-byte type and a 3-byte body length, so the body length is the
        // total minus 4 and goes at offset 1. For example, a 40-byte message gets 36.
        message.putUInt24(1, message.getLength() - 4);
    }

    /**
     * Sends a fatal alert (level 2) and then throws, so no statement after a call returns.
     */
    private void failWith(int alertCode, String error) throws Exception {
        sendAlertCode(2, alertCode);

        throw new SftpException(error);
    }

    /**
     * Encrypts a record and sends it.
     *
     * @param mRecord - the unencrypted record
     */
    private void encryptRecord(NtlmWriter mRecord) throws Exception {
        // Reads back the record header that sendRecordBytes wrote.
        byte contentType = mRecord.readByte();
        byte originalContentType = contentType;
        short clientVersion = mRecord.readShort();
        // originalContentType keeps the real type for the TLS 1.3 inner plaintext while the outer
        // header says 23.
        if (isTls13) {
            // TLS 1.3 sends every encrypted record as application data; the real type goes inside
            contentType = 23;
        }
        short recordLen = mRecord.readShort();

        NtlmWriter encrypted = new NtlmWriter();
        // ivLength serves both as the size of the explicit IV and as the CBC block size for
        // padding.
        int blockSize = readContext.writeCipher.cipherSuite.ivLength();

        byte[] plainText = mRecord.readRawUnsigned(recordLen);
        // TLS 1.3 inner plaintext is the data followed by the real content type byte.
        // paddingLength is fixed at 0, so no zero padding is added and the loop below does not
        // run.
        if (isTls13) {
            logBytes("AEAD plainText", plainText);

            int paddingLength = 0;
            byte[] plainTextWithPadding = new byte[plainText.length + 1 + paddingLength];
            System.arraycopy(plainText, 0, plainTextWithPadding, 0, plainText.length);
            plainTextWithPadding[plainText.length] = originalContentType;
            for (int i = 0; i < paddingLength; i++) {
                plainTextWithPadding[plainText.length + i + 1] = 0;
            }

            plainText = plainTextWithPadding;
            logBytes("AEAD plainTextWithPadding", plainTextWithPadding);
        }

        NtlmWriter splitRecord = newRecord(contentType, clientVersion);
        // AEAD suites build a nonce and additional data for each record; the MAC-then-encrypt
        // branch handles the others.
        if (readContext.writeCipher.cipherSuite.isAead()) {
            // AEAD cipher
            NtlmWriter nonceStream = new NtlmWriter();
            NtlmWriter additionalData = new NtlmWriter();
            // Consumes one write sequence number per record; the read side must count the same way
            // or decryption fails.
            long sequenceNumber = readContext.writeCipher.nextSequence();

            if (isTls13) {
                // TLS 1.3 nonce: the static write IV with the sequence number XORed into its last
                // 8 bytes.
                nonceStream.writeRaw(xorSequenceNumber(readContext.writeCipher.getIv(), sequenceNumber));

                // TLS 1.3 additional data is the outer record header. Its length is the ciphertext
                // length, inner plaintext plus tag: for example 100 data bytes plus the type byte
                // give 101, and with a 16-byte tag 117.
                additionalData.writeByte(contentType);
                additionalData.writeShort(clientVersion);
                additionalData.writeShort(plainText.length + readContext.writeCipher.cipherSuite.tagLength());
            } else {
                // TLS 1.2 nonce: the implicit IV from the key block followed by the 8-byte
                // sequence number, which is also sent as the explicit nonce.
                nonceStream.writeRaw(readContext.writeCipher.getIv());
                nonceStream.writeLong(sequenceNumber);

                // TLS 1.2 additional data: sequence number, type, version and the plaintext
                // length.
                additionalData.writeLong(sequenceNumber);
                additionalData.writeByte(contentType);
                additionalData.writeShort(clientVersion);
                additionalData.writeShort(recordLen);
            }

            readContext.writeCipher.cipherSuite.setAeadParameters(nonceStream.toByteArray(), additionalData.toByteArray(), null);

            if (debugEnabled) {
                logBytes("AEAD encrypt Nonce", nonceStream.toByteArray());
                logBytes("AEAD encrypt additional_data", additionalData.toByteArray());
                logBytes("AEAD encrypt Key", readContext.writeCipher.cipherSuite.getKey());
            }

            byte[] encText = readContext.writeCipher.cipherSuite.encryptRecord(plainText);

            logBytes("AEAD encrypted data+tag", encText);

            if (isTls13) {
                splitRecord.writeShort(encText.length);
                splitRecord.writeRaw(encText);
            } else {
                // The explicit nonce precedes the ciphertext, so the length field counts 8 more
                // bytes.
                splitRecord.writeShort(8 + encText.length);
                splitRecord.writeLong(sequenceNumber);
                splitRecord.writeRaw(encText);
            }
            emitRecord(splitRecord);
        } else {
            // TLS 1.1 and later put a random IV block in front of CBC data; TLS 1.0 and SSL3 chain
            // from the previous record.
            if (!readContext.writeCipher.cipherSuite.isStreamCipher() && readContext.atLeastTls11()) {
                // explicit random IV for block ciphers in TLS 1.1+
                encrypted.writeRaw(CryptoUtils.randomBytes(blockSize));
            }
            encrypted.writeRaw(plainText);
            // The MAC covers the plaintext, not the explicit IV, and consumes the sequence number
            // for this record.
            appendRecordMac(plainText, encrypted, readContext.writeCipher.nextSequence(), contentType);

            if (!readContext.writeCipher.cipherSuite.isStreamCipher()) {
                // The padding makes the total, including the final padding-length byte, a multiple
                // of the block size. For example, with a 16-byte block, 16 IV + 50 data + 20 MAC =
                // 86; (86+1) % 16 = 7 gives 9 padding bytes of value 9 plus the length byte, 96
                // bytes in all.
                int paddingAdded = blockSize - (encrypted.getLength() + 1) % blockSize;

                // When length+1 already fills whole blocks the formula yields a full block, which
                // is cut to 0, so only the length byte is added.
                if (paddingAdded == blockSize) {
                    paddingAdded = 0;
                }

                for (int i = 0; i < paddingAdded; i++) {
                    encrypted.writeByte(paddingAdded);
                }

                encrypted.writeByte(paddingAdded);
            }

            byte[] plain = encrypted.toByteArray();
            logBytes("Plain", plain);
            // The whole buffer (IV, data, MAC, padding) is encrypted in one call.
            byte[] encryptedData = readContext.writeCipher.cipherSuite.encryptRecord(plain);
            logBytes("Encrypted", encryptedData);

            splitRecord.writeShort(encryptedData.length);
            splitRecord.writeRaw(encryptedData);
            emitRecord(splitRecord);
        }

        // Traces the plaintext record together with what was sent.
        if (traceEnabled) {
            logRecord(mRecord, splitRecord, true);
        }
    }

    /**
     * Hands a finished record to the transport, or collects it while capturing.
     */
    private void emitRecord(NtlmWriter record) {
        // Only the first getLength bytes are used; the buffer may be larger.
        byte[] data = record.getBuffer();
        int len = record.getLength();
        if (recordBuffer == null) {
            if (transportHandler != null) {
                // Write mode 1 is used for all protocol records.
                transportHandler.sendRecords(data, 0, len, 1, len);
            }
        } else {
            recordBuffer.writeRaw(data, 0, len);
        }
    }

    /**
     * The caller appends the 2-byte length and the body.
     */
    private NtlmWriter newRecord(byte type, short version) {
        NtlmWriter record = new NtlmWriter();
        record.writeByte(type);
        record.writeShort(version);
        return record;
    }

    private NtlmWriter newHandshakeMessage(byte type) {
        NtlmWriter message = new NtlmWriter();
        message.writeByte(type);
        // Placeholder for the 3-byte body length, filled by addRecordHeader just before sending.
        message.writeUInt24(0);
        return message;
    }

    /**
     * Reads a length-prefixed list of integers.
     *
     * @param reader    - the source
     * @param sizeType  - size in bytes of the list length (1-4)
     * @param intSize   - size in bytes of each integer (1-4)
     * @param intVector - receives the integers
     * @return - number of bytes read
     */
    private static int readNumbers(NtlmWriter reader, int sizeType,
                                   int intSize, Vector intVector) {
        // fieldLength counts bytes read, not entries.
        int fieldLength = 0;
        int listLength;

        // The list prefix gives the list size in bytes.
        switch (sizeType) {
            case 1:
                listLength = reader.readByte();
                break;
            case 2:
                listLength = reader.readShort();
                break;
            case 3:
                listLength = reader.readUInt24();
                break;
            case 4:
                listLength = reader.readInt();
                break;
            default:
                throw new SftpException("Invalid sizeBytes=" + sizeType);
        }

        // Reads values until the byte count is reached. For example, a 2-byte prefix of 6 with
        // 2-byte values yields 3 values and returns 8.
        while (fieldLength < listLength) {
            switch (intSize) {
                case 1:
                    intVector.add(Integer.valueOf(reader.readByte()));
                    fieldLength += intSize;
                    continue;
                case 2:
                    intVector.add(Integer.valueOf(reader.readShort()));
                    fieldLength += intSize;
                    continue;
                case 3:
                    intVector.add(Integer.valueOf(reader.readUInt24()));
                    fieldLength += intSize;
                    continue;
                case 4:
                    intVector.add(Integer.valueOf(reader.readInt()));
                    fieldLength += intSize;
                    continue;
                default:
                    throw new SftpException("Invalid intSize=" + intSize);
            }
        }

        // The result includes the prefix, so callers can compare it with the size of the enclosing
        // field.
        return fieldLength + sizeType;
    }

    /**
     * Reads a length-prefixed list of (type, data) pairs.
     *
     * @param reader     - the source
     * @param numSize    - size in bytes of the list length (1-4)
     * @param typeSize   - size in bytes of each type field (0-4)
     * @param dataSize   - size in bytes of each data length field (1-4)
     * @param idList     - receives the types
     * @param fieldList  - receives the data
     * @return - number of bytes read
     */
    private static int readPairs(NtlmWriter reader, int numSize, int typeSize,
                                 int dataSize, Vector idList, Vector fieldList) {
        // totalNumber is the byte length of all pairs, not a count of pairs.
        int totalNumber;

        switch (numSize) {
            case 1:
                totalNumber = reader.readByte();
                break;
            case 2:
                totalNumber = reader.readShort();
                break;
            case 3:
                totalNumber = reader.readUInt24();
                break;
            case 4:
                totalNumber = reader.readInt();
                break;
            default:
                throw new SftpException("Invalid sizeBytes=" + numSize);
        }
        // parsedLength starts past the prefix, and the loop runs until all totalNumber bytes after
        // it are read.
        int parsedLength = numSize;

        // Each pair is an optional type, a data length and the data. For example, a 2-byte list of
        // length 10 holding one extension with 6 data bytes reads 2+2+2+6 = 12 bytes, and 12 is
        // returned.
        while (parsedLength < totalNumber + numSize) {
            switch (typeSize) {
                // typeSize 0 means the entries have no type field and idList stays empty.
                case 0:
                    break;
                case 1:
                    idList.add(Integer.valueOf(reader.readByte()));
                    break;
                case 2:
                    idList.add(Integer.valueOf(reader.readShort()));
                    break;
                case 3:
                    idList.add(Integer.valueOf(reader.readUInt24()));
                    break;
                case 4:
                    idList.add(Integer.valueOf(reader.readInt()));
                    break;
                default:
                    throw new SftpException("Invalid typeSize=" + typeSize);
            }
            parsedLength += typeSize;

            int fieldLength;

            switch (dataSize) {
                case 1:
                    fieldLength = reader.readByte();
                    break;
                case 2:
                    fieldLength = reader.readShort();
                    break;
                case 3:
                    fieldLength = reader.readUInt24();
                    break;
                case 4:
                    fieldLength = reader.readInt();
                    break;
                default:
                    throw new SftpException("Invalid itemLenSize=" + dataSize);
            }
            parsedLength += dataSize;

            // Each data field is stored as a separate byte array in the same order as its type in
            // idList.
            byte[] fieldData = reader.readRaw(fieldLength);
            parsedLength += fieldLength;
            fieldList.add(fieldData);
        }

        return parsedLength;
    }

    /**
     * Parses the TLS 1.3 EncryptedExtensions message.
     *
     * @return - number of bytes read
     */
    private int parseExtensions(NtlmWriter record) throws Exception {
        // The first 2 bytes give the total size of the extensions that follow.
        short tlsExtLen = record.readShort();
        int offset = 0;

        // offset advances by the 4-byte type and length header plus the data of each extension,
        // whatever the case did with it.
        while (offset < tlsExtLen) {
            int extType = record.readShort() & 0xffff;
            short extLen = record.readShort();

            offset += 4 + extLen;

            switch (extType) {
                // server_name (0) is skipped; it is empty when the server acknowledges SNI.
                case 0:
                    record.skipUInt16(extLen);
                    continue;
                // The extensions handled with alert 47 here are treated as fatal: failWith throws,
                // so the continue after it is not reached.
                case 1:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: EXT_MAX_FRAGMENT_LENGTH");
                    continue;
                // supported_groups must parse to exactly its stated size; the groups themselves
                // are discarded.
                case 10:
                    if (readNumbers(record, 2, 2, new Vector()) != extLen) {
                        failWith(50, "Invalid EXT_SUPPORTED_GROUPS size.");
                    }
                    continue;
                case 14:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: EXT_USE_SRTP");
                    continue;
                case 15:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: EXT_HEARTBEAT");
                    continue;
                case 16: {
                    // ALPN
                    record.readShort();
                    // alpnOffset starts at 2 to count the list length just read. Empty names are
                    // skipped and the others are joined with commas.
                    int alpnOffset = 2;
                    negotiatedAlpn = "";
                    int alpnItemLen;

                    for (; alpnOffset < extLen; alpnOffset += alpnItemLen + 1) {
                        alpnItemLen = record.readByte() & 0xff;
                        if (alpnItemLen > 0 && negotiatedAlpn.length() > 0)
                            negotiatedAlpn = negotiatedAlpn + ",";
                        if (alpnItemLen > 0)
                            negotiatedAlpn = negotiatedAlpn + StringUtil.bytesToString(record.readRaw(alpnItemLen));
                    }
                    continue;
                }
                case 19:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: EXT_CLIENT_CERTIFICATE_TYPE");
                    continue;
                case 42:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: EXT_EARLY_DATA");
                    continue;
                case 57:
                    // Extension 57 is kept unparsed for the ClientHello of a later connection.
                    sessionTicket = record.readRawUnsigned(extLen);
                    continue;
                default:
                    record.skipUInt16(extLen);
                    failWith(47, "Unsupported extension: " + extType);
                    continue;
            }
        }

        // State 31 lets a CertificateRequest or the server Certificate come next.
        connectionState = 31;
        // +2 counts the list length prefix, so the result equals the message body length when
        // parsing was exact.
        return offset + 2;
    }

    /**
     * Parses a NewSessionTicket message.
     *
     * @return - number of bytes read
     */
    private int parseNewSessionTicket(NtlmWriter record) {
        // Reads lifetime (4), age add (4), nonce (1 + n), ticket (2 + n) and the extension list,
        // and discards them all. For example, an 8-byte nonce, a 100-byte ticket and no extensions
        // give 4+4+1+8+2+100+2 = 121.
        int messageLen = 0;

        record.readInt();
        messageLen += 4;

        record.readInt();
        messageLen += 4;

        byte ticketNonceLen = record.readByte();
        messageLen++;
        record.readRawUnsigned(ticketNonceLen);
        int totalLen = messageLen + ticketNonceLen;

        short ticketDataSize = record.readShort();
        totalLen += 2;

        // readPairs includes its own 2-byte prefix, so nothing else is added for it.
        return totalLen + record.readRawUnsigned(ticketDataSize).length
                + readPairs(record, 2, 2, 2, new Vector(), new Vector());
    }

    /**
     * Processes a single complete record.
     */
    private void processRecord(NtlmWriter record) throws Exception {
        // originalRecord is replaced by the decrypted or merged form below; record stays as
        // received for the SSL2 path.
        NtlmWriter originalRecord = record;
        NtlmWriter clearTextRecord = new NtlmWriter();

        // After close, incoming bytes are handed to the transport as they are, without record
        // parsing.
        if (connectionState == 20) {
            readFromTransport(originalRecord.getBuffer(), 0, originalRecord.getLength());
            return;
        }

        byte firstByte = originalRecord.byteAt(0);
        // Under TLS 1.3 only records of type 23 are encrypted, so a plaintext record of another
        // type (such as ChangeCipherSpec) passes through undecrypted even while the read cipher is
        // active.
        if (readContext != null && readContext.readCipherActive() && (!isTls13 || firstByte == 23)) {
            // keep the encrypted record for tracing
            if (traceEnabled) {
                // A copy of the encrypted bytes is kept so the trace can show both forms.
                clearTextRecord.writeRaw(record.toByteArray());
            }
            originalRecord = decryptRecord(originalRecord);
        }
        short recordVersion = readContext != null ? readContext.version :
                (handshakeContext != null ? handshakeContext.version : getMaxProtocolVersion());

        byte contentType;
        int fLen;

        // fragmentBuffer holds the start of a handshake message (its header and part of its body)
        // from an earlier record. This record's body, after its 5-byte header, is appended and the
        // result is handled as one handshake message with no record header.
        if (fragmentBuffer != null) {
            // complete a handshake message split over records
            byte[] mergedRecord = TlsUtil.concat(fragmentBuffer, originalRecord.toByteArrayFrom(5));
            originalRecord = new NtlmWriter(mergedRecord);
            contentType = 22;
            fLen = mergedRecord.length;
            fragmentBuffer = null;
        } else {
            contentType = originalRecord.readByte();
            originalRecord.readShort();
            fLen = originalRecord.readShort();
        }

        if (traceEnabled) {
            logRecord(originalRecord, clearTextRecord.getLength() > 0 ? clearTextRecord : null, false);
        }

        switch (contentType) {
            case 20:
                // A server accepts ChangeCipherSpec only once the master secret exists; earlier it
                // is an unexpected message.
                if (!isClient && handshakeContext.masterSecret == null) {
                    unexpectedMessage("ChangeCipherSpec");
                }
                switchReadContext();
                break;
            case 21:
                processAlert(originalRecord);
                break;
            case 22:
                processHandshakeFragments(originalRecord, fLen);
                break;
            case 23:
                bufferAppData(originalRecord, fLen);
                break;
            default:
                // In state 2 an unknown first byte is taken to be an SSL2 record and the
                // undecrypted bytes go to processSsl2Record; otherwise it is an error.
                if (connectionState == 2) {
                    processSsl2Record(record);
                    break;
                }
                throw new SftpException(278, "SSL data packet with unknown Content Type");
        }
    }

    /**
     * Handles an SSL2 record; only the SSL2 ClientHello is accepted.
     */
    private void processSsl2Record(NtlmWriter record) throws Exception {
        // Re-read from the start, because the SSL2 header has no content type byte where TLS has
        // one.
        record.rewind();

        // SSL2 header: 2 bytes whose top bit is a flag and whose low 15 bits are the body length;
        // message type 1 is the client hello.
        int recordLen = record.readShort() & 0x7fff;
        byte contentType = record.readByte();

        switch (contentType) {
            case 1:
                // A new transcript begins with the SSL2 message from its type byte (offset 2),
                // matching what the SSL2 sender hashes.
                handshakeBuffer = new NtlmWriter();
                recordHandshake(contentType, record, 2, recordLen);
                handleSsl2ClientHello(record);
                return;
            default:
                throw new SftpException(278, "SSL 2.0 not supported");
        }
    }

    /**
     * Adds a handshake message to the handshake buffer; HelloRequest is not recorded.
     */
    private void recordHandshake(byte type, NtlmWriter record, int offset, int len) {
        // Type 0 (HelloRequest) stays out of the transcript, so a renegotiation request does not
        // change the Finished hashes.
        if (type == 0) {
            return;
        }

        handshakeBuffer.writeRaw(record.getBuffer(), offset, len);
    }

    /**
     * XORs the sequence number into the last 8 bytes of a copy of the IV.
     *
     * @param iv             - the static IV
     * @param sequenceNumber - the record sequence number
     * @return - the nonce
     */
    byte[] xorSequenceNumber(byte[] iv, long sequenceNumber) {
        // Works on a copy so the static IV in the cipher is not changed.
        byte[] ivparts = StringUtil.cloneBytes(iv);

        for (int i = 0; i < 8; i++) {
            // The sequence number goes in big-endian, XORed into the last 8 bytes. For example,
            // sequence 1 flips the lowest bit of the last byte.
            ivparts[ivparts.length - i - 1] ^= (byte) (sequenceNumber >> i * 8 & 0xffL);
        }

        return ivparts;
    }

    /**
     * Decrypts a record and checks its MAC and padding.
     *
     * @param cryptContext - the encrypted record
     * @return - the decrypted record
     */
    private NtlmWriter decryptRecord(NtlmWriter cryptContext)
            throws Exception {
        NtlmWriter decrypted = new NtlmWriter();

        // The header fields are reused as additional data and in the rebuilt record.
        byte contentType = cryptContext.readByte();
        short netOrderVersion = cryptContext.readShort();
        short dataLen = cryptContext.readShort();

        if (readContext.readCipher.cipherSuite.isAead()) {
            // AEAD cipher
            NtlmWriter nonce = new NtlmWriter();
            NtlmWriter additionalData = new NtlmWriter();
            byte[] encodedData;
            byte[] tag;
            if (isTls13) {
                // TLS 1.3 ciphertext must be longer than the tag to hold at least the inner
                // content type byte; otherwise a fatal decode_error (50) is sent.
                if (dataLen <= readContext.readCipher.cipherSuite.tagLength()) {
                    sendAlertCode(2, 50);
                    throw new SftpException(286, "AEAD encrypted packet is too short.");
                }
                // Consumes one read sequence number, matching the writer's count.
                nonce.writeRaw(xorSequenceNumber(readContext.readCipher.getIv(), readContext.readCipher.nextSequence()));

                // The ciphertext is everything after the header except the trailing tag.
                encodedData = cryptContext.readRaw(cryptContext.remaining() - readContext.readCipher.cipherSuite.tagLength());
                tag = cryptContext.readRaw(readContext.readCipher.cipherSuite.tagLength());

                // The additional data is the outer header as received, whose length already counts
                // the tag.
                additionalData.writeByte(contentType);
                additionalData.writeShort(netOrderVersion);
                additionalData.writeShort(dataLen);
            } else {
                // TLS 1.2 needs room for the 8-byte explicit nonce and the tag.
                if (dataLen < 8 + readContext.readCipher.cipherSuite.tagLength()) {
                    sendAlertCode(2, 50);
                    throw new SftpException(286, "AEAD encrypted packet is too short.");
                }
                long sequenceNumber = readContext.readCipher.nextSequence();
                byte[] explicitNonce = cryptContext.readRaw(8);

                // For example, dataLen 40 with a 16-byte tag leaves 40 - 8 - 16 = 16 plaintext
                // bytes.
                int payloadLength = dataLen - 8 - readContext.readCipher.cipherSuite.tagLength();

                // The implicit IV of the read cipher followed by the explicit nonce from the
                // record.
                nonce.writeRaw(readContext.readCipher.cipherSuite.getIv());
                nonce.writeRaw(explicitNonce);

                // TLS 1.2 additional data uses the plaintext length, not the record length.
                additionalData.writeLong(sequenceNumber);
                additionalData.writeByte(contentType);
                additionalData.writeShort(netOrderVersion);
                additionalData.writeShort(payloadLength);

                encodedData = cryptContext.readRaw(payloadLength);
                tag = cryptContext.readRaw(readContext.readCipher.cipherSuite.tagLength());
            }

            // Any failure below, including a bad tag, ends in a fatal alert 20 and a short error;
            // details appear only in the debug log.
            try {
                readContext.readCipher.cipherSuite.setAeadParameters(nonce.toByteArray(), additionalData.toByteArray(), tag);

                if (debugEnabled) {
                    logBytes("AEAD decrypt Nonce", nonce.toByteArray());
                    logBytes("AEAD decrypt additional_data", additionalData.toByteArray());
                    logBytes("AEAD decrypt tag", tag);
                    logBytes("AEAD encrypt Key", readContext.readCipher.cipherSuite.getKey());
                    logBytes("AEAD encrypted data", encodedData);
                }

                byte[] plainText = readContext.readCipher.cipherSuite.decryptRecord(encodedData);

                logBytes("PlainText from Decrypted", plainText);

                if (isTls13) {
                    // strip the zero padding and take the inner content type
                    int paddingLength = 0;
                    // Trailing zero bytes are padding; the last nonzero byte is the real content
                    // type. For example, "… 22 0 0" gives 2 bytes of padding and type 22. A
                    // plaintext made only of zeros leaves no type byte, the index falls outside
                    // the array, and the catch below treats that as a decrypt failure.
                    for (int p = plainText.length - 1; p >= 0 && plainText[p] == 0; p--) {
                        paddingLength++;
                    }
                    byte realContentType = plainText[plainText.length - paddingLength - 1];
                    if (debugEnabled)
                        logDebugMessage("Data realContentType:" + realContentType);

                    plainText = StringUtil.subArray(plainText, 0, plainText.length - paddingLength - 1);

                    decrypted.writeByte(realContentType);
                } else {
                    decrypted.writeByte(contentType);
                }

                // The rebuilt record has a normal 5-byte header with the plaintext length, so
                // processRecord can read it like a plaintext record.
                decrypted.writeShort(netOrderVersion);
                logBytes("AEAD decrypted plaintext", plainText);

                decrypted.writeShort(plainText.length);
                decrypted.writeRaw(plainText);
            } catch (Exception ex) {
                if (debugEnabled) {
                    logDebugMessage("AEAD decrypt failed. (" + SftpException.shortDescription(ex) + ")");
                }
                sendAlertCode(2, 20);
                throw new SftpException(286, "AEAD decrypt failed.");
            }
        } else {
            // Non-AEAD layout after decryption: [explicit IV][content][MAC][padding][padding
            // length].
            decrypted.writeByte(contentType);
            decrypted.writeShort(netOrderVersion);

            byte[] dataFragment = cryptContext.readRawUnsigned(dataLen);
            logBytes("Encrypted data", dataFragment);
            byte[] decryptedData = readContext.readCipher.cipherSuite.decryptRecord(dataFragment);

            logBytes("Decrypted data", decryptedData);

            int recordLen = decryptedData.length;
            int padLen = 0;
            int ivLen = 0;

            if (!readContext.readCipher.cipherSuite.isStreamCipher()) {
                // The last byte gives the padding length, which must be shorter than the record.
                padLen = decryptedData[recordLen - 1] & 0xff;
                if (padLen >= recordLen) {
                    sendAlertCode(2, 20);
                    throw new SftpException(286, "Invalid padding found in encrypted packet");
                }

                // explicit IV in TLS 1.1+
                if (readContext.atLeastTls11()) {
                    // Under TLS 1.1 and later the leading explicit IV block is skipped.
                    ivLen += readContext.readCipher.cipherSuite.ivLength();
                }
            }

            int digestLen = readContext.readCipher.cipherSuite.hashLength();
            // For example, a 96-byte record with a 20-byte MAC and padding length 9 leaves 96 - 20
            // - 10 = 66 bytes, and 50 of data after a 16-byte IV.
            int cipherContentLen = recordLen - digestLen - (readContext.readCipher.cipherSuite.isStreamCipher() ? 0 : padLen + 1);

            long sequenceNumber = readContext.readCipher.nextSequence();

            // The MAC is computed before the padding and MAC checks, over the content only.
            byte[] calculatedMac = computeRecordMac(readContext.readCipher, decryptedData, ivLen, cipherContentLen - ivLen, sequenceNumber, contentType);

            // TLS requires every padding byte to equal the padding length; SSL3 leaves their
            // values free, so it is not checked there.
            if (!readContext.readCipher.cipherSuite.isStreamCipher() && readContext.atLeastTls10()) {
                for (int i = recordLen - 2; i > recordLen - 1 - padLen; i--) {
                    if (decryptedData[i] != (byte) padLen) {
                        sendAlertCode(2, 20);
                        throw new SftpException(286, "Invalid padding found in encrypted packet");
                    }
                }
            }

            // Compares the received MAC at the end of the content with the computed one.
            for (int i = 0; i < digestLen; i++) {
                if (decryptedData[cipherContentLen + i] != calculatedMac[i]) {
                    sendAlertCode(2, 20);
                    throw new SftpException(286, "Invalid MAC found in encrypted packet");
                }
            }

            // The rebuilt record drops the IV, MAC and padding.
            decrypted.writeShort(cipherContentLen - ivLen);
            decrypted.writeRaw(decryptedData, ivLen, cipherContentLen - ivLen);
        }

        // Rewound so the caller reads the header from the start.
        decrypted.rewind();
        return decrypted;
    }

    /**
     * Keeps the unprocessed rest of the input for the next call.
     */
    private void savePending(NtlmWriter inRec, int offset) {
        // When everything was used, the saved tail is cleared so the next call starts clean.
        if (inRec.getLength() - offset == 0) {
            pendingRecord = null;
        } else {
            pendingRecord = inRec.toByteArrayFrom(offset);
        }
    }

    /**
     * Extracts the next complete record at the offset, or saves the rest and returns null.
     */
    private NtlmWriter extractRecord(NtlmWriter inRec, int offset) throws SftpException {
        int availLen = inRec.getLength() - offset;
        // Fewer than 5 bytes cannot hold a record header, so the rest is kept for the next call.
        if (availLen < 5) {
            savePending(inRec, offset);
            return null;
        }

        if (TlsUtil.isContentType(inRec.byteAt(offset))) {
            // The length sits at bytes 3–4 of the 5-byte header.
            int messageLen = inRec.getUInt16At(offset + 3);

            if (availLen < messageLen + 5) {
                savePending(inRec, offset);
                return null;
            }
            // A view of exactly one record: header plus body.
            return new NtlmWriter(inRec.getBuffer(), offset, messageLen + 5);
        }
        // A client accepts only TLS record types; an SSL2 record is possible only from a client
        // hello reaching a server.
        if (isClient) {
            throw new SftpException(276, "Unrecognized SSL packet data received.");
        }
        // SSL2 record header with a 15-bit length
        int ssl2Len = inRec.getUInt16At(0) & 0x7fff;

        // The SSL2 record spans its 15-bit length plus the 2 header bytes.
        if (availLen < ssl2Len + 2) {
            savePending(inRec, offset);
            return null;
        }
        return new NtlmWriter(inRec.getBuffer(), offset, ssl2Len + 2);
    }

    /**
     * Processes all complete records in the data.
     */
    private void processRecords(NtlmWriter record) throws Exception {
        int currentPos = 0;
        boolean recordsAvailable = true;

        while (recordsAvailable) {
            // extractRecord returns null and saves the tail once no whole record is left; when the
            // data ends on a record boundary it clears pendingRecord.
            NtlmWriter newRec = extractRecord(record, currentPos);
            if (newRec != null && newRec.getLength() != 0) {
                currentPos += newRec.getLength();
                processRecord(newRec);
                continue;
            }
            recordsAvailable = false;
        }
    }

    /**
     * Passes received application data to the transport and keeps what it did not take.
     *
     * @param appDataRec - the record holding the data
     * @param dataLen    - number of data bytes
     */
    private void bufferAppData(NtlmWriter appDataRec, int dataLen) throws SftpException {
        // Without a transport the received data is dropped.
        if (transportHandler != null) {
            int dataOffset = appDataRec.getPosition();
            byte[] serialInBytes = appDataRec.getBuffer();

            // Data the application refused earlier is offered first, so order is kept.
            if (appDataBuffer != null) {
                int consumed = readFromTransport(appDataBuffer, 0, appDataBuffer.length);

                // If the old data is still not fully taken, the new data is appended behind what
                // remains and nothing more is offered now. For example, with 100 old bytes of
                // which 40 are taken, 60 old bytes plus the new ones are kept.
                if (consumed < appDataBuffer.length) {
                    NtlmWriter recvBuf = new NtlmWriter(appDataBuffer.length - consumed + dataLen);

                    recvBuf.writeRaw(appDataBuffer, consumed, appDataBuffer.length - consumed);
                    recvBuf.writeRaw(serialInBytes, dataOffset, dataLen);
                    appDataBuffer = recvBuf.getBuffer();
                    return;
                }
            }

            // Otherwise the new data is offered, and whatever is not taken becomes the new
            // leftover.
            int consumed = readFromTransport(serialInBytes, dataOffset, dataLen);

            if (consumed < dataLen) {
                appDataBuffer = StringUtil.subArray(serialInBytes, dataOffset + consumed, dataLen - consumed);
            } else {
                appDataBuffer = null;
            }
        }
    }

    /**
     * Hands data to the transport.
     *
     * @return - number of bytes the transport took
     */
    private int readFromTransport(byte[] buffer, int start, int len) {
        // Returns the number of bytes the transport accepted.
        if (transportHandler != null)
            return transportHandler.receiveAppData(buffer, start, len);
        // Without a transport all bytes count as used.
        return len;
    }

    private void flushPendingAppData() {
        // A last offer of leftover data before close; the count taken is not checked.
        if (transportHandler != null && appDataBuffer != null) {
            readFromTransport(appDataBuffer, 0, appDataBuffer.length);
        }
    }

    /**
     * Appends the whole alert record to the transcript; processAlert does this only for a TLS 1.3
     * alert with id 1.
     */
    private void recordAlert(NtlmWriter alertRec) {
        recordHandshake((byte) 21, alertRec, 0, alertRec.getLength());
    }

    private void processAlert(NtlmWriter alert) throws Exception {
        // Alert body: level byte (1 warning, 2 fatal) then description byte.
        byte msgLevel = alert.readByte();
        byte msgId = alert.readByte();

        // Only used for the messages below.
        String error = TlsUtil.alertName(msgId, isTls13);

        if (isTls13 && msgId == 1) {
            recordAlert(alert);
        }

        // On close_notify, leftover data is handed on, our own close_notify is sent unless we
        // already closed, and state 20 makes feedRecords report onClosed.
        if (msgId == 0) {
            // close_notify
            flushPendingAppData();
            notifyStatus("Received ALERT_CLOSE_NOTIFY, closing SSL connection");

            if (connectionState != 20) {
                try {
                    sendAlertCode(1, 0);
                } catch (SftpException ex) {
                }
            }
            // Failures while answering were swallowed above, so the state is set either way.
            connectionState = 20;
            return;
        }
        // A fatal alert is reported through reportFailure without throwing, so feedRecords returns
        // normally after it.
        if (msgLevel == 2) {
            reportFailure(new SftpException(286, "Received fatal alert: " + error));
        } else {
            notifyStatus("Warning Alert: " + error);
        }
    }

    /**
     * Switches the read side to the cipher negotiated in the handshake.
     */
    private void switchReadContext() throws Exception {
        // On the first ChangeCipherSpec there is no readContext yet, and the handshake context
        // becomes it.
        if (readContext == null) {
            readContext = handshakeContext;
        }

        // The new read cipher comes from the handshake, so the record after this one is decrypted
        // with the new keys.
        readContext.readCipher = handshakeContext.readCipher;

        readContext.readCipher.activate();

        notifyStatus("ChangeCipherSpec message received. Switching read context");
        readContext.copyFrom(handshakeContext);

        // The PRF hash is chosen again after the copy, for the Finished check that follows.
        readContext.selectPrfHash();
    }

    /**
     * Splits a handshake record into messages; an incomplete last message is kept.
     */
    private void processHandshakeFragments(NtlmWriter record, int recLen) throws Exception {
        while (recLen > 0) {
            int handshakeMsgStart = record.getPosition();

            // messageLen counts the 4-byte handshake header as well as the body.
            int messageLen = record.getUInt24At(handshakeMsgStart + 1) + 4;

            // A message that fills the rest of the record is handled in place.
            if (messageLen == recLen) {
                processHandshakeMessage(record);
                fragmentBuffer = null;
                recLen -= messageLen;
                continue;
            }
            // With several messages in one record, each is copied out alone so its handler cannot
            // read into the next. For example, a 120-byte body with a 40-byte message first leaves
            // 80 bytes for the loop.
            if (messageLen < recLen) {
                processHandshakeMessage(new NtlmWriter(record.readRaw(messageLen)));
                fragmentBuffer = null;
                recLen -= messageLen;
                continue;
            }
            // A message longer than the rest of the record is saved from its header on;
            // processRecord joins it with the next record's body.
            fragmentBuffer = record.toByteArrayFrom(handshakeMsgStart);
            recLen = 0;
        }
    }

    /**
     * Dispatches one handshake message.
     */
    public void processHandshakeMessage(NtlmWriter record) throws Exception {
        // off marks the header start, so the transcript gets the header and body (len2 = body +
        // 4).
        int off = record.getPosition();

        byte msgType = record.readByte();
        int len = record.readUInt24();
        int len2 = len + 4;

        switch (msgType) {
            case 0:
                handleHelloRequest(record, len);
                break;
            case 1:
                // A ClientHello starts a new transcript, except the second ClientHello after a TLS
                // 1.3 HelloRetryRequest, which must follow the synthetic hash written for the
                // first one.
                if (!isTls13 || handshakeContext == null || !handshakeContext.helloRetried) {
                    handshakeBuffer = new NtlmWriter();
                }
                recordHandshake(msgType, record, off, len2);
                if (debugEnabled)
                    logBytes("ClientHello", record.readBytesAt(off, len2));
                handleClientHello(record, len);
                break;
            case 2:
                if (debugEnabled)
                    logBytes("ServerHello", record.readBytesAt(off, len2));
                // The ServerHello is recorded before it is handled, because handleServerHello
                // derives TLS 1.3 handshake secrets from a transcript that must include it.
                recordHandshake(msgType, record, off, len2);
                handleServerHello(record, len);
                break;
            case 4:
                if (debugEnabled)
                    logBytes("NEW_SESSION_TICKET", record.readBytesAt(off, len2));
                // NewSessionTicket is not recorded and only its length is checked; the ticket is
                // discarded.
                if (parseNewSessionTicket(record) != len) {
                    failWith(50, "Invalid NEW_SESSION_TICKET length.");
                }
                break;
            case 6:
                if (debugEnabled)
                    logBytes("Tls_1_3_HELLO_RETRY_REQUEST", record.readBytesAt(off, len2));
                // Type 6 is recorded and handled as a HelloRetryRequest.
                recordHandshake(msgType, record, off, len2);
                handleHelloRetryRequest(record, len);
                break;
            case 8:
                if (debugEnabled)
                    logBytes("EncryptedExtensions", record.readBytesAt(off, len2));
                recordHandshake(msgType, record, off, len2);
                // parseExtensions returns the bytes it used, which must equal the body length.
                if (parseExtensions(record) != len) {
                    failWith(50, "Invalid Encrypted Extensions length.");
                }
                break;
            case 11:
                if (debugEnabled)
                    logBytes("CERTIFICATE", record.readBytesAt(off, len2));
                recordHandshake(msgType, record, off, len2);
                handleCertificate(record, len);
                break;
            case 12:
                recordHandshake(msgType, record, off, len2);
                handleServerKeyExchange(record, len);
                break;
            case 13:
                recordHandshake(msgType, record, off, len2);
                // The CertificateRequest format differs between TLS 1.3 and earlier versions.
                if (isTls13) {
                    handleCertificateRequest13(record, len);
                    break;
                }
                handleCertificateRequest(record, len);
                break;
            case 14:
                recordHandshake(msgType, record, off, len2);
                handleServerHelloDone(len);
                break;
            case 15:
                if (debugEnabled)
                    logBytes("CERTIFICATE_VERIFY", record.readBytesAt(off, len2));
                // Verified before it is recorded, because the signature covers the transcript up
                // to but not including this message.
                handleCertificateVerify(record, len);
                recordHandshake(msgType, record, off, len2);
                break;
            case 16:
                recordHandshake(msgType, record, off, len2);
                handleClientKeyExchange(record, len);
                // The key block follows at once, because the server's ChangeCipherSpec and
                // Finished need the new keys.
                generateKeyBlock(handshakeContext);
                break;
            case 20:
                if (debugEnabled)
                    logBytes("FINISHED", record.readBytesAt(off, len2));
                // Checked before being recorded, since the peer's verify data covers the
                // transcript without its own Finished; recording it afterwards makes our Finished
                // cover it.
                handleFinished(record, len);
                recordHandshake(msgType, record, off, len2);

                // TLS 1.3 client: application secrets come from the transcript through the server
                // Finished, before the client's own Certificate and Finished join it.
                if (isTls13) {
                    if (handshakeContext.isClient) {
                        // client: derive application secrets and answer with our Finished
                        deriveApplicationSecrets(false);

                        // A requested client certificate and its CertificateVerify must come
                        // before the client Finished.
                        if (handshakeContext.certificateRequested) {
                            sendCertificate();
                            sendCertificateVerify();
                        }
                        sendFinished(handshakeContext);
                    }

                    // Both sides switch to the application keys after the peer's Finished; the
                    // server derived them while sending its own flight.
                    activateApplicationKeys(handshakeContext);
                } else if (isClient && resumedSession || !isClient && !resumedSession) {
                    sendChangeCipherSpec();
                    sendFinished(handshakeContext);
                }
                // Reaching here marks the handshake complete (state 10) and notifies listeners.
                logNegotiatedParams();
                break;
            default:
                // Unknown types are reported and otherwise ignored.
                notifyStatus("Unexpected Handshake message: " + msgType);
                break;
        }
    }

    /**
     * Derives the TLS 1.3 application traffic secrets, keys and IVs.
     */
    private void deriveApplicationSecrets(boolean isWrite) throws Exception {
        // The transcript runs through the server Finished for both sides at the moment this is
        // called.
        byte[] messages = handshakeMessages();
        logBytes("data for h4, hsMessages", messages);
        // Uses readContext, which deriveHandshakeSecrets linked to or copied from the handshake
        // context, for the master secret and hash.
        byte[] hash = readContext.transcriptHash(messages);
        logBytes("h4", hash);

        // The suite is used only for its HMAC name and key and IV lengths; isWrite does not change
        // those.
        TlsCipherSuite cipher = readContext.finishedKeySuite(isWrite);
        // Client and server application traffic secrets both come from the same master secret and
        // transcript hash, with different labels.
        tls13_CATS = TlsCipherSuite.deriveSecret(cipher.hmacName(), readContext.masterSecret, TlsUtil.CLIENT_AP_TRAFFIC_LABEL, hash, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ClientTrafficSecret", tls13_CATS);

        tls13_SATS = TlsCipherSuite.deriveSecret(cipher.hmacName(), readContext.masterSecret, TlsUtil.SERVER_AP_TRAFFIC_LABEL, hash, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ServerTrafficSecret", tls13_SATS);

        // The exporter secret is derived from the same hash for keying-material export.
        readContext.exporterSecret = TlsCipherSuite.deriveSecret(cipher.hmacName(), readContext.masterSecret, TlsUtil.EXPORTER_MASTER_LABEL, hash, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ExportSecret", readContext.exporterSecret);

        // Keys and IVs are expanded from each traffic secret with the labels "key" and "iv" and
        // stored on readContext for activateApplicationKeys.
        readContext.clientTrafficKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_CATS, StringUtil.toBytes("key"), Bytes.EMPTY, cipher.keyLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ClientTrafficKey", readContext.clientTrafficKey);

        readContext.clientTrafficIv = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_CATS, StringUtil.toBytes("iv"), Bytes.EMPTY, cipher.ivLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ClientTrafficIV", readContext.clientTrafficIv);

        readContext.serverTrafficKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_SATS, StringUtil.toBytes("key"), Bytes.EMPTY, cipher.keyLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ServerTrafficKey", readContext.serverTrafficKey);

        readContext.serverTrafficIv = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_SATS, StringUtil.toBytes("iv"), Bytes.EMPTY, cipher.ivLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("context.Tls13_ServerTrafficIV", readContext.serverTrafficIv);
    }

    private void handleHelloRequest(NtlmWriter record, int len) throws Exception {
        notifyStatus("HelloRequest message received; server wants to renegotiate connection");

        // A HelloRequest during a handshake is ignored.
        if (connectionState != 10)
            return;

        // When renegotiation is off, a warning alert 100 is sent and the connection continues.
        if (!isAllowRenegotiation()) {
            notifyStatus("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
            sendAlertCode(1, 100);
            return;
        }
        // A new ClientHello starts the renegotiation in place.
        startTls12Hello();
    }

    private void handleHelloRetryRequest(NtlmWriter record, int len)
            throws Exception {
        // A second HelloRetryRequest in one handshake is fatal.
        if (handshakeContext.helloRetried) {
            failWith(10, "HELLO_RETRY_REQUEST can only be sent once.");
        }

        // Set before parsing, so the ClientHello sent at the end keeps the transcript and context.
        handshakeContext.helloRetried = true;

        // The 2 bytes skipped here count toward the body length (curLen = 2).
        record.readShort();
        int curLen = 2;

        Vector intList = new Vector();
        Vector fieldList = new Vector();
        // The rest must be extension pairs that fill the body exactly.
        if (curLen + readPairs(record, 2, 2, 2, intList, fieldList) != len) {
            failWith(50, "Invalid length of HELLO_RETRY_REQUEST");
        }

        // The group is the first 2 bytes of key_share (51); gid 0 means it was not found.
        int gid = 0;
        for (int i = 0; i < intList.size(); i++) {
            if (((Integer) intList.get(i)).intValue() == 51) {
                byte[] fieldValue = (byte[]) fieldList.get(i);
                gid = (fieldValue[0] & 0xff) << 8 | fieldValue[1] & 0xff;
                break;
            }
        }
        if (gid == 0) {
            failWith(50, "Cannot find group id in HELLO_RETRY_REQUEST");
        }

        boolean found = false;
        // The accepted groups come from this fixed list, not from keyShareGroups.
        String[] factoryGroups = StringUtil.split("ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192",
                ",", true, false);

        for (int i = 0; i < factoryGroups.length; i++) {
            if (TlsUtil.groupId(factoryGroups[i]) == gid) {
                found = true;
                break;
            }
        }

        if (!found) {
            failWith(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: " + gid);
        }

        // buildClientExtensions sends a key share for this group only.
        handshakeContext.retryGroup = gid;

        // resend the client hello
        startTls12Hello();
    }

    private void handleClientHello(NtlmWriter record, int len)
            throws Exception {
        notifyStatus("ClientHello message received");

        // When renegotiation is off, a ClientHello on an established connection gets warning alert
        // 100 and the connection continues.
        if (connectionState == 10 && !isAllowRenegotiation()) {
            notifyStatus("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
            sendAlertCode(1, 100);
            return;
        }

        // A ClientHello is accepted only while waiting for the first one (2) or on an established
        // connection (10).
        if (connectionState != 10 && connectionState != 2)
            unexpectedMessage("ClientHello");

        notifyStatus(describeEnabledVersions());

        // A second ClientHello after a HelloRetryRequest keeps the context, so the suite, retry
        // flag and random from the first round stay.
        if (!isTls13 || handshakeContext == null || !handshakeContext.helloRetried)
            handshakeContext = newHandshakeContext();

        // The legacy version is clamped by negotiateVersion; supported_versions may raise it to
        // TLS 1.3 below.
        short clientVersion = record.readShort();
        handshakeContext.helloVersion = clientVersion;
        short protVersion = negotiateVersion(clientVersion);
        handshakeContext.version = protVersion;
        handshakeContext.clientRandom = record.readRaw(32);

        byte[] sessionID = record.readRawUnsigned(record.readByte());

        // Looks up the offered session id in the server cache; a hit makes sendServerFlight do an
        // abbreviated handshake.
        SessionData oldSession = lookupSession(sessionID);

        if (oldSession != null) {
            notifyStatus("Resuming previous SSL session.");
        }

        // The suite list length is in bytes, 2 per suite.
        int cipherCount = record.readShort() / 2;
        int[] cipherSuites = new int[cipherCount];

        for (int i = 0; i < cipherCount; i++) {
            cipherSuites[i] = record.readShort() & 0xffff;
        }
        notifyStatus(describeCipherSuites(cipherSuites));

        byte compress[] = record.readRawUnsigned(record.readByte());

        // compLen stays -1 unless the null method (0) is offered; anything else ends the handshake
        // with alert 40.
        byte compLen = -1;

        for (int i = 0; i < compress.length; i++) {
            if (compress[i] == 0) {
                compLen = compress[i];
                break;
            }
        }

        if (compLen != 0) {
            sendAlertCode(2, 40);
            throw new SftpException(278, "Could not agree on a compression method");
        }

        Vector groupTypeList = new Vector();
        Vector groupDataList = new Vector();
        // Everything after the compression methods must be one extension block that readPairs
        // reads exactly.
        int extTotalLength = record.remaining();
        if (extTotalLength > 0 && readPairs(record, 2, 2, 2, groupTypeList, groupDataList) != extTotalLength) {
            failWith(50, "Invalid Extensions.");
        }

        Vector clientKeyShareGroups = new Vector();
        Vector clientKeyShareList = new Vector();
        // Two filters of the same client list: by keyShareGroups for TLS 1.3 and by namedGroups
        // for earlier EC suites.
        Vector clientSupportedGroups = new Vector(); // filtered with keyShareGroups
        Vector clientSupportedGroups2 = new Vector(); // filtered with namedGroups
        Vector clientSignatureAlgos = new Vector();

        for (int i = 0; i < groupTypeList.size(); i++) {
            int gType = (Integer) groupTypeList.get(i);
            byte[] gData = (byte[]) groupDataList.get(i);

            switch (gType) {
                case 10: {
                    Vector groups = new Vector();
                    if (readNumbers(new NtlmWriter(gData), 2, 2, groups) != gData.length) {
                        failWith(50, "Invalid EXT_SUPPORTED_GROUPS");
                    }
                    // Both filters keep the client's order, so index 0 is the client's most
                    // preferred group that we support.
                    String[] preferGroupNames = StringUtil.split(keyShareGroups, ",", true, false);
                    String[] supportGroupNames = StringUtil.split(namedGroups, ",", true, false);
                    for (int k = 0; k < groups.size(); k++) {
                        int groupId = (Integer) groups.get(k);

                        for (int pi = 0; pi < preferGroupNames.length; pi++) {
                            if (TlsUtil.groupId(preferGroupNames[pi]) == groupId) {
                                clientSupportedGroups.add(Integer.valueOf(groupId));
                                break;
                            }
                        }

                        for (int si = 0; si < supportGroupNames.length; si++) {
                            if (TlsUtil.groupId(supportGroupNames[si]) == groupId) {
                                clientSupportedGroups2.add(Integer.valueOf(groupId));
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13:
                    // The client's schemes are kept in its order for the scheme choice below.
                    if (readNumbers(new NtlmWriter(gData), 2, 2, clientSignatureAlgos) != gData.length) {
                        failWith(50, "Invalid EXT_SIG_ALG");
                    }
                    break;
                // supported_versions lists versions in the client's order.
                case 43: {
                    // supported_versions: take the first version we accept
                    Vector versions = new Vector();
                    readNumbers(new NtlmWriter(gData), 1, 2, versions);
                    for (int vi = 0; vi < versions.size(); vi++) {
                        protVersion = (short) (((Integer) versions.get(vi)).intValue() & 0xffff);
                        try {
                            // A TLS 1.3 version is kept as it is when TLS 1.3 is enabled; others
                            // go through negotiateVersion. An exception from negotiateVersion
                            // makes the loop try the next entry.
                            if (!TlsContext.isTls13Version(protVersion) || !isTls13Enabled())
                                protVersion = negotiateVersion(protVersion);
                            isTls13 = TlsContext.isTls13Version(protVersion);
                            handshakeContext.version = protVersion;
                            break;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                }
                case 45: {
                    NtlmWriter pskExtension = new NtlmWriter(gData);
                    // psk_key_exchange_modes: a count byte and that many mode bytes, which must
                    // use up the extension.
                    for (int count = pskExtension.readByte(); count > 0; count--) {
                        pskExtension.readByte();
                    }

                    if (pskExtension.remaining() != 0) {
                        failWith(50, "Invalid EXT_PSK_KEY_EXCHANGE_MODES");
                    }
                    break;
                }
                case 51:
                    // key_share entries are pairs of group id and public key and must fill the
                    // extension exactly.
                    if (readPairs(new NtlmWriter(gData), 2, 2, 2, clientKeyShareGroups, clientKeyShareList) != gData.length) {
                        failWith(50, "Invalid EXT_KEY_SHARE");
                    }
                    break;
                default:
                    break;
            }
        }

        // The suite and scheme names built here are only for the connection listener's choice of
        // certificate.
        String namesList = "";
        String sigAlgoList = "";
        for (int i = 0; i < cipherSuites.length; i++) {
            String name = TlsCipherSuite.nameOf(cipherSuites[i]);

            // Suites that TlsCipherSuite cannot name are left out of the text.
            if (!name.startsWith("Unknown")) {
                if (namesList.length() > 0)
                    namesList = namesList + ",";

                namesList = namesList + name;
            }
        }
        for (int j = 0; j < clientSignatureAlgos.size(); j++) {
            String algName = TlsUtil.signatureSchemeName(((Integer) clientSignatureAlgos.get(j)).intValue());
            // unknown schemes come back as their number
            if (!algName.equals("" + (Integer) clientSignatureAlgos.get(j))) {
                if (sigAlgoList.length() > 0) {
                    sigAlgoList = sigAlgoList + ",";
                }

                sigAlgoList = sigAlgoList + algName;
            }
        }
        // Describes the current certificate to the listener in the four in-out arrays.
        String ser_name = StringUtil.asString(localCertificate.getStore());

        int[] keyType = new int[]{localCertificate.getStoreType()};
        String[] alias = new String[]{ser_name};
        String[] keyStorePass = new String[]{localCertificate.getPassword()};
        String[] privKeyPass = new String[]{localCertificate.getSubject()};

        notifyRequestCertificate(namesList, sigAlgoList, keyType, alias, keyStorePass, privKeyPass);

        // A new HostKey is built only when the listener left all three strings non-null and
        // changed at least one field.
        if (alias[0] != null && keyStorePass[0] != null && privKeyPass[0] != null
                && (keyType[0] != localCertificate.getStoreType() || !alias[0].equals(ser_name)
                || !keyStorePass[0].equals(localCertificate.getPassword()) || !privKeyPass[0].equals(localCertificate.getSubject()))) {
            localCertificate = new HostKey(keyType[0], alias[0], keyStorePass[0], privKeyPass[0]);

            handshakeContext.localCertificate = localCertificate;

            notifyStatus("The certificate is changed in the event SSLConnectionRequest.");
        }

        int selectedSignatureScheme = 0;

        // Walks the client's schemes in order and picks the first one our certificate can make
        // from tls13SignatureAlgorithms. It becomes both the peer and local scheme, and stays 0 if
        // none matches.
        if (clientSignatureAlgos.size() != 0) {
            Vector preferServerSignatureScheme = selectSignatureSchemes(localCertificate, tls13SignatureAlgorithms);

            for (int outer = 0; outer < clientSignatureAlgos.size(); outer++) {
                int signatureScheme = (Integer) clientSignatureAlgos.get(outer);

                for (int inner = 0; inner < preferServerSignatureScheme.size(); inner++) {
                    if (signatureScheme == ((Integer) preferServerSignatureScheme.get(inner)).intValue()) {
                        handshakeContext.peerSignatureScheme = signatureScheme;
                        selectedSignatureScheme = signatureScheme;
                        break;
                    }
                }

                if (selectedSignatureScheme != 0) {
                    handshakeContext.localSignatureScheme = selectedSignatureScheme;
                    break;
                }
            }

            if (debugEnabled) {
                logDebugMessage("Selected Tls13_PeerSignatureScheme:" + TlsUtil.signatureSchemeName(handshakeContext.peerSignatureScheme));
                logDebugMessage("Selected Tls13_OurSignatureScheme:" + TlsUtil.signatureSchemeName(handshakeContext.localSignatureScheme));
            }
        }

        // only TLS 1.3 enabled
        if (enabledProtocols == 12288 && !isTls13) {
            // A TLS 1.3-only server refuses a client that did not negotiate TLS 1.3, with alert
            // 40.
            sendAlertCode(2, 40);
            throw new SftpException(278, "Could not agree on tls version. Only tls 1.3 is accepted.");
        }

        // TLS 1.3 needs a scheme for the server's CertificateVerify.
        if (isTls13 && selectedSignatureScheme == 0) {
            failWith(40, "Cannot find a matching signature scheme.");
        }

        // The group list passed depends on the version: TLS 1.3 uses the keyShareGroups filter,
        // earlier versions the namedGroups filter.
        TlsCipherSuite cs = TlsCipherSuite.selectServerSuite(cipherSuites, localCertificate,
                isTls13 ? clientSupportedGroups : clientSupportedGroups2,
                cipherFilter, clientAuthRequired, allowWeakDh, isTls13, getMaxProtocolVersion());

        if (cs == null) {
            sendAlertCode(2, 40);
            throw new SftpException(278, "Could not agree on a cipher suite");
        }

        notifyStatus(describeVersion(protVersion));
        notifyStatus("Selected Cipher Suite: " + cs);

        // When TLS 1.3 is enabled but a lower version was chosen, the end of the server random is
        // overwritten with a marker a TLS 1.3 client checks: the TLS 1.2 marker for 771, the TLS
        // 1.1 marker for 770, none for lower versions.
        if (isTls13Enabled() && !TlsContext.isTls13Version(protVersion) && !isTls13) {
            // downgrade protection: mark the end of the server random
            byte[] downgradeProbe = null;
            if (protVersion == 771) {
                downgradeProbe = TlsUtil.DOWNGRADE_TLS12;
            } else if (protVersion == 770) {
                downgradeProbe = TlsUtil.DOWNGRADE_TLS11;
            }
            if (downgradeProbe != null) {
                System.arraycopy(downgradeProbe, 0, handshakeContext.serverRandom, handshakeContext.serverRandom.length - downgradeProbe.length, downgradeProbe.length);
            }
        }
        if (isTls13) {
            byte[] selectedKeyShare = null;
            int gid = 0;
            // TLS 1.3 needs at least one group both sides support.
            if (clientSupportedGroups.size() == 0) {
                sendAlertCode(2, 40);
                throw new SftpException(278, "Could not agree on a group");
            }

            // take the first key share of the client in a group we support
            for (int i = 0; i < clientKeyShareList.size(); i++) {
                // The first client key share whose group is in the filtered list wins, in the
                // client's key share order.
                int candidateGroupId = (Integer) clientKeyShareGroups.get(i);
                for (int j = 0; j < clientSupportedGroups.size(); j++) {
                    if (((Integer) clientSupportedGroups.get(j)).intValue() == candidateGroupId) {
                        selectedKeyShare = (byte[]) clientKeyShareList.get(i);
                        gid = candidateGroupId;
                        break;
                    }
                }

                if (selectedKeyShare != null)
                    break;
            }

            notifyStatus("Selected Group: " + TlsUtil.groupName(gid));

            // No usable key share: one HelloRetryRequest is allowed, asking for the client's first
            // supported group; after a retry the handshake fails with alert 50.
            if (selectedKeyShare == null) {
                if (clientSupportedGroups.size() > 0 && !handshakeContext.helloRetried) {
                    // no usable key share: send a HelloRetryRequest
                    handshakeContext.sessionId = sessionID;
                    handshakeContext.readCipher.setSuiteFrom(cs);
                    handshakeContext.readCipher.setCompression(compLen);
                    handshakeContext.selectPrfHash();

                    // The first ClientHello is replaced in the transcript by a message_hash entry:
                    // type 254, 2 zero bytes and 1 length byte, then the hash. For example,
                    // SHA-256 gives 254 0 0 32 and 32 bytes.
                    byte[] hash = handshakeContext.transcriptHash(handshakeBuffer.getBuffer());
                    handshakeBuffer.reset();
                    handshakeBuffer.writeByte(254);
                    handshakeBuffer.writeRaw(new byte[2]);
                    handshakeBuffer.writeByte(hash.length);
                    handshakeBuffer.writeRaw(hash);

                    // The method then returns with the state still 2, waiting for the second
                    // ClientHello.
                    sendHelloRetryRequest(handshakeContext, cs.getId(), ((Integer) clientSupportedGroups.get(0)).intValue());
                    return;
                }

                failWith(50, "Invalid key share for DHE group.");
            }

            KeyAgreement selectedKeyAgreement;
            // For EC groups the server's key pair is made here; FFDHE groups are set up by setUp.
            if (isEcGroup(gid)) {
                selectedKeyAgreement = KeyAgreement.newEcdh();
                EcKeyAgreement ecKeyAgreement = (EcKeyAgreement) selectedKeyAgreement;
                ecKeyAgreement.selectGroup(gid, true);
                ecKeyAgreement.generateGroupKeyPair();
            } else {
                selectedKeyAgreement = KeyAgreement.newServerDh();
                selectedKeyAgreement.setUp(false, gid, true);
            }

            handshakeContext.keyAgreement = selectedKeyAgreement;

            logBytes("selectedKeyShare", selectedKeyShare);
            // The shared secret is computed later in deriveHandshakeSecrets from this peer key.
            handshakeContext.keyAgreement.setPeerPublic(selectedKeyShare);
        } else if (cs.isEcKeyExchange()) {
            int gid;
            // Fixed ECDH uses the curve of our certificate's key; ECDHE uses the client's first
            // group accepted by namedGroups.
            if (cs.isFixedEcdh()) {
                gid = EcKeyAgreement.groupOfCurve(CertUtil.ecKeyPair(localCertificate).curveId);
            } else {
                if (clientSupportedGroups2.size() == 0) {
                    sendAlertCode(2, 40);
                    throw new SftpException(278, "Could not agree on a group");
                }

                gid = (Integer) clientSupportedGroups2.get(0);
            }

            notifyStatus("Selected Group: " + TlsUtil.groupName(gid));

            // The key pair for ECDHE is generated later in sendEcdhServerKeyExchange.
            KeyAgreement selectedKeyAgreement = KeyAgreement.newEcdh();
            ((EcKeyAgreement) selectedKeyAgreement).selectGroup(gid, false);
            handshakeContext.keyAgreement = selectedKeyAgreement;
        }

        // A new pre-1.3 session gets a fresh 32-byte id; a resumed one keeps the client's id, and
        // TLS 1.3 echoes the client's legacy id.
        if (!isTls13 && oldSession == null) {
            sessionID = randomSecret();
        }
        handshakeContext.sessionId = sessionID;

        // Both directions get the suite now; their keys come later from the key block or the TLS
        // 1.3 schedule.
        handshakeContext.readCipher.setSuiteFrom(cs);
        handshakeContext.readCipher.setCompression(compLen);
        handshakeContext.writeCipher.setSuiteFrom(cs);
        handshakeContext.writeCipher.setCompression(compLen);
        handshakeContext.selectPrfHash();
        // The rest of the handshake for this side runs from here.
        sendServerFlight(oldSession);
    }

    /**
     * Returns the TLS 1.3 signature schemes from the list that the certificate's key can make.
     */
    private static Vector selectSignatureSchemes(HostKey cert, String algoList) {
        // Names are turned into scheme ids in the order given, and that order is kept in the
        // result.
        String[] algoSplit = StringUtil.split(algoList, ",", true, false);
        int[] algos = new int[algoSplit.length];
        for (int i = 0; i < algoSplit.length; i++) {
            algos[i] = TlsUtil.signatureSchemeId(algoSplit[i]);
        }
        Vector algoSelected = new Vector();
        // With no certificate the key type stays 0 and the result is empty.
        int publicKeyAlgId = 0;

        if (cert != null) {
            publicKeyAlgId = cert.keyAlgorithm();
        }
        // Key algorithm 1 allows the RSA ids listed (PKCS#1 and PSS), whatever the key size.
        if (publicKeyAlgId == 1) {
            // RSA key: PKCS#1 and PSS schemes
            for (int i = 0; i < algos.length; i++) {
                int algo = algos[i];
                if (algo == 1025 || algo == 1281 || algo == 1537
                        || algo == 2052 || algo == 2053 || algo == 2054) {
                    algoSelected.add(Integer.valueOf(algo));
                }
            }
        } else if (publicKeyAlgId == 3) {
            // ECDSA key: the scheme must match the curve
            int curveId = CertUtil.ecKeyPair(cert).curveId;
            for (int i = 0; i < algos.length; i++) {
                int algo = algos[i];
                // For an ECDSA key, the scheme must match the curve id (0, 1 or 2) of the
                // certificate's key.
                if (curveId == 0 && algo == 1027) {
                    algoSelected.add(Integer.valueOf(algo));
                } else if (curveId == 1 && algo == 1283) {
                    algoSelected.add(Integer.valueOf(algo));
                } else if (curveId == 2 && algo == 1539) {
                    algoSelected.add(Integer.valueOf(algo));
                }
            }
        } else if (publicKeyAlgId == 4) {
            // EdDSA key
            int curveId = CertUtil.edDsaKeyPair(cert).curveId;
            for (int i = 0; i < algos.length; i++) {
                int algo = algos[i];
                // For an EdDSA key, curve id 3 or 4 selects the one matching scheme.
                if (curveId == 3 && algo == 2055) {
                    algoSelected.add(Integer.valueOf(algo));
                } else if (curveId == 4 && algo == 2056) {
                    algoSelected.add(Integer.valueOf(algo));
                }
            }
        }

        return algoSelected;
    }

    private void sendHelloRetryRequest(TlsContext context,
                                       int cipherSuiteId, int gid) throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 2);
        // A HelloRetryRequest is a ServerHello with version 771 and a fixed random that marks it
        // as a retry.
        message.writeShort(771);
        message.writeRaw(TlsUtil.HELLO_RETRY_RANDOM);

        // The legacy session id is echoed, as in a ServerHello.
        message.writeByte(context.sessionId.length);
        message.writeRaw(context.sessionId);

        message.writeShort(cipherSuiteId);
        message.writeByte(context.readCipher.getCompression());

        NtlmWriter extensions = new NtlmWriter();

        // key_share with the selected group
        extensions.writeShort(51);
        // The key_share of a retry holds only the 2-byte group the client must use.
        extensions.writeShort(2);
        extensions.writeShort(gid);

        // supported_versions with the selected version
        extensions.writeShort(43);
        extensions.writeShort(2);
        // supported_versions in a retry carries the chosen version.
        extensions.writeShort(context.version);

        message.writeShort(extensions.getLength());
        message.writeRaw(extensions.toByteArray());

        // Goes through sendHandshakeMessage, so the transcript now holds the message_hash entry
        // followed by this retry.
        sendHandshakeMessage(message);
        notifyStatus("HelloRetryRequest message sent");

        context.helloRetried = true;
    }

    /**
     * Handles an SSL2-format ClientHello (SSL3 or later requested).
     *
     * @param record - SSL2 hello message from the client
     */
    private void handleSsl2ClientHello(NtlmWriter record) throws Exception {
        notifyStatus("ClientHello (SSL2) message received");

        // A version under 768 would be real SSL2, which is not accepted.
        short msgVersion = record.readShort();

        if (msgVersion < 768) {
            throw new SftpException(278, "SSL2 not supported");
        }

        handshakeContext = newHandshakeContext();
        handshakeContext.helloVersion = msgVersion;
        short protVersion = negotiateVersion(msgVersion);
        handshakeContext.version = protVersion;
        // The SSL2 header gives lengths for cipher specs, session id and challenge; each cipher
        // spec is 3 bytes.
        int cipherCount = record.readShort() / 3;
        short sessionIDLen = record.readShort();
        short challengeLen = record.readShort();

        int[] cipherSuites = new int[cipherCount];
        for (int i = 0; i < cipherCount; i++) {
            // The 3-byte specs are passed to suite selection as they are.
            cipherSuites[i] = record.readUInt24();
        }

        notifyStatus(describeCipherSuites(cipherSuites));

        TlsCipherSuite cs = TlsCipherSuite.selectServerSuite(cipherSuites, localCertificate, null, cipherFilter,
                clientAuthRequired, allowWeakDh, false, getMaxProtocolVersion());

        if (cs == null) {
            sendAlertCode(2, 40);
            throw new SftpException(278, "Could not agree on a cipher suite");
        }
        notifyStatus(describeVersion(protVersion));

        notifyStatus("Selected Cipher Suite: " + cs);

        // The client's session id is read and discarded; an SSL2 hello always gets a new session.
        record.readRawUnsigned(sessionIDLen);

        byte[] sessionID = randomSecret();

        byte[] challenge = record.readRawUnsigned(challengeLen);

        // The challenge must be 16 to 32 bytes to become the 32-byte client random.
        if (challengeLen < 16)
            throw new SftpException(278, "SSL2 ClientHello challenge too short");

        // A short challenge is right-aligned with leading zeros. For example, a 16-byte challenge
        // fills bytes 16–31 and bytes 0–15 are zero, which matches what startSsl2Hello sets in its
        // own random.
        if (challengeLen >= 16 && challengeLen < 32) {
            // left-pad with zeros to 32 bytes
            byte[] ch = new byte[32];

            System.arraycopy(challenge, 0, ch, ch.length - challengeLen, challengeLen);
            challenge = ch;
        } else if (challengeLen > 32) {
            // use the last 32 bytes
            byte[] ch = new byte[32];

            // A challenge over 32 bytes keeps its last 32.
            System.arraycopy(challenge, challenge.length - ch.length, ch, 0, ch.length);
            challenge = ch;
        }

        handshakeContext.sessionId = sessionID;
        handshakeContext.clientRandom = challenge;

        handshakeContext.readCipher.setSuiteFrom(cs);
        handshakeContext.writeCipher.setSuiteFrom(cs);
        handshakeContext.readCipher.setCompression(0);
        handshakeContext.writeCipher.setCompression(0);
        handshakeContext.selectPrfHash();
        // An SSL2 hello always leads to a full handshake.
        sendServerFlight((SessionData) null);
    }

    private void sendEncryptedExtensions(TlsContext context)
            throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 8);

        NtlmWriter extensions = new NtlmWriter();

        // The message carries an empty extension list: only a 2-byte length of 0.
        message.writeShort(extensions.getLength());
        message.writeRaw(extensions.toByteArray());

        sendHandshakeMessage(message);
        notifyStatus("Encrypted Extensions message sent");
    }

    /**
     * Sends the server's flight after the ServerHello: a resumed session goes straight
     * to ChangeCipherSpec and Finished, a new one sends certificate, key exchange,
     * certificate request and ServerHelloDone.
     *
     * @param resumeSession the session to resume, or null
     */
    private void sendServerFlight(SessionData resumeSession) throws Exception {
        // The ServerHello is sent in plaintext and joins the transcript before any keys are
        // derived.
        sendServerHello(handshakeContext);

        if (isTls13) {
            // Handshake keys come from the transcript through the ServerHello and are activated,
            // so the messages after this are encrypted.
            deriveHandshakeSecrets();
            sendEncryptedExtensions(handshakeContext);
            // The TLS 1.3 order is EncryptedExtensions, an optional CertificateRequest,
            // Certificate, CertificateVerify, then Finished.
            if (clientAuthRequired && !handshakeContext.readCipher.cipherSuite.isAnonymous())
                sendCertificateRequestTls13();

            sendCertificate();

            sendCertificateVerify();

            sendFinished(handshakeContext);

            // Server application secrets cover the transcript through its own Finished; they
            // become active after the client's Finished.
            deriveApplicationSecrets(true);

            // State 3 waits for the client's Certificate, 8 for its Finished.
            connectionState = clientAuthRequired && !handshakeContext.readCipher.cipherSuite.isAnonymous() ? 3 : 8;
            return;
        }

        // Before TLS 1.3 the server next expects ClientKeyExchange or, when resuming, the client's
        // ChangeCipherSpec and Finished.
        connectionState = 8;
        if (readContext == null) {
            readContext = newHandshakeContext();
        }

        // Resumption: the cached master secret gives the keys at once, and the server sends
        // ChangeCipherSpec and Finished first.
        if (resumeSession != null) {
            handshakeContext.masterSecret = resumeSession.getMasterSecret();

            resumedSession = true;

            generateKeyBlock(handshakeContext);

            sendChangeCipherSpec();

            sendFinished(handshakeContext);
        } else {
            // A full handshake collects Certificate, ServerKeyExchange, CertificateRequest and
            // ServerHelloDone into one transport write.
            startRecordCapture();

            try {
                // An anonymous suite sends no certificate.
                if (localCertificate != null && !handshakeContext.readCipher.cipherSuite.isAnonymous())
                    sendCertificate();

                sendServerKeyExchange();

                if (clientAuthRequired && !handshakeContext.readCipher.cipherSuite.isAnonymous())
                    sendCertificateRequest();

                sendServerHelloDone();
            } finally {
                // In finally, so whatever was collected is still written if a step throws.
                stopRecordCapture();
            }
        }
    }

    /**
     * Derives the TLS 1.3 handshake secrets, keys and IVs and activates them.
     */
    private void deriveHandshakeSecrets() throws Exception {
        // No PSK is used; the field is set to zeros below.
        handshakeContext.psk = null;
        // The ECDHE or FFDHE shared secret from the key share exchange.
        handshakeContext.keyAgreement.storeSecret();
        byte[] dhSecret = handshakeContext.keyAgreement.getSecret();
        logBytes("dhSecret", dhSecret);
        handshakeContext.selectPrfHash();

        TlsCipherSuite cipher = handshakeContext.readCipher.cipherSuite;
        // PSK is all zeroes for a non-PSK handshake
        byte[] psk = new byte[cipher.hashLength()];
        // A non-PSK handshake uses a zero-filled PSK of the hash length, for example 32 zero bytes
        // for SHA-256.
        if (handshakeContext.psk == null) {
            handshakeContext.psk = psk;
        }
        logBytes("PSK", handshakeContext.psk);
        // early_secret = HKDF-Extract with zero salt and zero input.
        byte[] earlySecret = TlsCipherSuite.hkdfExtract(cipher.hmacName(), handshakeContext.psk, psk);
        logBytes("Tls13_EarlySecret", earlySecret);

        // hash of the empty string
        byte[] h0 = CryptoUtils.getHashAlgorithm(cipher.hashName()).digest(Bytes.EMPTY);
        logBytes("h0", h0);

        // h0, the hash of the empty string, feeds the "derived" step between the stages of the
        // schedule.
        byte[] preHandshakeSecret = TlsCipherSuite.deriveSecret(cipher.hmacName(), earlySecret, TlsUtil.DERIVED_LABEL, h0, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("preHandshakeSecret", preHandshakeSecret);

        // handshake_secret = HKDF-Extract(derived early secret, DH shared secret).
        byte[] handshakeSecret = TlsCipherSuite.hkdfExtract(cipher.hmacName(), preHandshakeSecret, dhSecret);
        logBytes("Tls13_HandshakeSecret", handshakeSecret);

        if (debugEnabled)
            logBytes("h2 bytes:", handshakeBuffer.toByteArray());
        // h2 covers ClientHello through ServerHello; the caller must have recorded the ServerHello
        // first.
        byte[] h2 = handshakeContext.transcriptHash(handshakeBuffer.toByteArray());
        logBytes("h2", h2);

        // Separate client and server handshake traffic secrets, with different labels over the
        // same hash.
        tls13_CHTS = TlsCipherSuite.deriveSecret(cipher.hmacName(), handshakeSecret, TlsUtil.CLIENT_HS_TRAFFIC_LABEL, h2, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ClientHandshakeTrafficSecret", tls13_CHTS);

        tls13_SHTS = TlsCipherSuite.deriveSecret(cipher.hmacName(), handshakeSecret, TlsUtil.SERVER_HS_TRAFFIC_LABEL, h2, TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ServerHandshakeTrafficSecret", tls13_SHTS);

        // Keys and IVs for handshake records are expanded from each traffic secret with the labels
        // "key" and "iv".
        byte[] clientKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_CHTS, StringUtil.toBytes("key"), Bytes.EMPTY, cipher.keyLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ClientHandshakeKey", clientKey);

        byte[] clientIV = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_CHTS, StringUtil.toBytes("iv"), Bytes.EMPTY, cipher.ivLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ClientHandshakeIV", clientIV);

        byte[] serverKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_SHTS, StringUtil.toBytes("key"), Bytes.EMPTY, cipher.keyLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ServerHandshakeKey", serverKey);

        byte[] serverIV = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_SHTS, StringUtil.toBytes("iv"), Bytes.EMPTY, cipher.ivLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("Tls13_ServerHandshakeIV", serverIV);

        // The master secret is taken from the handshake secret through another "derived" step and
        // a zero-input extract.
        byte[] derivedSecret = TlsCipherSuite.deriveSecret(cipher.hmacName(), handshakeSecret, TlsUtil.DERIVED_LABEL, h0, TlsUtil.TLS13_LABEL_PREFIX);

        handshakeContext.masterSecret = TlsCipherSuite.hkdfExtract(cipher.hmacName(), derivedSecret, psk);

        logBytes("MasterSecret", handshakeContext.masterSecret);
        // The handshake keys and the Finished keys are installed in the context; activate then
        // makes them live for reading and writing.
        handshakeContext.setClientKey(clientKey, clientIV);
        handshakeContext.setServerKey(serverKey, serverIV);
        // The Finished keys are hash-length HMAC keys expanded from each traffic secret with the
        // finished label.
        byte[] clientFinishedKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_CHTS, TlsUtil.FINISHED_LABEL, Bytes.EMPTY, cipher.hashLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("client_finished_key", clientFinishedKey);
        byte[] serverFinishedKey = TlsCipherSuite.hkdfExpandLabel(cipher.hmacName(), tls13_SHTS, TlsUtil.FINISHED_LABEL, Bytes.EMPTY, cipher.hashLength(), TlsUtil.TLS13_LABEL_PREFIX);
        logBytes("server_finished_key", serverFinishedKey);
        handshakeContext.setMacKeys(clientFinishedKey, serverFinishedKey);
        handshakeContext.setIvs(clientIV, serverIV);

        // From here on, TLS 1.3 handshake records in both directions are encrypted.
        handshakeContext.readCipher.activate();
        handshakeContext.writeCipher.activate();
        // readContext follows the handshake context so record code sees the active ciphers.
        if (readContext == null) {
            readContext = handshakeContext;
        } else {
            readContext.copyFrom(handshakeContext);
        }
    }

    private void handleServerHello(NtlmWriter record, int len) throws Exception {
        boolean isHRR = false;
        notifyStatus("ServerHello message received");
        // A ServerHello is valid only while the client waits in state 0.
        if (connectionState != 0) {
            unexpectedMessage("ServerHello");
        }

        short serverProtocolVersion = record.readShort();

        // The legacy version must be enabled; 771 also passes when TLS 1.3 is enabled, since TLS
        // 1.3 servers send it there.
        if (!isVersionEnabled(serverProtocolVersion)) {
            throw new SftpException(276, "Error during handshake: The client and server cannot communicate, because they do not possess a common algorithm.");
        }

        len -= 2;

        // A retry request is recognised by its fixed random; a second one in the same handshake is
        // fatal.
        handshakeContext.serverRandom = record.readRaw(32);
        logBytes("ServerRandom", handshakeContext.serverRandom);

        // a HelloRetryRequest has a fixed random
        if (StringUtil.bytesEqual(handshakeContext.serverRandom, TlsUtil.HELLO_RETRY_RANDOM)) {
            if (handshakeContext.helloRetried)
                failWith(10, "HELLO_RETRY_REQUEST can only be sent once.");
            isHRR = true;
            handshakeContext.helloRetried = true;
        }

        len -= 32;

        handshakeContext.version = serverProtocolVersion;

        // supported_versions is looked at only when the legacy field says 771;
        // tryReadSupportedVersion leaves the read position unchanged.
        if (serverProtocolVersion == 771) {
            int[] versionFromExtension = new int[]{serverProtocolVersion};
            if (tryReadSupportedVersion(record, versionFromExtension)) {
                serverProtocolVersion = (short) (versionFromExtension[0] & 0xffff);
                handshakeContext.version = serverProtocolVersion;
            }
        }

        isTls13 = TlsContext.isTls13Version(serverProtocolVersion);

        // A TLS 1.3 version must be one of those this client offered, or the handshake fails with
        // alert 70.
        if (isTls13) {
            boolean isValidVersion = false;
            for (int i = 0; i < supportedVersions.size(); i++) {
                if (serverProtocolVersion == ((Integer) supportedVersions.get(i)).intValue()) {
                    isValidVersion = true;
                    break;
                }
            }
            if (!isValidVersion) {
                failWith(70, "Invalid version.");
            }

            notifyStatus(describeVersion(serverProtocolVersion));

            handshakeContext.sessionId = record.readRawUnsigned(record.readByte());
            // remaining counts the bytes still unread in the body, to tell whether an extension
            // block follows.
            int remaining = len - (handshakeContext.sessionId.length + 1);
            short serverSuiteSelected = record.readShort();
            remaining -= 2;

            boolean found = false;
            // The chosen suite must be one we offered.
            for (int i = 0; i < offeredCipherSuites.length; i++) {
                if (serverSuiteSelected == offeredCipherSuites[i]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                failWith(47, "Cipher suite invalid.");
            }
            notifyStatus("Selected cipher suite: " + TlsCipherSuite.nameOf(serverSuiteSelected));

            handshakeContext.readCipher.setSuite(serverSuiteSelected);
            handshakeContext.writeCipher.setSuite(serverSuiteSelected);

            byte compLen = record.readByte();
            remaining--;
            handshakeContext.readCipher.setCompression(compLen);
            handshakeContext.writeCipher.setCompression(compLen);

            // A body that ends after the compression byte has no extensions, and no handshake
            // secrets are derived then.
            if (remaining > 0) {
                int extTotalLen = record.readShort();
                byte[] selectedKeyShare = null;
                short extLen;

                // Each extension costs its 4-byte header plus its data from the total.
                for (; extTotalLen > 0; extTotalLen -= 4 + extLen) {
                    short extId = record.readShort();
                    extLen = record.readShort();

                    switch (extId) {
                        // The server may not select a PSK, since none was offered.
                        case 41:
                            record.readShort();
                            failWith(47, "Unsupported EXT_PRE_SHARED_KEY.");
                            break;
                        // A cookie from a retry request is stored so the next ClientHello sends it
                        // back.
                        case 44:
                            handshakeContext.retryCookie = record.readRawUnsigned(record.readShort());
                            break;
                        case 51: {
                            // A retry's key_share holds only a group id, which must be in the
                            // fixed list; it is stored for the next ClientHello.
                            if (isHRR) {
                                // a HelloRetryRequest only names the group to use
                                boolean found2 = false;
                                short hrrGroup = record.readShort();
                                String[] factoryGroups = StringUtil.split("ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192",
                                        ",", true, false);

                                for (int i = 0; i < factoryGroups.length; i++) {
                                    if (hrrGroup == TlsUtil.groupId(factoryGroups[i])) {
                                        found2 = true;
                                        break;
                                    }
                                }

                                if (!found2) {
                                    failWith(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: "
                                            + hrrGroup);
                                }
                                handshakeContext.retryGroup = hrrGroup;
                                break;
                            }
                            // A real ServerHello carries exactly one key share.
                            if (handshakeContext.keyAgreement != null) {
                                failWith(47, "The server sent more than one server_share entry.");
                            }
                            short gid = record.readShort();
                            notifyStatus("Selected Group: " + TlsUtil.groupName(gid));
                            selectedKeyShare = record.readRawUnsigned(record.readShort());
                            logBytes("group_key", selectedKeyShare);

                            // The server's group picks our matching KeyAgreement from the
                            // ClientHello; with no match the handshake fails with alert 47.
                            for (int i = 0; i < keyShares.size(); i++) {
                                KeyAgreement keyShare = (KeyAgreement) keyShares.get(i);
                                if (keyShare.getGroup() == gid) {
                                    handshakeContext.keyAgreement = keyShare;
                                    break;
                                }
                            }

                            if (handshakeContext.keyAgreement == null) {
                                failWith(47, "No matching group found.");
                            }
                            break;
                        }
                        default:
                            record.readRawUnsigned(extLen);
                            break;
                    }
                }

                // A real ServerHello completes the key exchange and enables handshake encryption.
                if (!isHRR) {
                    logBytes("group_key", selectedKeyShare);
                    handshakeContext.keyAgreement.setPeerPublic(selectedKeyShare);
                    deriveHandshakeSecrets();
                }
            }

            if (isHRR) {
                // replace the first ClientHello in the transcript by its hash
                handshakeContext.sessionId = null;
                // The session id is cleared so the retried ClientHello carries an empty one.
                handshakeContext.selectPrfHash();

                byte[] originalMessages = handshakeBuffer.getBuffer();
                // clientHelloLen counts the transcript bytes before this retry; the retry's size
                // is taken as this record's length less 5 header bytes.
                int clientHelloLen = originalMessages.length - (record.getLength() - 4 - 1);

                // The first ClientHello is hashed alone and replaced by a message_hash entry, with
                // the retry kept after it.
                byte[] hash = handshakeContext.transcriptHash(handshakeBuffer.readBytesAt(0, clientHelloLen));

                handshakeBuffer.reset();
                handshakeBuffer.writeByte(254);
                handshakeBuffer.writeRaw(new byte[2]);
                handshakeBuffer.writeByte(hash.length);
                handshakeBuffer.writeRaw(hash);

                handshakeBuffer.writeRaw(originalMessages, clientHelloLen, originalMessages.length - clientHelloLen);

                // The new ClientHello is appended to the rewritten transcript, because
                // helloRetried stops startTls12Hello from resetting it.
                startTls12Hello();
                return;
            }
            // State 30 waits for EncryptedExtensions.
            connectionState = 30;
            return;
        }

        // TLS downgrade protection
        if (isTls13Enabled()) {
            // Downgrade check when TLS 1.3 is enabled but the server chose less: 771 looks for the
            // TLS 1.2 marker, any other version for the TLS 1.1 marker.
            byte[] downgradeProbe;
            String alertDesc;
            if (serverProtocolVersion == 771) {
                downgradeProbe = TlsUtil.DOWNGRADE_TLS12;
                alertDesc = "tls 1.2 downgrade attack detected.";
            } else {
                downgradeProbe = TlsUtil.DOWNGRADE_TLS11;
                alertDesc = "tls 1.1 downgrade attack detected.";
            }
            if (downgradeProbe != null) {
                int probePos = handshakeContext.serverRandom.length - downgradeProbe.length;
                int i;
                // Compares from the end; i < 0 means every marker byte matched, which aborts with
                // alert 47.
                for (i = downgradeProbe.length - 1; i >= 0 && downgradeProbe[i] == handshakeContext.serverRandom[probePos + i]; i--) {
                }

                if (i < 0) {
                    failWith(47, alertDesc);
                }
            }
        }

        byte[] sessionID = record.readRawUnsigned(record.readByte());

        int remaining = len - (sessionID.length + 1);

        // Masked to 16 bits so suite ids above 0x7fff stay positive.
        int matchingCipherID = record.readShort() & 0xffff;
        byte matchingCompMethod = record.readByte();
        remaining -= 3;

        handshakeContext.sessionId = sessionID;

        handshakeContext.readCipher.setSuite(matchingCipherID);
        handshakeContext.readCipher.setCompression(matchingCompMethod);

        handshakeContext.writeCipher.setSuite(matchingCipherID);
        handshakeContext.writeCipher.setCompression(matchingCompMethod);

        handshakeContext.selectPrfHash();

        // Remaining bytes mean an extension block follows; ALPN is the one read from it.
        if (remaining > 0) {
            parseServerHelloExtensions(record, record.readShort());
        }

        notifyStatus(describeVersion(handshakeContext.version));
        notifyStatus("Selected " + handshakeContext.readCipher.cipherSuite + " cipher suite");

        // State 1 accepts Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone.
        connectionState = 1;

        resumedSession = false;

        // The server echoed our cached session id, so it resumes: keys come now from the cached
        // master secret, and state 8 waits for its ChangeCipherSpec and Finished.
        if (session != null && sessionID.length > 0 && session.hasId(sessionID)) {
            // the server resumes our session; its Finished comes next
            connectionState = 8;
            generateKeyBlock(handshakeContext);

            if (readContext == null) {
                readContext = handshakeContext;
            } else {
                readContext.copyFrom(handshakeContext);
            }

            resumedSession = true;
            notifyStatus("Resuming previous SSL session.");
        }
    }

    private void parseServerHelloExtensions(NtlmWriter record, int extTotalLen) {
        short extLen;
        // Each extension costs its 4-byte header plus data from the total.
        for (; extTotalLen > 0; extTotalLen -= 4 + extLen) {
            short extId = record.readShort();
            extLen = record.readShort();

            switch (extId) {
                case 16: {
                    // ALPN
                    byte alpnItemLen;
                    for (int alpnListLen = record.readShort(); alpnListLen > 0; alpnListLen -= alpnItemLen + 1) {
                        alpnItemLen = record.readByte();
                        if (negotiatedAlpn.length() > 0)
                            negotiatedAlpn = negotiatedAlpn + ",";
                        negotiatedAlpn = StringUtil.bytesToString(record.readRawUnsigned(alpnItemLen));
                    }
                    break;
                }
                default:
                    // Extensions other than ALPN are read and ignored.
                    record.readRawUnsigned(extLen);
                    break;
            }
        }
    }

    /**
     * Looks for the supported_versions extension in the rest of a ServerHello without
     * moving the read position.
     *
     * @return true if found; the version is stored in supportedVersions[0]
     */
    private boolean tryReadSupportedVersion(NtlmWriter record,
                                            int[] supportedVersions) {
        // The position is saved so the finally block can restore it for handleServerHello's normal
        // parse.
        int offset = record.getPosition();
        try {
            // skip session id, cipher suite and compression method
            record.readRawUnsigned(record.readByte());
            // Skips suite and compression to reach the extension block.
            record.readShort();
            record.readByte();

            // More than 2 bytes left means an extension block with at least its length follows.
            if (record.remaining() > 2) {
                int extEnd = record.readShort() + record.getPosition();
                while (record.getPosition() < extEnd) {
                    short extId = record.readShort();
                    short extLen = record.readShort();
                    // The first 2 bytes of supported_versions are the server's chosen version.
                    if (extId == 43) {
                        supportedVersions[0] = record.readShort();
                        return true;
                    }
                    record.readRawUnsigned(extLen);
                }
            }
            return false;
        } catch (Exception ex) {
            // Malformed data counts as "no extension" instead of failing here.
            return false;
        } finally {
            record.setPosition(offset);
        }
    }

    private void handleCertificate(NtlmWriter record, int certLen) throws Exception {
        notifyStatus("Certificate message received");

        // TLS 1.3 accepts the Certificate after EncryptedExtensions (31) or after a
        // CertificateRequest (3). Earlier versions: a client in state 1, a server in state 3.
        if (isTls13) {
            if (connectionState != 3 && connectionState != 31) {
                unexpectedMessage("Certificate");
            }
        } else if (isClient && connectionState != 1 || !isClient && connectionState != 3) {
            unexpectedMessage("Certificate");
        }
        int off = 0;
        if (isTls13) {
            // TLS 1.3 adds a request context in front of the list; it is read and skipped.
            byte certificateRequestContextLen = record.readByte();
            off++;
            record.readRawUnsigned(certificateRequestContextLen);
            off += certificateRequestContextLen;
        }
        Vector decodedPeerCerts = new Vector();
        // The list is a 3-byte total length followed by entries, each a 3-byte length and DER
        // bytes.
        int listLen = record.readUInt24();
        off += 3;
        int parsedLen = 0;
        while (parsedLen < listLen) {
            int certSize = record.readUInt24();
            parsedLen += 3;
            // Zero-length entries add only their 3 length bytes and are skipped.
            if (certSize <= 0) {
                continue;
            }
            decodedPeerCerts.add(record.readRaw(certSize));
            parsedLen += certSize;

            // TLS 1.3 entries carry an extension block that must parse to its stated length.
            if (isTls13) {
                short contentLen = record.readShort();
                parsedLen += 2;
                if (contentLen > 0) {
                    int fieldLen = readPairs(record, 2, 2, 2, new Vector(), new Vector());
                    parsedLen += fieldLen;
                    if (contentLen != fieldLen) {
                        failWith(50, "Invalid contentLen");
                    }
                }
            }

            // With resumeSessionFlag false, only the first certificate is read.
            if (!isResumeSessionFlag()) {
                break;
            }
        }
        // The first certificate is the peer's own; with an empty list, peerCertificate keeps
        // whatever newHandshakeContext copied in.
        if (decodedPeerCerts.size() > 0)
            handshakeContext.peerCertificate = new HostKey((byte[]) decodedPeerCerts.get(0));

        // A server that requires client authentication fails when no certificate arrived.
        if (handshakeContext.peerCertificate == null && !isClient && clientAuthRequired) {
            throw new SftpException(276, "Client did not send any certificates and SSLAuthenticateClients is true");
        }

        // Throws when the chain is rejected, so the steps below run only for an accepted
        // certificate.
        verifyPeerCertificates(handshakeContext.peerCertificate, decodedPeerCerts);

        // fixed ECDH: the server key comes from its certificate
        if (handshakeContext.readCipher.cipherSuite.keyExchangeKind() == 13 || handshakeContext.readCipher.cipherSuite.keyExchangeKind() == 14) {
            // Fixed ECDH (kinds 13 and 14) takes the server's static EC key from its certificate
            // as the peer key.
            KeyAgreement ka = KeyAgreement.newEcdh();
            ((EcKeyAgreement) ka).setPeerKey(CertUtil.ecKeyPair(handshakeContext.peerCertificate));
            handshakeContext.keyAgreement = ka;
        }

        // State 4 lets the server take ClientKeyExchange or CertificateVerify, and a TLS 1.3
        // client the server's CertificateVerify; a pre-1.3 client stays in state 1.
        if (!isClient || isTls13) {
            connectionState = 4;
        }
    }

    private void handleCertificateVerify(NtlmWriter record, int cvLen)
            throws Exception {
        notifyStatus("CertificateVerify message received");
        // CertificateVerify must follow the peer's Certificate.
        if (connectionState != 4) {
            unexpectedMessage("CertificateVerify");
        }

        String hashName = "";
        // TLS 1.2 and 1.3 put a 2-byte scheme first. TLS 1.2 takes the hash from its high byte:
        // for example 1025 (0x0401) gives SHA256.
        if (handshakeContext.isTls12() || handshakeContext.isTls13()) {
            short peerSignatureScheme = record.readShort();
            if (handshakeContext.isTls13()) {
                handshakeContext.peerSignatureScheme = peerSignatureScheme;
            } else {
                hashName = hashNameForId((int) peerSignatureScheme);
            }
            if (debugEnabled)
                logDebugMessage("CertificateVerify SignatureScheme:" + TlsUtil.signatureSchemeName(peerSignatureScheme));
        }

        byte[] signature = record.readRawUnsigned(record.readShort());
        logBytes("signature", signature);

        // The transcript here ends before this message, as the signer saw it.
        byte[] messages = handshakeMessages();
        logBytes("data for h2 : hsMessages", messages);
        boolean isRsa = handshakeContext.peerCertificate.keyAlgorithm() == 1;

        // Without a TLS 1.2 hash name, RSA uses MD5SHA1 and other keys SHA1; an RSA key with PRF
        // hash id 1 or 2 uses SHA256 or SHA384 instead.
        if (hashName.length() == 0) {
            hashName = isRsa ? "MD5SHA1" : "SHA1";
            if (isRsa && handshakeContext.prfHashId == 1) {
                hashName = "SHA256";
            }
            if (isRsa && handshakeContext.prfHashId == 2) {
                hashName = "SHA384";
            }
        }
        byte[] toVerify;
        // SSL3 uses its own MD5 and SHA1 construction; TLS 1.3 signs a context built from the
        // transcript hash; TLS 1.0 to 1.2 hash the messages directly.
        if (handshakeContext.isSsl3()) {
            toVerify = ssl3Hash(null, handshakeContext.masterSecret, messages);
        } else {
            if (handshakeContext.isTls13()) {
                hashName = TlsUtil.signatureSchemeHash(handshakeContext.peerSignatureScheme);
                toVerify = handshakeContext.certificateVerifyContent(messages, false);
            } else {
                toVerify = CryptoUtils.getPlatformHash(hashName).digest(messages);
            }
            logBytes("toVerify", toVerify);
        }

        // A bad signature aborts the handshake without sending an alert.
        if (!handshakeContext.verifyCertificateVerify(toVerify, signature, hashName)) {
            notifyStatus("Could not validate client certificate verify message");
            throw new SftpException(276, "Could not verify certificate verify signature");
        }
        // State 8 waits for the peer's Finished.
        connectionState = 8;
    }

    private void handleServerKeyExchange(NtlmWriter record, int skLen)
            throws Exception {
        notifyStatus("ServerKeyExchange message received");

        if (connectionState != 1) {
            unexpectedMessage("ServerKeyExchange");
        }
        // RSA kinds (1, 2) carry a temporary RSA key, ECDHE kinds (11, 12, 15) a curve point, and
        // other kinds DH parameters.
        switch (handshakeContext.readCipher.cipherSuite.keyExchangeKind()) {
            case 1:
            case 2:
                handleRsaServerKe(record, skLen);
                break;
            case 11:
            case 12:
            case 15:
                handleEcdhServerKe(record, skLen);
                break;
            // Fixed ECDH kinds (13, 14) get their server key from the certificate.
            case 13:
            case 14:
                // fixed ECDH sends no ServerKeyExchange
                unexpectedMessage("ServerKeyExchange");
                break;
            default:
                handleDhServerKe(record, skLen);
                break;
        }
    }

    /**
     * Handles the TLS 1.3 CertificateRequest.
     */
    private void handleCertificateRequest13(NtlmWriter record, int crLen) throws Exception {
        notifyStatus("CertificateRequest message received");

        // A TLS 1.3 CertificateRequest must come after EncryptedExtensions.
        if (connectionState != 31) {
            unexpectedMessage("CertificateRequest");
        }

        // The request context is stored and echoed in our Certificate.
        byte contextLen = record.readByte();
        crLen--;
        handshakeContext.certRequestContext = record.readRawUnsigned(contextLen);

        // remaining starts as the body minus the context length byte and the context.
        int remaining = crLen - contextLen;
        NtlmWriter reader = new NtlmWriter();
        while (remaining > 0) {
            // Each pass takes a 2-byte length and that many bytes, then reads a 2-byte type from
            // the start of those bytes.
            short extensionDataLen = record.readShort();
            reader.setContent(record.readRawUnsigned(extensionDataLen));
            remaining = remaining - 2 - extensionDataLen;
            // A length that runs past the body ends the handshake with alert 40.
            if (remaining < 0) {
                failWith(40, "Failed to parse the extensions of CertificateRequest.");
                return;
            }

            short extensionType = reader.readShort();
            switch (extensionType) {
                case 13: {
                    // The scheme list's own length must fit in what is left.
                    if (reader.readShort() > reader.remaining()) {
                        failWith(40, "Invalid signature schemes: bad length.");
                        return;
                    }

                    Vector algo = new Vector();
                    // The peer's schemes are matched in the peer's order against what our
                    // certificate can make.
                    readNumbers(reader, 2, 2, algo);
                    Vector localAlgos = selectSignatureSchemes(localCertificate, tls13SignatureAlgorithms);
                    // A certificate that can make none of the configured schemes is an error;
                    // without a certificate the scheme may stay 0.
                    if (localAlgos.size() == 0 && localCertificate != null) {
                        failWith(40, "Invalid signature schemes: " + tls13SignatureAlgorithms);
                    }
                    int selectedAlgo = 0;
                    for (int i = 0; i < algo.size(); i++) {
                        int peerAlgo = (Integer) algo.get(i);
                        for (int j = 0; j < localAlgos.size(); j++) {
                            if (peerAlgo == ((Integer) localAlgos.get(j)).intValue()) {
                                selectedAlgo = peerAlgo;
                                break;
                            }
                        }

                        if (selectedAlgo > 0)
                            break;
                    }

                    // With a certificate and no common scheme the handshake fails with alert 109;
                    // without one, an empty Certificate is sent later.
                    if (selectedAlgo == 0 && localCertificate != null) {
                        failWith(109, "No matching signature scheme.");
                    }
                    if (debugEnabled)
                        logDebugMessage("Selected Tls13_OurSignatureScheme:" + TlsUtil.signatureSchemeName(selectedAlgo));
                    handshakeContext.localSignatureScheme = selectedAlgo;
                    continue;
                }
                default:
                    // Unknown entries are reported and skipped.
                    notifyStatus("Unknown extention \"" + extensionType + "\" in the CertificateRequest, ignore it.");
                    continue;
            }
        }
        // State 3 accepts the server's Certificate next; certificateRequested makes this client
        // send Certificate and CertificateVerify before its Finished.
        connectionState = 3;
        handshakeContext.certificateRequested = true;
    }

    /**
     * Handles the CertificateRequest before TLS 1.3; its content is read but not used.
     */
    private void handleCertificateRequest(NtlmWriter record, int crLen) throws Exception {
        notifyStatus("CertificateRequest message received");

        // Before TLS 1.3, a CertificateRequest may arrive only in state 1.
        if (connectionState != 1) {
            unexpectedMessage("CertificateRequest");
        }

        // The certificate types are read one byte each and not used.
        int certTypeLen = record.readByte() & 0xffff;
        int[] certTypes = new int[certTypeLen];
        for (int i = 0; i < certTypeLen; i++) {
            certTypes[i] = record.readByte();
        }

        // The 2-byte-prefixed block that follows is read and discarded.
        record.readRawUnsigned(record.readShort());

        // a client certificate is expected later
        handshakeContext.certificateRequested = true;
    }

    /**
     * Parses an ECDHE ServerKeyExchange and checks its signature.
     */
    private void handleEcdhServerKe(NtlmWriter record, int skLen)
            throws Exception {
        KeyAgreement ka = KeyAgreement.newEcdh();

        // offset marks the start of the signed parameters.
        int offset = record.getPosition();

        byte curveType = record.readByte();

        // only named curves (3) are supported
        if (curveType == 3) {
            // The named group is followed by a 1-byte point length and the point.
            int groupType = record.readShort() & 0xffff;
            notifyStatus("Selected Group: " + TlsUtil.groupName(groupType));

            byte[] publicPoint = record.readRaw(record.readByte() & 0xff);

            EcKeyAgreement ecdh = (EcKeyAgreement) ka;

            ecdh.selectGroup(groupType, false);
            ecdh.setPeerPublic(publicPoint);

            // The signed parameters are curve type, group and point, exactly as received.
            byte[] ecdhParameters = record.readBytesAt(offset, record.getPosition() - offset);

            // Anonymous suites carry no signature.
            if (!handshakeContext.readCipher.cipherSuite.isAnonymous()) {
                boolean isPss = false;

                // Before TLS 1.2 the hash follows the suite: MD5SHA1 when RSA-signed, SHA1
                // otherwise.
                String hashName = handshakeContext.readCipher.cipherSuite.isRsaSigned() ? "MD5SHA1" : "SHA1";

                if (handshakeContext.isTls12()) {
                    byte hashType = record.readByte();
                    // TLS 1.2 adds a 2-byte algorithm: a first byte of 1–6 names the hash.
                    // Otherwise the full value 2052–2054 or 2057–2059 selects PSS with SHA-256,
                    // SHA-384 or SHA-512; an unknown value keeps the default hash and only
                    // produces a status message.
                    int signatureAlgo = hashType << 8 | record.readByte();
                    if (hashType == 1) {
                        hashName = "MD5";
                    } else if (hashType == 2) {
                        hashName = "SHA1";
                    } else if (hashType == 3) {
                        hashName = "SHA224";
                    } else if (hashType == 4) {
                        hashName = "SHA256";
                    } else if (hashType == 5) {
                        hashName = "SHA384";
                    } else if (hashType == 6) {
                        hashName = "SHA512";
                    } else if (signatureAlgo == 2052 || signatureAlgo == 2057) {
                        hashName = "SHA256";
                        isPss = true;
                    } else if (signatureAlgo == 2053 || signatureAlgo == 2058) {
                        hashName = "SHA384";
                        isPss = true;
                    } else if (signatureAlgo == 2054 || signatureAlgo == 2059) {
                        hashName = "SHA512";
                        isPss = true;
                    } else {
                        notifyStatus("onServerECDHKeyExchange: Unknown hash algorithm value 0x" + StringUtil.toUnsignedHex(signatureAlgo));
                    }
                }

                // The signature covers client random, server random and the parameters.
                verifyKeyExchangeSignature(ecdhParameters, record, hashName, isPss);
            }

            // Stored only after the signature check passed.
            handshakeContext.keyAgreement = ka;
            return;
        }
        // Curve types other than 3 (named curve) are rejected.
        throw new SftpException("Unsupported curve type: " + curveType);
    }

    /**
     * Parses a DHE ServerKeyExchange and checks its signature.
     */
    private void handleDhServerKe(NtlmWriter record, int skLen)
            throws Exception {
        KeyAgreement ka = KeyAgreement.newClientDh();

        // offset marks the start of the signed p, g and Ys.
        int offset = record.getPosition();

        // Each value has a 2-byte length prefix.
        ka.setPrime(record.readRawUnsigned(record.readShort())); // p
        ka.setGenerator(record.readRawUnsigned(record.readShort())); // g
        ka.setPeerPublic(record.readRawUnsigned(record.readShort())); // Ys

        // Prime size in bits = bytes × 8: a 128-byte prime (1024 bits) passes, a 96-byte one (768
        // bits) fails with alert 47 unless allowWeakDh is set.
        if (!allowWeakDh && ka.getPrime().length * 8 < 1024) {
            sendAlertCode(2, 47);
            throw new SftpException(286,
                    "Received a weak ephemeral Diffie-Hellman key (less than 1024 bits) in Server Key Exchange handshake message.");
        }

        byte[] dataToBeSigned = record.readBytesAt(offset, record.getPosition() - offset);

        if (!handshakeContext.readCipher.cipherSuite.isAnonymous()) {
            String hashName = handshakeContext.readCipher.cipherSuite.isRsaSigned() ? "MD5SHA1" : "SHA1";

            // TLS 1.2 reads a 2-byte hash and signature pair. An RSA-signed suite defaults to
            // SHA256, or SHA384 for PRF hash id 2; 513, 1025 and 1537 (sha1, sha256, sha512 with
            // rsa, by buildSignatureHashes' encoding) override it, and other values only produce a
            // status message.
            if (handshakeContext.isTls12()) {
                short hashId = record.readShort();

                if (handshakeContext.readCipher.cipherSuite.isRsaSigned()) {
                    hashName = "SHA256";
                    if (handshakeContext.prfHashId == 2) {
                        hashName = "SHA384";
                    }
                }

                if (hashId == 513) {
                    hashName = "SHA1";
                } else if (hashId == 1025) {
                    hashName = "SHA256";
                } else if (hashId == 1537) {
                    hashName = "SHA512";
                } else {
                    notifyStatus("onServerDHKeyExchange: Unknown hash algorithm value 0x" + StringUtil.toUnsignedHex(hashId));
                }
            }

            verifyKeyExchangeSignature(dataToBeSigned, record, hashName, false);
        }

        // Kept for computing the shared secret in sendDhClientKeyExchange.
        handshakeContext.keyAgreement = ka;
    }

    /**
     * Parses an ephemeral RSA ServerKeyExchange and checks its signature.
     */
    private void handleRsaServerKe(NtlmWriter record, int skLen)
            throws Exception {
        RsaPublicKey rsaPublic = new RsaPublicKey();

        int offset = record.getPosition();
        // Modulus and exponent each have a 2-byte length prefix and form the signed data.
        rsaPublic.tlsModulus = record.readRawUnsigned(record.readShort());
        rsaPublic.tlsExponent = record.readRawUnsigned(record.readShort());

        byte[] dataToBeSigned = record.readBytesAt(offset, record.getPosition() - offset);

        String hashName = handshakeContext.readCipher.cipherSuite.isRsaSigned() ? "MD5SHA1" : "SHA1";

        // TLS 1.2 reads a 2-byte hash and signature pair, with the same defaults and ids as the DH
        // case.
        if (handshakeContext.isTls12()) {
            short hashId = record.readShort();

            if (handshakeContext.readCipher.cipherSuite.isRsaSigned()) {
                hashName = "SHA256";
                if (handshakeContext.prfHashId == 2) {
                    hashName = "SHA384";
                }
            }

            if (hashId == 513) {
                hashName = "SHA1";
            } else if (hashId == 1025) {
                hashName = "SHA256";
            } else if (hashId == 1537) {
                hashName = "SHA512";
            } else {
                notifyStatus("onServerRSAKeyExchange: Unknown hash algorithm value 0x" + StringUtil.toUnsignedHex(hashId));
            }
        }

        verifyKeyExchangeSignature(dataToBeSigned, record, hashName, false);

        // The key encrypts the pre-master secret in sendRsaClientKeyExchange.
        handshakeContext.setRsaKey(rsaPublic);
    }

    /**
     * Sends the client flight after ServerHelloDone, collected into one write.
     */
    private void handleServerHelloDone(int length) throws Exception {
        notifyStatus("ServerHelloDone message received");
        // State 8 waits for the server's ChangeCipherSpec and Finished.
        connectionState = 8;

        // The whole client flight goes to the transport in one write.
        startRecordCapture();

        try {
            if (handshakeContext.certificateRequested)
                sendCertificate();

            // Also derives the master secret and the key block.
            sendClientKeyExchange();

            // CertificateVerify signs the transcript through ClientKeyExchange.
            if (handshakeContext.certificateRequested)
                sendCertificateVerify();

            // ChangeCipherSpec turns on the write cipher, so the Finished that follows is
            // encrypted.
            sendChangeCipherSpec();

            sendFinished(handshakeContext);
        } finally {
            stopRecordCapture();
        }
    }

    /**
     * Checks the peer's Finished message.
     */
    private void handleFinished(NtlmWriter record, int length)
            throws Exception {
        // Under session tickets the read side switches here, since no ChangeCipherSpec is
        // processed first.
        if (usingSessionTicket) {
            switchReadContext();
        }
        // Finished is accepted only in state 8.
        if (connectionState != 8) {
            unexpectedMessage("Finished");
        }

        // The whole body is the verify data.
        byte[] theirVerify = record.readRaw(length);
        logBytes("theirVerify", theirVerify);

        // The label is the peer's side's (isWrite false), computed over the transcript without
        // this message.
        byte[] label = readContext.finishedLabel(false);
        logBytes("label", label);
        byte[] ourVerify = computeFinished(readContext, label, false);
        logBytes("ourVerify", ourVerify);

        // A mismatch aborts the handshake with alert 40.
        if (!StringUtil.bytesEqual(ourVerify, theirVerify)) {
            sendAlertCode(2, 40);

            throw new SftpException(286, "Could not verify the Finished message received");
        }
        notifyStatus("Finished message received and verified successfully");
    }

    private void handleClientKeyExchange(NtlmWriter record, int length)
            throws Exception {
        // Accepted in state 8 (no client certificate) or 4 (after the client's Certificate).
        if (connectionState != 8 && connectionState != 4) {
            unexpectedMessage("ClientKeyExchange");
        }

        // The kind of the negotiated suite decides how the message is parsed.
        switch (handshakeContext.readCipher.cipherSuite.keyExchangeKind()) {
            case 1:
            case 2:
                handleRsaClientKe(record, length);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                handleEcdhClientKe(record);
                break;
            default:
                handleDhClientKe(record, length);
                break;
        }
    }

    private void handleRsaClientKe(NtlmWriter record, int length)
            throws Exception {
        notifyStatus("ClientKeyExchange message with rsa encrypted pre-master-secret received");

        int keyLen = length;
        // TLS puts a 2-byte length before the encrypted secret; SSL3 uses the whole body.
        if (handshakeContext.atLeastTls10()) {
            keyLen = record.readShort();
        }
        byte[] encryptedKey = record.readRaw(keyLen);

        // The server's private key decrypts the secret.
        byte[] decryptedKey = handshakeContext.decryptPreMaster(encryptedKey);

        // the pre-master secret starts with the client's version
        short first = (short) (byte) (handshakeContext.helloVersion >> 8);
        short second = (short) (byte) (handshakeContext.helloVersion & 0xff);

        // The first two bytes must equal the ClientHello version; for example 771 gives 0x03 0x03.
        if (decryptedKey[0] != first || decryptedKey[1] != second) {
            // continue with a random secret so that a bad key is not revealed early
            decryptedKey = CryptoUtils.randomBytes(48);
            notifyStatus("Failed to decrypt Client RSA pre-master-secret, generating new random one");
        }

        // The master secret is derived now, before the local copy is wiped.
        setPreMasterSecret(decryptedKey);
        clearBytes(decryptedKey);
    }

    private void handleDhClientKe(NtlmWriter record, int length)
            throws Exception {
        notifyStatus("ClientKeyExchange with client's diffie-hellman public key received");

        // The client's public value Yc has a 2-byte length prefix.
        byte[] clientYc = record.readRawUnsigned(record.readShort());

        // An empty Yc would mean a DH key in the client's certificate, which is not supported.
        if (clientYc.length != 0) {
            handshakeContext.keyAgreement.setPeerPublic(clientYc);
            byte[] preMasterSecret = handshakeContext.keyAgreement.computeSecret();
            // Leading zero bytes are stripped from the DH secret before it becomes the pre-master
            // secret.
            setPreMasterSecret(TlsContext.stripLeadingZeros(preMasterSecret));
            clearBytes(preMasterSecret);
            return;
        }
        if (handshakeContext.peerCertificate == null) {
            throw new SftpException(276, "Client has no certificate and didn't provide DH keys");
        }
        throw new SftpException(278, "Certificates with Fixed Diffie-Hellman keys not supported at this time");
    }

    private void handleEcdhClientKe(NtlmWriter record) throws Exception {
        notifyStatus("ClientKeyExchange with client's Elliptic Curve Diffie-Hellman public key received");

        // The client's point has a 1-byte length prefix.
        byte[] clientPoint = record.readRaw(record.readByte() & 0xff);

        if (clientPoint.length != 0) {
            handshakeContext.keyAgreement.setPeerPublic(clientPoint);

            // Fixed ECDH uses our certificate's key pair instead of an ephemeral one.
            if (handshakeContext.readCipher.cipherSuite.keyExchangeKind() == 14 || handshakeContext.readCipher.cipherSuite.keyExchangeKind() == 13) {
                // fixed ECDH: use the key of our certificate
                EcKeyPair ecKeyPair = CertUtil.ecKeyPair(localCertificate);
                ((EcKeyAgreement) handshakeContext.keyAgreement).setOwnKey(ecKeyPair);
            }

            // The EC secret is used as computed, without stripping.
            byte[] preMasterSecret = handshakeContext.keyAgreement.computeSecret();
            setPreMasterSecret(preMasterSecret);
            clearBytes(preMasterSecret);
            return;
        }
        // An empty point would mean a key in the client's certificate, which is not supported.
        if (handshakeContext.peerCertificate == null) {
            throw new SftpException(276, "Client has no certificate and didn't provide ECDH keys");
        }
        throw new SftpException(278, "Certificates with Fixed Elliptic Curve Diffie-Hellman keys not supported at this time");
    }

    /**
     * Reports the negotiated parameters and marks the connection established.
     */
    private void logNegotiatedParams() {
        String paramString = "Negotiated SSL parameters:" + " Protocol: ";
        String protocolName;

        // Maps the version number to the name stored in sessionInfo; unknown versions give an
        // empty name.
        switch (readContext.version) {
            case 768:
                protocolName = "SSL3";
                break;
            case 769:
                protocolName = "TLS1";
                break;
            case 770:
                protocolName = "TLS1.1";
                break;
            case 771:
                protocolName = "TLS1.2";
                break;
            case 772:
                protocolName = "TLS1.3";
                break;
            default:
                protocolName = "";
                break;
        }

        paramString += protocolName;

        TlsCipherSuite cs = readContext.readCipher.cipherSuite;

        // Strength is the key length in bits.
        paramString += " Cipher: " + cs.cipherName() + " Cipher strength: " + cs.keyLength() * 8;

        // AEAD suites have no separate MAC, so no hash is reported.
        if (!cs.isAead()) {
            paramString += " Hash: " + cs.hashName();
            paramString += " Hash Strength: " + StringUtil.toPaddedHex((long) cs.hashLength(), 4);
        }

        // TLS 1.3 reports the key-share group; earlier versions the suite's key exchange name.
        String keyExchangeName;
        if (isTls13) {
            keyExchangeName = TlsUtil.groupName(readContext.keyAgreement.getGroup());
        } else {
            keyExchangeName = cs.keyExchangeName();
        }

        paramString += " Key exchange: " + keyExchangeName + " Key exchange strength: " + readContext.keyExchangeBits();

        // Signature schemes are reported only for TLS 1.3, with 0 shown as None.
        if (isTls13) {
            paramString += " Local Signature scheme: " + (readContext.localSignatureScheme == 0 ? "None" : TlsUtil.signatureSchemeName(readContext.localSignatureScheme));
            paramString += " Remote Signature scheme: " + (readContext.peerSignatureScheme == 0 ? "None" : TlsUtil.signatureSchemeName(readContext.peerSignatureScheme));
        }

        // These entries are what getSessionInfo exposes to callers.
        CollectionUtil.put(sessionInfo, "SSLNegotiatedVersion", protocolName);
        CollectionUtil.put(sessionInfo, "SSLNegotiatedCipher", cs.cipherName());
        CollectionUtil.put(sessionInfo, "SSLNegotiatedCipherSuite", cs.getName());
        CollectionUtil.put(sessionInfo, "SSLNegotiatedKeySize", "" + cs.keyLength() * 8);
        CollectionUtil.put(sessionInfo, "SSLNegotiatedKeyExchange", keyExchangeName);
        CollectionUtil.put(sessionInfo, "SSLNegotiatedKeyExchangeSize", "" + readContext.keyExchangeBits());

        notifyStatus(paramString);

        // The transcript is dropped; the next hello creates a new one.
        handshakeBuffer = null;

        // State 10 ends the wait in sendAppData and writeAppRecords.
        connectionState = 10;

        // Cleared so a later handshake starts with fresh state.
        readContext.helloRetried = false;

        // Reports success to the listener and the transport.
        notifyHandshakeResult(null);
    }

    /**
     * Sends fatal alert 10, reports the message and throws with its name.
     */
    private void unexpectedMessage(String type) throws Exception {
        sendAlertCode(2, 10);

        notifyStatus("Unexpected " + type + " message received from peer. Aborting.");
        throw new SftpException(276, type);
    }

    /**
     * Sends the client hello, in SSL2 format when SSL3 is enabled and TLS 1.3 is not.
     */
    private void startNegotiation() throws Exception {
        // An SSL2-format hello is used when SSL3 is enabled and TLS 1.3 is not.
        if (isSslv3Enabled() && !isTls13Enabled())
            startSsl2Hello();
        else
            startTls12Hello();
    }

    private void startSsl2Hello() throws Exception {
        // State 0 waits for the ServerHello.
        connectionState = 0;
        fragmentBuffer = null;

        // A new transcript; the hello body is added below.
        handshakeBuffer = new NtlmWriter();

        handshakeContext = newHandshakeContext();

        NtlmWriter record = new NtlmWriter();

        // placeholder for the SSL2 record length, filled in below
        record.writeShort(0);
        // Message type 1, the client hello.
        record.writeByte((byte) 1);
        // The highest enabled version at or below TLS 1.2.
        handshakeContext.helloVersion = getMaxProtocolVersion();

        record.writeShort(handshakeContext.helloVersion);

        notifyStatus(describeEnabledVersions());

        // Suites allowed by the filter and the enabled versions, as 3-byte SSL2 specs below.
        int[] cipherSuites = TlsCipherSuite.clientSuites(cipherFilter, handshakeContext.helloVersion,
                allowWeakDh, enabledProtocols, Bytes.bu);

        // A cached session id may be offered; otherwise the id is empty.
        byte[] sessionId = handshakeContext.sessionId;
        if (sessionId == null)
            sessionId = Bytes.EMPTY;

        // The lengths of cipher specs, session id and challenge come first.
        record.writeShort(cipherSuites.length * 3);
        record.writeShort(sessionId.length);
        // challenge length
        record.writeShort(16);

        // SSL2 cipher specs are 3 bytes each
        for (int i = 0; i < cipherSuites.length; i++) {
            // Each spec takes 3 bytes, so the spec length is count × 3.
            record.writeUInt24(cipherSuites[i]);
        }

        notifyStatus(describeCipherSuites(cipherSuites));

        record.writeRaw(sessionId);

        // the challenge is the last 16 bytes of the client random; the first 16 are zero
        for (int i = 0; i < 16; i++)
            handshakeContext.clientRandom[i] = 0;

        // The challenge is the last 16 bytes of the random; zeroing the first 16 makes the 32-byte
        // random equal to what a server builds by left-padding the challenge.
        record.writeRaw(handshakeContext.clientRandom, 16, 16);
        // The 2-byte header is the length after the header with the top bit set; for example 47
        // bytes gives 0x802F.
        record.writeShortAt(0, (long) (record.getLength() - 2 & 0x7fff | 0x8000));

        // The transcript gets the message without its 2-byte header, as the server records it.
        handshakeBuffer.writeRaw(record.getBuffer(), 2, record.getLength() - 2);

        // Emitted as it is, without a TLS record header.
        emitRecord(record);
        notifyStatus("ClientHello (SSL2) message sent");
    }

    /**
     * Sends a ClientHello; also used to answer a HelloRequest or a HelloRetryRequest.
     */
    private void startTls12Hello() throws Exception {
        // State 0 makes the next ServerHello acceptable.
        connectionState = 0;
        // Any half-received handshake message is discarded.
        fragmentBuffer = null;

        // after a HelloRetryRequest the transcript and context are kept
        if (handshakeBuffer == null || !isTls13Enabled()
                || handshakeContext != null && !handshakeContext.helloRetried) {
            // Kept after a TLS 1.3 HelloRetryRequest so the transcript holds the synthetic hash
            // and the context keeps the retry group and cookie; otherwise both start fresh.
            handshakeBuffer = new NtlmWriter();
            handshakeContext = newHandshakeContext();
        }

        // The legacy version field never exceeds 771.
        handshakeContext.helloVersion = getMaxProtocolVersion();

        // Before TLS 1.3, the first hello's record version is the hello version.
        if (!isTls13 && !handshakeContext.helloRetried) {
            handshakeContext.version = handshakeContext.helloVersion;
        }

        // With TLS 1.3 enabled the list is built for 772 so TLS 1.3 suites are included.
        offeredCipherSuites = TlsCipherSuite.clientSuites(cipherFilter,
                isTls13Enabled() ? 772 : (int) handshakeContext.helloVersion,
                allowWeakDh, enabledProtocols, Bytes.bu);

        notifyStatus(describeEnabledVersions());
        notifyStatus(describeCipherSuites(offeredCipherSuites));

        // Built after the suites so buildClientExtensions can check for EC suites.
        NtlmWriter message = buildClientHello();
        if (debugEnabled)
            logBytes("ClientHello", message.toByteArray());

        // Recorded in the transcript and sent.
        sendHandshakeMessage(message);
        notifyStatus("ClientHello message sent");
    }

    private NtlmWriter buildClientHello() throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 1);

        // The legacy version, at most 771.
        message.writeShort(handshakeContext.helloVersion);

        message.writeRaw(handshakeContext.clientRandom);

        // Offers the cached session id when there is one; after a retry the id was cleared.
        if (handshakeContext.sessionId != null) {
            // session id to resume
            message.writeByte(handshakeContext.sessionId.length);
            message.writeRaw(handshakeContext.sessionId);
        } else {
            message.writeByte(0);
        }
        // The suite list length is in bytes, 2 per suite.
        message.writeShort(offeredCipherSuites.length * 2);
        for (int i = 0; i < offeredCipherSuites.length; i++) {
            message.writeShort(offeredCipherSuites[i]);
        }

        // only the null compression method
        message.writeByte(1);
        // One compression method: null (0).
        message.writeByte(0);

        NtlmWriter extHolder = buildClientExtensions();
        // The extension length is written even when it is 0.
        message.writeShort(extHolder.getLength());
        if (extHolder.getLength() > 0)
            message.writeRaw(extHolder.toByteArray());
        return message;
    }

    private void writeExtension(NtlmWriter exts, int type, byte[] data,
                                int sizeBytes) {
        exts.writeShort(type);
        // The extension length covers the inner length prefix. For example, supported_versions
        // with two versions is 43, 5, 4 and then 4 bytes.
        exts.writeShort(data.length + sizeBytes);
        if (sizeBytes == 1) {
            exts.writeByte(data.length);
        } else {
            exts.writeShort(data.length);
        }
        exts.writeRaw(data);
    }

    private NtlmWriter buildClientExtensions() throws CommandException {
        NtlmWriter exts = new NtlmWriter();

        if (isTls13Enabled()) {
            NtlmWriter versions = new NtlmWriter();
            // Cleared each time so handleServerHello checks against this hello's versions.
            supportedVersions.clear();

            // Versions are listed from highest to lowest.
            versions.writeShort(772);
            supportedVersions.add(Integer.valueOf(772));
            if (isTls12Enabled()) {
                versions.writeShort(771);
                supportedVersions.add(Integer.valueOf(771));
            }
            if (isTls11Enabled()) {
                versions.writeShort(770);
                supportedVersions.add(Integer.valueOf(770));
            }
            if (isTls10Enabled()) {
                versions.writeShort(769);
                supportedVersions.add(Integer.valueOf(769));
            }
            if (isSslv3Enabled()) {
                versions.writeShort(768);
                supportedVersions.add(Integer.valueOf(768));
            }
            // supported_versions uses a 1-byte list length.
            writeExtension(exts, 43, versions.toByteArray(), 1);

            NtlmWriter supportedGroups = new NtlmWriter();
            NtlmWriter keyShareData = new NtlmWriter();
            // supported_groups lists every keyShareGroups entry; key shares are made for a subset.
            String[] factoryGroups = StringUtil.split(keyShareGroups, ",", true, false);
            // Old key agreements are dropped; the ServerHello must match one made for this hello.
            keyShares.clear();
            offeredGroupIds.clear();

            for (int i = 0; i < factoryGroups.length; i++) {
                String groupName = factoryGroups[i];
                int gid = TlsUtil.groupId(groupName);
                offeredGroupIds.add(Integer.valueOf(gid));
                supportedGroups.writeShort(gid);

                // key shares are sent for the default groups, or only for the group a HelloRetryRequest asked for
                boolean isInPreference = defaultKeyShareGroups.contains(groupName);

                // After a retry, only the group the server named gets a share, and the loop stops
                // after it.
                if (handshakeContext.helloRetried) {
                    isInPreference = gid == handshakeContext.retryGroup;
                }

                if (isInPreference) {
                    KeyAgreement ka;
                    // EC groups get a fresh key pair; FFDHE groups are set up by setUp.
                    if (isEcGroup(gid)) {
                        ka = KeyAgreement.newEcdh();
                        EcKeyAgreement ecKeyAgreement = (EcKeyAgreement) ka;
                        ecKeyAgreement.selectGroup(gid, true);
                        ecKeyAgreement.generateGroupKeyPair();
                    } else {
                        ka = KeyAgreement.newClientDh();
                        ka.setUp(false, gid, true);
                    }

                    // Kept so handleServerHello can finish the exchange with the matching object.
                    keyShares.add(ka);
                    keyShareData.writeShort(gid);
                    // Each share is a 2-byte group, a 2-byte length and the public value.
                    byte[] publicKey = ka.getPublicValueToSend();
                    keyShareData.writeShort(publicKey.length);
                    keyShareData.writeRaw(publicKey);
                    logBytes("send keyshare pbk", publicKey);

                    if (handshakeContext.helloRetried)
                        break;
                }
            }

            // Both lists use a 2-byte inner length.
            writeExtension(exts, 10, supportedGroups.toByteArray(), 2);
            writeExtension(exts, 51, keyShareData.toByteArray(), 2);

            // The cookie from the retry request goes back to the server.
            if (isTls13Enabled() && handshakeContext.helloRetried && handshakeContext.retryCookie != null)
                writeExtension(exts, 44, handshakeContext.retryCookie, 2);

            // psk_key_exchange_modes: psk_dhe_ke
            NtlmWriter pskModeData = new NtlmWriter();
            // A single mode byte with a 1-byte list length.
            pskModeData.writeByte(1);
            writeExtension(exts, 45, pskModeData.toByteArray(), 1);
        }

        // SNI is sent only for names that are not IP addresses.
        if (isHostNameLike(peerHost)) {
            // server_name with one host_name entry
            byte[] name = StringUtil.toAsciiBytes(peerHost);
            exts.writeShort(0);
            // Extension length = name + 5 (list length 2, type 1, name length 2); list length =
            // name + 3. For example, an 11-character host gives 16 and 14.
            exts.writeShort(name.length + 1 + 2 + 2);
            exts.writeShort(name.length + 1 + 2);
            exts.writeByte(0);
            exts.writeShort(name.length);
            exts.writeRaw(name);
        }

        // TLS 1.3 sends its scheme ids; otherwise TLS 1.2 pairs and EC extensions follow.
        if (isTls13Enabled()) {
            NtlmWriter signatureAlgoData = new NtlmWriter();
            String[] signatureAlgos = StringUtil.split(tls13SignatureAlgorithms, ",", true, false);
            for (int i = 0; i < signatureAlgos.length; i++) {
                signatureAlgoData.writeShort(TlsUtil.signatureSchemeId(signatureAlgos[i]));
            }
            writeExtension(exts, 13, signatureAlgoData.toByteArray(), 2);
        } else {
            // EC extensions are needed only when an EC suite is offered.
            if (TlsCipherSuite.anyEcSuite(offeredCipherSuites)) {
                // supported curves and EC point formats
                NtlmWriter supportedCurves = new NtlmWriter();
                String[] curves = StringUtil.split(namedGroups, ",", true, false);
                for (int i = 0; i < curves.length; i++) {
                    supportedCurves.writeShort(TlsUtil.groupId(curves[i]));
                }
                writeExtension(exts, 10, supportedCurves.toByteArray(), 2);

                supportedCurves.reset();
                for (int i = 0; i < compressionMethods.length; i++) {
                    supportedCurves.writeByte(compressionMethods[i]);
                }
                // EC point formats come from compressionMethods, whose one value 0 is
                // uncompressed.
                writeExtension(exts, 11, supportedCurves.toByteArray(), 1);
            }

            if (isTls12Enabled() && !StringUtil.isEmpty(tls12SignatureAlgorithms)) {
                // An empty result (no valid pairs) sends no extension.
                byte data[] = buildSignatureHashes(tls12SignatureAlgorithms);
                if (data.length > 0) {
                    exts.writeShort(13);
                    exts.writeShort(data.length + 2);
                    exts.writeShort(data.length);
                    exts.writeRaw(data);
                }
            }
        }

        // ALPN list: each entry is a 1-byte length and its bytes; the extension length is list +
        // 2.
        if (!StringUtil.isEmpty(alpnProtocols)) {
            String[] alpnList = StringUtil.split(alpnProtocols, ",", true, false);
            if (alpnList.length > 0) {
                NtlmWriter alpnExt = new NtlmWriter();
                for (int i = 0; i < alpnList.length; i++) {
                    if (alpnList[i].length() <= 255) {
                        alpnExt.writeByte((byte) (alpnList[i].length() & 0xff));
                        alpnExt.writeRaw(StringUtil.toBytes(alpnList[i]));
                    }
                }
                byte[] alpnExtData = alpnExt.toByteArray();
                exts.writeShort(16);
                exts.writeShort(alpnExtData.length + 2);
                exts.writeShort(alpnExtData.length);
                exts.writeRaw(alpnExtData);
            }
        }

        // renegotiation_info carries our last Finished verify data, empty on a first handshake.
        if (allowRenegotiation && !isTls13Enabled()) {
            // renegotiation_info
            writeExtension(exts, 65281, renegotiationExt, 1);
        }

        // The ticket is written with a single length field, which is its byte count.
        if (usingSessionTicket && sessionTicket != null) {
            exts.writeShort(57);
            exts.writeShort(sessionTicket.length);
            exts.writeRaw(sessionTicket);
        }

        // Extra bytes must already be formatted extensions; they go last.
        if (extraExtensions != null && extraExtensions.length > 0)
            exts.writeRaw(extraExtensions);
        return exts;
    }

    private void sendServerHello(TlsContext context) throws Exception {
        // The legacy field holds 771 under TLS 1.3, and the real version goes in
        // supported_versions.
        boolean isVersionTls13 = TlsContext.isTls13Version(context.version);
        NtlmWriter message = newHandshakeMessage((byte) 2);

        // TLS 1.3 puts 1.2 here and the real version in supported_versions
        if (isVersionTls13)
            message.writeShort(771);
        else
            message.writeShort(context.version);

        // The server random was made by newHandshakeContext and may carry a downgrade marker.
        message.writeRaw(context.serverRandom);

        // The session id is the fresh, resumed or echoed one chosen in handleClientHello.
        message.writeByte(context.sessionId.length);
        message.writeRaw(context.sessionId);

        int cipherSuiteIndex = context.readCipher.cipherSuite.getId();

        message.writeShort(cipherSuiteIndex);

        NtlmWriter exts = new NtlmWriter();
        // TLS 1.3 adds key_share with our group and public value, then supported_versions with the
        // chosen version.
        if (isTls13) {
            message.writeByte(context.readCipher.getCompression());
            exts.writeShort(51);
            NtlmWriter content = new NtlmWriter();
            content.writeShort(context.keyAgreement.getGroup());
            byte[] publicKey = context.keyAgreement.getPublicValueToSend();
            content.writeShort(publicKey.length);
            content.writeRaw(publicKey);
            exts.writeShort(content.getLength());
            exts.writeRaw(content.toByteArray());
            content.reset();
            content.writeShort(context.version);
            exts.writeShort(43);
            exts.writeShort(content.getLength());
            exts.writeRaw(content.toByteArray());
        } else {
            message.writeByte(context.readCipher.getCompression());
            // Pre-1.3 EC suites add the point formats extension.
            if (TlsCipherSuite.isEcSuite(cipherSuiteIndex)) {
                NtlmWriter supportedPoints = new NtlmWriter();
                for (int i = 0; i < TlsEngine.compressionMethods.length; i++)
                    supportedPoints.writeByte(TlsEngine.compressionMethods[i]);
                writeExtension(exts, 11, supportedPoints.toByteArray(), 1);
            }
        }

        // The extension block is left out entirely when it is empty.
        int extLen = exts.getLength();
        if (extLen > 0) {
            message.writeShort(extLen);
            message.writeRaw(exts.toByteArray());
        }

        // Joins the transcript before any TLS 1.3 secrets are derived.
        sendHandshakeMessage(message);

        if (debugEnabled)
            logBytes("ServerHello", message.toByteArray());
        notifyStatus("ServerHello message sent");
    }

    private void sendServerHelloDone() throws Exception {
        sendHandshakeMessage(newHandshakeMessage((byte) 14));
        notifyStatus("ServerHelloDone message sent");
    }

    private void sendCertificateRequest() throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 13);

        // certificate types: rsa_sign, dss_sign
        message.writeByte(2);
        message.writeByte(1);
        message.writeByte(2);

        // TLS 1.2 adds the signature pairs sha256-rsa and sha1-dsa with a 2-byte length.
        if (handshakeContext.isTls12()) {
            byte[] vectorData = buildSignatureHashes("sha256-rsa,sha1-dsa");

            message.writeShort(vectorData.length);

            message.writeRaw(vectorData);
        }

        // DER encoded names of the trusted CAs
        Vector rootCA = new TrustedCaList().getSubjectNames();

        // Position of the CA list length, patched after the names are written.
        int certAuthListSizePosition = message.getPosition();

        // placeholder for the list length
        message.writeShort(0);

        int totalAccumulatorSize = 0;
        for (int i = 0; i < rootCA.size(); i++) {
            byte[] caName = (byte[]) rootCA.get(i);

            // Stops adding names before the message exceeds 16384 bytes. For example, at position
            // 16300 a 90-byte name needs 92 bytes, which would pass the limit.
            if (message.getPosition() + caName.length + 2 > 16384) {
                notifyStatus("CA certificates list exceeds 16K. The list will be truncated.");
                break;
            }

            message.writeShort(caName.length);
            message.writeRaw(caName);

            totalAccumulatorSize += caName.length + 2;
        }

        // Patches the list length with the bytes actually written.
        message.writeShortAt(certAuthListSizePosition, (long) totalAccumulatorSize);

        sendHandshakeMessage(message);
        // State 3 accepts the client's Certificate next.
        connectionState = 3;
        notifyStatus("CertificateRequest message sent");
    }

    private void sendCertificateRequestTls13() throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 13);
        // The request context is echoed when one exists; otherwise its length is 0.
        int contextLen = handshakeContext.certRequestContext != null ? handshakeContext.certRequestContext.length : 0;
        message.writeByte(contextLen);
        if (contextLen > 0)
            message.writeRaw(handshakeContext.certRequestContext);

        NtlmWriter exts = new NtlmWriter();
        exts.writeShort(13);
        String[] signatureAlgos = StringUtil.split(tls13SignatureAlgorithms, ",", true, false);
        // Extension length is count × 2 + 2, and the inner list length is count × 2. For example,
        // 11 schemes give 24 and 22.
        exts.writeShort(signatureAlgos.length * 2 + 2);
        exts.writeShort(signatureAlgos.length * 2);
        for (int i = 0; i < signatureAlgos.length; i++) {
            exts.writeShort(TlsUtil.signatureSchemeId(signatureAlgos[i]));
        }

        message.writeShort(exts.getLength());
        message.writeRaw(exts.toByteArray());

        sendHandshakeMessage(message);
        notifyStatus("CertificateRequest message sent");
    }

    /**
     * Sends ChangeCipherSpec, saves the session and switches the write side to the new cipher.
     */
    private void sendChangeCipherSpec() throws Exception {
        NtlmWriter message = new NtlmWriter();

        // The body is one byte, 1.
        message.writeByte(1);

        // Sent with the old write state, before switching.
        sendRecord((byte) 20, handshakeContext.version, message);

        // The client keeps the session in its field for later resumption; the server puts it in
        // the cache.
        if (isClient) {
            session = handshakeContext.toSessionData();
            session.setHost(peerHost);
        } else {
            storeSession(handshakeContext.toSessionData());
        }

        // The server always adopts the handshake context; a client does so only when it has none
        // yet.
        if (!isClient || readContext == null) {
            readContext = handshakeContext;
        }

        readContext.writeCipher = handshakeContext.writeCipher;

        // The next record sent, the Finished, uses the new keys.
        readContext.writeCipher.activate();

        notifyStatus("ChangeCipherSpec message sent. Switching write context");
    }

    /**
     * Sends our Finished message and keeps its verify data for renegotiation.
     */
    private void sendFinished(TlsContext context) throws Exception {
        byte[] label = context.finishedLabel(true);
        NtlmWriter message = newHandshakeMessage((byte) 20);

        // Our verify data is kept for the renegotiation_info extension of the next ClientHello.
        renegotiationExt = computeFinished(context, label, true);

        message.writeRaw(renegotiationExt);

        // Sent through sendHandshakeMessage, so it joins the transcript.
        sendHandshakeMessage(message);
        notifyStatus("Finished message sent");
    }

    /**
     * Switches both directions to the TLS 1.3 application traffic keys.
     */
    private void activateApplicationKeys(TlsContext context)
            throws Exception {
        // The suites are set again by id before the application keys and IVs are installed.
        context.readCipher.setSuite(context.readCipher.cipherSuite.getId());
        context.writeCipher.setSuite(context.writeCipher.cipherSuite.getId());
        context.setClientKey(context.clientTrafficKey, context.clientTrafficIv);
        context.setServerKey(context.serverTrafficKey, context.serverTrafficIv);
        context.setIvs(context.clientTrafficIv, context.serverTrafficIv);
        // Both directions move from handshake keys to application keys at once.
        context.readCipher.activate();
        context.writeCipher.activate();
    }

    private void sendAlertCode(int level, int code)
            throws Exception {
        NtlmWriter message = new NtlmWriter(2);
        message.writeByte(level);
        message.writeByte(code);
        // The record version comes from handshakeContext, else readContext. It goes through
        // sendRecord, so it is encrypted when a write cipher is active.
        sendRecord((byte) 21, handshakeContext != null ? handshakeContext.version : readContext.version, message);
    }

    /**
     * Returns all handshake messages of the current handshake.
     */
    private byte[] handshakeMessages() {
        // A copy of the transcript so far.
        return handshakeBuffer.toByteArray();
    }

    /**
     * Sends our certificate chain; the root at the end of a longer chain is not sent.
     */
    private void sendCertificate() throws Exception {
        NtlmWriter message = newHandshakeMessage((byte) 11);

        // TLS 1.3 puts the request context first: empty for the server, echoed for a client.
        if (isTls13) {
            message.writeByte(handshakeContext.certRequestContext == null ? 0 : handshakeContext.certRequestContext.length);

            if (handshakeContext.certRequestContext != null)
                message.writeRaw(handshakeContext.certRequestContext);
        }

        // With no certificate an empty list is sent, so the peer sees no client certificate.
        if (localCertificate == null) {
            message.writeUInt24(0);
            if (handshakeContext.isClient && handshakeContext.certificateRequested) {
                notifyStatus("Client certificate is not specified.");
            }
        } else {
            NtlmWriter certChain = new NtlmWriter();

            HostKey[] chain;
            try {
                chain = localCertificate.getChain(certAlias);
            } catch (SftpException ex) {
                // sendAlert only notifies the transport; the leaf certificate alone is then sent.
                sendAlert(279, "Could not get certificate chain for our certificate");
                chain = new HostKey[]{localCertificate};
            }

            // A chain longer than one entry is sent without its last element. For example, [leaf,
            // intermediate, root] sends leaf and intermediate, and a one-element chain is sent
            // whole.
            for (int i = 0; chain != null && i < chain.length && (i != chain.length - 1 || i <= 0); i++) {
                byte[] rawCert = chain[i].encodedCertificate();
                if (rawCert != null && rawCert.length > 0) {
                    certChain.writeUInt24(rawCert.length);
                    certChain.writeRaw(rawCert);
                    // TLS 1.3 adds an empty extension block after each certificate.
                    if (isTls13)
                        certChain.writeShort(0);
                }
            }
            // The list length is the total bytes of entries, 3 bytes wide.
            message.writeUInt24(certChain.getLength());
            message.writeRaw(certChain.getBuffer(), 0, certChain.getLength());
        }

        sendHandshakeMessage(message);
        notifyStatus("Certificate sent to peer");
    }

    private void sendServerKeyExchange() throws Exception {
        switch (handshakeContext.readCipher.cipherSuite.keyExchangeKind()) {
            // Kind 2 sends a temporary RSA key only when certTooStrongForExport says the
            // certificate key is too strong.
            case 2:
                if (handshakeContext.certTooStrongForExport()) {
                    sendRsaServerKeyExchange();
                }
                break;
            // Kinds 5–10 use DH parameters.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                sendDhServerKeyExchange();
                break;
            // ECDHE kinds sign a curve point.
            case 11:
            case 12:
            case 15:
                sendEcdhServerKeyExchange();
                break;
            // Other kinds, such as plain RSA and fixed ECDH, send no ServerKeyExchange.
            default:
                break;
        }
    }

    /**
     * Sends a ServerKeyExchange with an ephemeral RSA key: modulus and exponent, each with a
     * 2-byte length, followed by the signature.
     */
    private void sendRsaServerKeyExchange() throws Exception {
        // A temporary RSA key, kept so the server can decrypt the client's pre-master secret.
        RsaPublicKey rsaPublic = TlsContext.generateExportRsaKey();

        // Leading zero bytes are stripped before the 2-byte-prefixed encoding.
        byte[] modulus = TlsContext.stripLeadingZeros(rsaPublic.tlsModulus);
        byte[] exponent = TlsContext.stripLeadingZeros(rsaPublic.tlsExponent);
        handshakeContext.setRsaKey(rsaPublic);

        NtlmWriter temp = new NtlmWriter(modulus.length + exponent.length + 4);

        temp.writeShort(modulus.length);
        temp.writeRaw(modulus);

        temp.writeShort(exponent.length);
        temp.writeRaw(exponent);

        // These bytes are what the signature covers, with the randoms in front.
        byte[] toSign = temp.toByteArray();

        NtlmWriter message = newHandshakeMessage((byte) 12);

        message.writeRaw(toSign);

        // Before TLS 1.2, RSA-signed suites use MD5SHA1 and others SHA1.
        boolean isRsa = handshakeContext.readCipher.cipherSuite.isRsaSigned();
        String hashName = isRsa ? "MD5SHA1" : "SHA1";

        // TLS 1.2: RSA follows the PRF hash (SHA256 for id 1, SHA384 for id 2); others use SHA1,
        // announced as a pair.
        if (handshakeContext.isTls12()) {
            String signSHA = "sha1";

            if (isRsa && handshakeContext.prfHashId == 1) {
                signSHA = "sha256";
                hashName = "SHA256";
            }

            if (isRsa && handshakeContext.prfHashId == 2) {
                signSHA = "sha384";
                hashName = "SHA384";
            }

            message.writeRaw(buildSignatureHashes(signSHA + (isRsa ? "-rsa" : "-dsa")));
        }

        // The signature covers client random, server random and parameters.
        byte[] signature = signKeyExchange(toSign, hashName);

        message.writeShort(signature.length);
        message.writeRaw(signature);

        sendHandshakeMessage(message);
        notifyStatus("ServerKeyExchange message with ephemeral RSA keys sent");
    }

    private void sendDhServerKeyExchange() throws Exception {
        KeyAgreement ka = KeyAgreement.newServerDh();

        // The export flag and dhKeySize choose the group.
        ka.setUp(handshakeContext.readCipher.cipherSuite.isExport(), dhKeySize, false);

        // p and Ys lose leading zeros; g is sent as it is.
        byte[] dhP = TlsContext.stripLeadingZeros(ka.getPrime());
        byte[] dhG = ka.getGenerator();
        byte[] dhYs = TlsContext.stripLeadingZeros(ka.getPublicValue());

        NtlmWriter temp = new NtlmWriter(dhP.length + dhG.length + dhYs.length + 6);
        temp.writeShort(dhP.length);
        temp.writeRaw(dhP);
        temp.writeShort(dhG.length);
        temp.writeRaw(dhG);
        temp.writeShort(dhYs.length);
        temp.writeRaw(dhYs);

        // The signed bytes are the three 2-byte-prefixed values.
        byte[] toSign = temp.toByteArray();
        NtlmWriter params = newHandshakeMessage((byte) 12);
        params.writeRaw(toSign);

        // Anonymous suites send the parameters without a signature.
        if (!handshakeContext.readCipher.cipherSuite.isAnonymous()) {
            boolean isRsa = handshakeContext.readCipher.cipherSuite.isRsaSigned();
            String hashName = isRsa ? "MD5SHA1" : "SHA1";

            if (handshakeContext.isTls12()) {
                String signSHA = "sha1";

                if (isRsa && handshakeContext.prfHashId == 1) {
                    signSHA = "sha256";
                    hashName = "SHA256";
                }

                if (isRsa && handshakeContext.prfHashId == 2) {
                    signSHA = "sha384";
                    hashName = "SHA384";
                }

                params.writeRaw(buildSignatureHashes(signSHA + (isRsa ? "-rsa" : "-dsa")));
            }

            byte[] signature = signKeyExchange(toSign, hashName);

            params.writeShort(signature.length);
            params.writeRaw(signature);
        }

        // Kept to compute the secret from the client's Yc.
        handshakeContext.keyAgreement = ka;
        sendHandshakeMessage(params);

        notifyStatus("ServerKeyExchange message with Diffie-Hellman keys sent");
    }

    private void sendEcdhServerKeyExchange() throws Exception {
        // Set up with the group in handleClientHello.
        EcKeyAgreement ka = (EcKeyAgreement) handshakeContext.keyAgreement;

        // The ephemeral key pair is made now, when the parameters are sent.
        ka.generateGroupKeyPair();

        byte[] ecdhYs = ka.getPublicValue();

        NtlmWriter rawParams = new NtlmWriter();

        // curve type: named_curve
        rawParams.writeByte(3);
        rawParams.writeShort(ka.getGroup());

        rawParams.writeByte(ecdhYs.length);
        rawParams.writeRaw(ecdhYs);

        // Signed data: curve type 3, group id, 1-byte point length and point.
        byte[] toSign = rawParams.toByteArray();

        NtlmWriter params = newHandshakeMessage((byte) 12);
        params.writeRaw(toSign);

        if (!handshakeContext.readCipher.cipherSuite.isAnonymous()) {
            String hashName = handshakeContext.readCipher.cipherSuite.isRsaSigned() ? "MD5SHA1" : "SHA1";

            // TLS 1.2 names hash 4, 5 or 2 from the PRF hash, and signature 3 for kind 11 or 1
            // otherwise; before TLS 1.2 no pair is written.
            if (handshakeContext.isTls12()) {
                int hashType;
                int sigAlgo;

                if (handshakeContext.prfHashId == 1) {
                    hashType = 4;
                    hashName = "sha256";
                } else if (handshakeContext.prfHashId == 2) {
                    hashType = 5;
                    hashName = "sha384";
                } else {
                    hashType = 2;
                    hashName = "sha1";
                }

                if (handshakeContext.readCipher.cipherSuite.keyExchangeKind() == 11) {
                    sigAlgo = 3;
                } else {
                    sigAlgo = 1;
                }

                params.writeByte(hashType);
                params.writeByte(sigAlgo);
            }

            byte[] signature = signKeyExchange(toSign, hashName);

            params.writeShort(signature.length);
            params.writeRaw(signature);
        }

        sendHandshakeMessage(params);

        notifyStatus("ServerKeyExchange message with Elliptic Curve Diffie-Hellman keys sent");
    }

    private void sendClientKeyExchange() throws Exception {
        // Dispatches on the write cipher's key exchange kind.
        switch (handshakeContext.writeCipher.cipherSuite.keyExchangeKind()) {
            case 1:
            case 2:
                sendRsaClientKeyExchange();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                sendEcdhClientKeyExchange();
                break;
            default:
                sendDhClientKeyExchange();
                break;
        }

        // The key block needs the master secret just set.
        generateKeyBlock(handshakeContext);
    }

    /**
     * Sends a random pre-master secret, starting with our version, encrypted with the server's RSA key.
     */
    private void sendRsaClientKeyExchange() throws Exception {
        // 48 random bytes, with the first two replaced by the hello version.
        byte[] secretKey = CryptoUtils.randomBytes(48);

        secretKey[0] = (byte) (handshakeContext.helloVersion >> 8);
        secretKey[1] = (byte) (handshakeContext.helloVersion & 0xff);
        // The master secret is derived before the secret is encrypted and wiped.
        setPreMasterSecret(secretKey);

        NtlmWriter clientRsaMessage = newHandshakeMessage((byte) 16);

        // Encrypts with the server's RSA key and writes the result into the message.
        handshakeContext.writeEncryptedPreMaster(secretKey, clientRsaMessage);

        sendHandshakeMessage(clientRsaMessage);
        notifyStatus("ClientKeyExchange message with encrypted pre-master-secret sent");

        // Our copy of the secret is zeroed after use.
        clearBytes(secretKey);
    }

    private void sendEcdhClientKeyExchange() throws Exception {
        // Our key pair is made on the server's group.
        handshakeContext.keyAgreement.generateKeyPair();

        byte[] clientEcdh = handshakeContext.keyAgreement.getPublicValue();

        int bufferLen = clientEcdh.length;

        NtlmWriter clientExchangeMessage = newHandshakeMessage((byte) 16);

        // The point is sent with a 1-byte length.
        clientExchangeMessage.writeByte(bufferLen);
        clientExchangeMessage.writeRaw(clientEcdh);

        sendHandshakeMessage(clientExchangeMessage);

        notifyStatus("ClientKeyExchange message with Elliptic Curve Diffie-Hellman public key sent");

        // The shared secret comes from our private key and the server's point.
        byte[] preMasterKey = handshakeContext.keyAgreement.computeSecret();

        setPreMasterSecret(preMasterKey);

        clearBytes(preMasterKey);
    }

    private void sendDhClientKeyExchange() throws Exception {
        // Made with the server's p and g.
        handshakeContext.keyAgreement.generateKeyPair();

        byte[] clientYc = handshakeContext.keyAgreement.getPublicValueToSend();

        NtlmWriter clientExchange = newHandshakeMessage((byte) 16);

        // an odd length means a leading zero byte, which is dropped
        if ((clientYc.length & 1) != 0) {
            // An odd-length value is treated as having a leading zero byte, which is dropped: for
            // example 257 bytes become 256.
            clientExchange.writeShort(clientYc.length - 1);
            clientExchange.writeRaw(clientYc, 1, clientYc.length - 1);
        } else {
            clientExchange.writeShort(clientYc.length);
            clientExchange.writeRaw(clientYc);
        }

        sendHandshakeMessage(clientExchange);
        notifyStatus("ClientKeyExchange message with Diffie-Hellman public key sent");

        byte[] preMasterKey = handshakeContext.keyAgreement.computeSecret();

        // Leading zeros are stripped from the DH secret, as on the server.
        setPreMasterSecret(TlsContext.stripLeadingZeros(preMasterKey));

        clearBytes(preMasterKey);
    }

    /**
     * Signs the handshake messages so far with our certificate's key.
     */
    private void sendCertificateVerify() throws Exception {
        // With no certificate nothing is signed or sent.
        if (localCertificate == null)
            return;

        NtlmWriter cv = newHandshakeMessage((byte) 15);

        // The transcript so far: through ClientKeyExchange before TLS 1.3, through Certificate in
        // TLS 1.3.
        byte[] sentMessages = handshakeMessages();

        logBytes("Calc certificate verify, hsMessages:", sentMessages);

        byte[] toVerify;

        // SSL3 uses its own hash with the master secret, TLS 1.3 a context string with the
        // transcript hash, and TLS 1.0 to 1.2 a transcript hash for RSA or SHA1 otherwise.
        if (handshakeContext.isSsl3()) {
            toVerify = ssl3Hash(null, handshakeContext.masterSecret, sentMessages);
        } else if (handshakeContext.isTls13()) {
            toVerify = handshakeContext.certificateVerifyContent(sentMessages, true);
        } else {
            toVerify = handshakeContext.localCertificate.keyAlgorithm() == 1 ? handshakeContext.transcriptHash(sentMessages) : CryptoUtils.getPlatformHash("SHA1").digest(sentMessages);
        }

        logBytes("Calc certificate verify, toVerify:", toVerify);

        // Signed with our certificate's private key.
        byte[] signature = handshakeContext.sign(toVerify);

        logBytes("Calc certificate verify, signature:", signature);

        // TLS 1.2 states the hash and signature pair, following the PRF hash for RSA.
        if (handshakeContext.isTls12()) {
            boolean isRsa = handshakeContext.localCertificate.keyAlgorithm() == 1;
            String signSHA = "sha1";

            if (isRsa && handshakeContext.prfHashId == 1) {
                signSHA = "sha256";
            }

            if (isRsa && handshakeContext.prfHashId == 2) {
                signSHA = "sha384";
            }

            cv.writeRaw(buildSignatureHashes(signSHA + (isRsa ? "-rsa" : "-dsa")));
        } else if (handshakeContext.isTls13()) {
            // TLS 1.3 states the scheme chosen earlier from the peer's list.
            cv.writeShort(handshakeContext.localSignatureScheme);
        }

        cv.writeShort(signature.length);
        cv.writeRaw(signature);

        sendHandshakeMessage(cv);
    }

    /**
     * Computes the verify data of a Finished message over all handshake messages so far.
     *
     * @param context - the connection context
     * @param label   - the finished label
     * @param isWrite - true for our own Finished
     * @return - the verify data
     */
    private byte[] computeFinished(TlsContext context, byte[] label,
                                   boolean isWrite) throws Exception {
        byte[] masterSec = context.masterSecret;
        // The transcript through the last recorded message.
        byte[] macData = handshakeMessages();
        logBytes("masterSecret", masterSec);
        logBytes("data for hsMessages", macData);
        // SSL3: MD5 and SHA1 over messages, sender label and master secret.
        if (context.isSsl3()) {
            return ssl3Hash(label, masterSec, macData);
        }
        // TLS 1.3: HMAC with the side's Finished key over the transcript hash.
        if (context.isTls13()) {
            byte[] hash = context.transcriptHash(macData);
            logBytes("hash", hash);
            TlsCipherSuite suite = context.finishedKeySuite(isWrite);
            logBytes("cipher hmac base key", suite.getMacKey());
            return suite.computeMac(hash);
        }
        // TLS 1.0 to 1.2: PRF over the master secret, label and transcript hash.
        byte[] hashed = context.transcriptHash(macData);

        // The write suite normally gives the verify data length, with the read suite as fallback.
        TlsCipherSuite keySuite = context.writeCipher.cipherSuite;

        if (keySuite == null)
            keySuite = context.readCipher.cipherSuite;

        // Runs readContext's PRF.
        return readContext.prf(masterSec, label, hashed, keySuite.verifyDataLength());
    }

    /**
     * SSL3 style MD5 + SHA1 hash of the handshake messages, the optional sender label and
     * the master secret.
     *
     * @param label    - sender label, may be null
     * @param secret   - the master secret
     * @param messages - the handshake messages
     * @return - MD5 hash followed by SHA1 hash
     */
    private byte[] ssl3Hash(byte[] label, byte[] secret, byte[] messages) throws Exception {
        // Both hashes are computed and joined, MD5 (16 bytes) first, then SHA1 (20 bytes).
        HashAlgorithm md5 = CryptoUtils.getPlatformHash("MD5");
        HashAlgorithm sha1 = CryptoUtils.getPlatformHash("SHA1");

        // Input: messages, then the optional label, then the secret.
        NtlmWriter combinedKeyWriter = new NtlmWriter();

        combinedKeyWriter.writeRaw(messages);

        if (label != null)
            combinedKeyWriter.writeRaw(label);

        combinedKeyWriter.writeRaw(secret);

        // Inner hash = hash(messages, label, secret, pad1); outer = hash(secret, pad2, inner).
        return TlsUtil.concat(
                hmacBlock(md5, secret, TlsCipherSuite.PAD2_MD5, hmacBlock(md5, combinedKeyWriter.toByteArray(), TlsCipherSuite.PAD1_MD5)),
                hmacBlock(sha1, secret, TlsCipherSuite.PAD2_SHA1, hmacBlock(sha1, combinedKeyWriter.toByteArray(), TlsCipherSuite.PAD1_SHA1)));
    }

    /**
     * Derives the master secret from the pre-master secret.
     *
     * @param preMasterKey - the pre-master secret
     */
    private void setPreMasterSecret(byte[] preMasterKey) throws Exception {
        logBytes("pre-master-secret", preMasterKey);
        // TLS seeds the PRF with a label and the randoms; SSL3 uses the randoms alone. Both give
        // 48 bytes.
        handshakeContext.masterSecret = handshakeContext.atLeastTls10()
                ? deriveTls12MasterSecret(preMasterKey)
                : deriveTls10MasterSecret(preMasterKey);

        logBytes("master-secret", handshakeContext.masterSecret);

        notifyStatus("Master Secret Key generated");
    }

    private byte[] deriveTls12MasterSecret(byte[] preMasterKey)
            throws Exception {
        byte[] label = TlsUtil.MASTER_SECRET_LABEL;

        byte[] rndClient = handshakeContext.clientRandom;

        logBytes("client-random", rndClient);

        byte[] rndServer = handshakeContext.serverRandom;

        logBytes("server-random", rndServer);

        // Seed = label, client random, server random.
        byte[] rnd = TlsUtil.concat(label, rndClient, rndServer);

        // The master secret is 48 bytes.
        return handshakeContext.prfWithSeed(preMasterKey, rnd, 48);
    }

    private byte[] deriveTls10MasterSecret(byte[] preMasterKey)
            throws Exception {
        byte[] rndClient = handshakeContext.clientRandom;

        logBytes("client-random", rndClient);

        byte[] rndServer = handshakeContext.serverRandom;

        logBytes("server-random", rndServer);

        // The SSL3 seed has no label.
        byte[] rnd = TlsUtil.concat(rndClient, rndServer);

        return handshakeContext.prfWithSeed(preMasterKey, rnd, 48);
    }

    /**
     * Hashes content followed by a pad.
     */
    private byte[] hmacBlock(HashAlgorithm digest, byte[] content, byte[] salt) throws CommandException {
        // Resets first, since the same digest object is reused for the inner and outer passes.
        digest.reset();
        // content then salt go in, and the digest is finished.
        digest.transform(content, 0, content.length, content, 0);
        digest.digestPart(salt, 0, salt.length);
        return CryptoUtils.finishDigest(digest);
    }

    /**
     * Hashes content, a pad and a second value.
     */
    private byte[] hmacBlock(HashAlgorithm digest, byte[] content, byte[] salt, byte[] salt2)
            throws CommandException {
        // Hashes content, salt and salt2 in that order.
        digest.reset();
        digest.transform(content, 0, content.length, content, 0);
        digest.transform(salt, 0, salt.length, salt, 0);
        digest.digestPart(salt2, 0, salt2.length);
        return CryptoUtils.finishDigest(digest);
    }

    /**
     * Creates a new context for a handshake, with a fresh random.
     */
    private TlsContext newHandshakeContext() throws Exception {
        // Each context starts with session tickets as configured and version 769 until a hello
        // sets the real one.
        TlsContext context = new TlsContext();

        context.readCipher.setSessionTickets(enableSessionTickets);
        context.writeCipher.setSessionTickets(enableSessionTickets);

        context.isClient = isClient;

        context.version = 769;

        context.localCertificate = localCertificate;

        // On renegotiation, the session id, peer certificate and master secret of the previous
        // connection are carried over.
        if (readContext != null) {
            context.sessionId = readContext.sessionId;
            context.peerCertificate = readContext.peerCertificate;
            context.masterSecret = readContext.masterSecret;
        }

        // A cached client session replaces them when it is resumable, allowed and for the same
        // host.
        if (session != null && session.isResumable() && sessionResumable && session.matchesHost(peerHost)) {
            context.sessionId = session.getId();
            context.masterSecret = session.getMasterSecret();

            notifyStatus("Resuming previous SSL session.");
        }

        // random: current time in seconds followed by 28 random bytes
        NtlmWriter utime = new NtlmWriter();

        // Random = 4 bytes of seconds since the epoch followed by 28 random bytes, 32 in all.
        utime.writeUInt32(System.currentTimeMillis() / 1000L);

        utime.writeRandom(28);

        // Only our side's random is set; the peer's comes from its hello.
        if (isClient)
            context.clientRandom = utime.toByteArray();
        else
            context.serverRandom = utime.toByteArray();
        return context;
    }

    /**
     * Derives the key block from the master secret and sets the MAC keys, cipher keys and IVs.
     */
    private void generateKeyBlock(TlsContext context) throws Exception {
        byte[] masterKey = context.masterSecret;

        TlsCipherSuite cs = context.readCipher.cipherSuite;
        // SSL3 uses no label.
        byte[] label = context.isSsl3() ? Bytes.EMPTY : TlsUtil.KEY_EXPANSION_LABEL;
        // The key block seed is server random then client random, the reverse of the master secret
        // seed.
        byte[] seed = TlsUtil.concat(context.serverRandom, context.clientRandom);

        if (cs.isAead()) {
            // AEAD key block: 2 × (key length + 4). For example, 16-byte keys give 40 bytes:
            // client key, server key, client 4-byte IV, server 4-byte IV.
            byte[] keyBlock = context.prf(masterKey, label, seed, 2 * (cs.keyLength() + 4));
            logBytes("Key Block", keyBlock);

            NtlmWriter block = new NtlmWriter(keyBlock);
            byte[] clientKey = block.readRaw(cs.keyLength());
            byte[] serverKey = block.readRaw(cs.keyLength());
            byte[] clientIv = block.readRaw(4);
            byte[] serverIv = block.readRaw(4);

            // AEAD suites use only the 4-byte implicit IVs set through setIvs.
            context.setClientKey(clientKey, Bytes.EMPTY);
            context.setServerKey(serverKey, Bytes.EMPTY);
            context.setIvs(clientIv, serverIv);
        } else {
            // 256 bytes are derived, enough for two MAC keys, two cipher keys and two IVs. For
            // example, 20 + 20 + 16 + 16 + 16 + 16 = 104.
            byte[] keyBlock = context.prf(masterKey, label, seed, 256);
            logBytes("Key Block", keyBlock);

            NtlmWriter keyStream = new NtlmWriter(keyBlock);

            byte[] clientMacKey = keyStream.readRaw(cs.hashLength());
            logBytes("Client MAC Key", clientMacKey);

            byte[] serverMacKey = keyStream.readRaw(cs.hashLength());
            logBytes("Server MAC Key", serverMacKey);

            byte[] encryptClientKey = keyStream.readRaw(cs.keyLength());

            byte[] encryptServerKey = keyStream.readRaw(cs.keyLength());

            // export ciphers derive the final keys and IVs separately
            if (cs.isExport()) {
                // Export suites make their final keys from the short keys and both randoms, client
                // first.
                byte[] rnd = TlsUtil.concat(context.clientRandom, context.serverRandom);

                encryptClientKey = context.prf(encryptClientKey, TlsUtil.CLIENT_WRITE_KEY_LABEL, rnd, cs.finalKeyLength());
                encryptServerKey = context.prf(encryptServerKey, TlsUtil.SERVER_WRITE_KEY_LABEL, rnd, cs.finalKeyLength());

                // Export IVs come from a separate PRF with an empty secret.
                keyStream = new NtlmWriter(context.prf(Bytes.EMPTY, TlsUtil.IV_BLOCK_LABEL, rnd, 2 * cs.ivLength()));
            }

            // The IVs come after the keys in the key block, or from the export block.
            byte[] clientIv = keyStream.readRaw(cs.ivLength());
            byte[] serverIv = keyStream.readRaw(cs.ivLength());

            logBytes("Client Encryption Key", encryptClientKey);

            logBytes("Server Encryption Key", encryptServerKey);

            logBytes("Client IV", clientIv);

            logBytes("server IV", serverIv);

            context.setMacKeys(clientMacKey, serverMacKey);
            context.setClientKey(encryptClientKey, clientIv);
            context.setServerKey(encryptServerKey, serverIv);
        }
    }

    private boolean isVersionEnabled(short ver) {
        if (ver == 768 && isSslv3Enabled())
            return true;
        if (ver == 769 && isTls10Enabled())
            return true;
        if (ver == 770 && isTls11Enabled())
            return true;
        if (ver == 771 && isTls12Enabled())
            return true;
        // With TLS 1.3 enabled, any TLS 1.3 version and the legacy 771 pass even when TLS 1.2
        // itself is disabled.
        if (isTls13Enabled()) {
            return TlsContext.isTls13Version(ver) || ver == 771;
        }
        return false;
    }

    /**
     * Verifies the certificates sent by the peer and lets the listener decide.
     *
     * @param hostCert - the peer's certificate
     * @param certList - the DER encoded certificates
     */
    private boolean verifyPeerCertificates(HostKey hostCert, Vector certList) throws Exception {
        // One-element arrays for extra text returned by verifyChain.
        String certVerify[] = new String[1];
        String errDesc[] = new String[1];

        Vector certChain = new Vector();
        String certBuf = "";

        // convert the chain to PEM
        for (int i = 0; i < certList.size(); i++) {
            // The chain is joined into PEM text separated by CRLF for the listener.
            if (certBuf.length() > 0)
                certBuf = certBuf + "\r\n";

            certChain.add(StringUtil.bytesToString(StringUtil.toPem((byte[]) certList.get(i), "CERTIFICATE")));

            certBuf = certBuf + (String) certChain.get(i);
        }

        // The host name is checked only by a client whose verifyOptions top bit is clear; TLS 1.2
        // signature algorithms are passed only on a TLS 1.2 client.
        int flagError = CertUtil.verifyChain(hostCert, certChain, trustAnchors, crlUrl, verifyOptions,
                isClient && (verifyOptions & 0x80000000) == 0 ? peerHost : "",
                isClient && handshakeContext.isTls12() ? tls12SignatureAlgorithms : "",
                certVerify, errDesc, checkCrl);

        // A status line reports a clean CRL check.
        if (checkCrl && flagError == 0)
            notifyStatus("CRL check OK.");

        // Extra text from verification is reported to the transport.
        if (!StringUtil.isEmpty(certVerify[0])) {
            sendAlert(280, certVerify[0]);
        }

        // Code 280 fails at once, without asking the listener.
        if (flagError == 280) {
            notifyStatus(errDesc[0]);
            throw new SftpException(280, errDesc[0]);
        }

        String checkingSideType = isClient ? "Server" : "Client";

        // Other errors are reported, and the listener still decides below.
        if (flagError != 0) {
            String errormsg = "Error verifying " + checkingSideType + " certificate: "
                    + StringUtil.toPaddedHex(flagError, 4, true) + " " + errDesc[0];

            notifyStatus(errormsg);
            sendAlert(280, errormsg);
        }

        boolean acceptedCert;
        if (isClient) {
            acceptedCert = notifyCertificateCheck(StringUtil.toBytes(certBuf), hostCert, flagError, errDesc[0]);
        } else {
            acceptedCert = notifyCertificateVerifyResult(StringUtil.toBytes(certBuf), hostCert, flagError, errDesc[0]);
        }

        // Rejection sends fatal alert 46 and aborts.
        if (!acceptedCert) {
            sendAlertCode(2, 46);
            notifyStatus(checkingSideType + " certificate validation failed. Aborting connection...");
            throw new SftpException(280, checkingSideType + " certificate validation failed. Connection aborted.");
        }
        return acceptedCert;
    }

    /**
     * Appends the MAC of the data to the record.
     */
    private void appendRecordMac(byte[] data, NtlmWriter rec,
                                 long seq, byte type) throws CommandException {
        // The MAC is appended right after the data, before any padding.
        rec.writeRaw(computeRecordMac(readContext.writeCipher, data, 0, data.length, seq, type));
    }

    /**
     * Computes the record MAC (TLS HMAC or SSL3 MAC).
     */
    private byte[] computeRecordMac(RecordCipher cipher, byte[] data,
                                    int offset, int length, long seq, byte type) throws CommandException {
        // TLS 1.0 and later use HMAC; SSL3 its own MAC.
        if (readContext.atLeastTls10()) {
            return computeTls12Mac(cipher, data, offset, length, seq, type);
        }
        return computeSsl3Mac(cipher, data, offset, length, seq, type);
    }

    /**
     * TLS MAC over sequence number, type, version, length and data.
     */
    private byte[] computeTls12Mac(RecordCipher cipher, byte[] data,
                                   int offset, int length, long seq, byte type) throws CommandException {
        // 13 header bytes: sequence 8, type 1, version 2, length 2.
        NtlmWriter content = new NtlmWriter(13 + length);

        content.writeLong(seq);
        content.writeByte(type);
        content.writeShort(readContext.version);
        content.writeShort(length);
        content.writeRaw(data, offset, length);

        return cipher.cipherSuite.computeMac(content.toByteArray());
    }

    /**
     * SSL3 MAC: hash(key + pad2 + hash(key + pad1 + seq + type + length + data)).
     */
    private byte[] computeSsl3Mac(RecordCipher cipher, byte[] data,
                                  int offset, int length, long seq, byte type) throws CommandException {
        // The SSL3 MAC has no version field.
        TlsCipherSuite cipherSuite = cipher.cipherSuite;

        byte[] macKey = cipherSuite.getMacKey();
        byte[] pad = cipherSuite.macPad1();
        // Inner input: MAC key, pad1, sequence, type, length, data.
        NtlmWriter recordWriter = new NtlmWriter(macKey.length + 8 + 1 + 2 + length + pad.length);

        recordWriter.writeRaw(macKey);
        recordWriter.writeRaw(pad);
        recordWriter.writeLong(seq);
        recordWriter.writeByte(type);
        recordWriter.writeShort(length);
        recordWriter.writeRaw(data, offset, length);

        String targetHashName = cipherSuite.hashName();
        byte[] innerHash = digestBytes(targetHashName, recordWriter.toByteArray());
        // Outer hash over MAC key, pad2 and inner hash.
        return digestBytes(targetHashName, TlsUtil.concat(macKey, cipherSuite.macPad2(), innerHash));
    }

    private static byte[] digestBytes(String hashType, byte[] data)
            throws CommandException {
        return CryptoUtils.getPlatformHash(hashType).digest(data);
    }

    private void verifyKeyExchangeSignature(byte[] keyExParams,
                                            NtlmWriter msg, String hash, boolean isPss) throws Exception {
        // Client random + server random + parameters, as the server signed them.
        byte[] signedData = TlsUtil.concat(handshakeContext.clientRandom, handshakeContext.serverRandom, keyExParams);

        // getDigest picks the hash implementation for the version.
        byte[] hashed = getDigest(hash).digest(signedData);

        // The signature has a 2-byte length prefix.
        byte[] signature = msg.readRawUnsigned(msg.readShort());

        // A failed check sends fatal alert 40 and throws.
        if (!handshakeContext.verifyHashSignature(hashed, signature, hash, isPss)) {
            sendAlertCode(2, 40);

            throw new SftpException(276, "Failed to verify key exchange signature");
        }
    }

    private byte[] signKeyExchange(byte[] keyExParams, String hash) throws Exception {
        // Same input and hashing as verifyKeyExchangeSignature.
        byte[] signedData = TlsUtil.concat(handshakeContext.clientRandom, handshakeContext.serverRandom, keyExParams);

        byte[] hashed = getDigest(hash).digest(signedData);

        return handshakeContext.sign(hashed);
    }

    /**
     * Returns 32 random bytes.
     */
    private byte[] randomSecret() {
        // Used for fresh session ids.
        return CryptoUtils.randomBytes(32);
    }

    private void clearBytes(byte[] array) {
        for (int i = 0; i < array.length; i++)
            array[i] = 0;
    }

    private void storeSession(SessionData session) {
        if (sessionStore != null)
            sessionStore.store(session);
    }

    private SessionData lookupSession(byte[] id) {
        // Without a store, no session is found.
        if (sessionStore != null)
            return sessionStore.find(id);
        return null;
    }

    // highest enabled protocol version below TLS 1.3
    private short getMaxProtocolVersion() {
        // TLS 1.3 counts as 771 here, since the legacy field stops at TLS 1.2.
        if (isTls12Enabled() || isTls13Enabled())
            return 771;
        if (isTls11Enabled())
            return 770;
        if (isTls10Enabled())
            return 769;
        if (isSslv3Enabled())
            return 768;
        // Throws when no version is enabled at all.
        throw new SftpException(278, "No supported protocol versions enabled");
    }

    // lowest enabled protocol version
    private short getMinProtocolVersion() {
        // Returns the lowest enabled version, with TLS 1.3 counted as 771.
        if (isSslv3Enabled())
            return 768;
        if (isTls10Enabled())
            return 769;
        if (isTls11Enabled())
            return 770;
        if (isTls12Enabled() || isTls13Enabled())
            return 771;
        throw new SftpException(278, "No supported protocol versions enabled");
    }

    private String versionName(short version) {
        switch (version) {
            case 768:
                return "SSL3.0";
            case 769:
                return "TLS1.0";
            case 770:
                return "TLS1.1";
            case 771:
                return "TLS1.2";
            case 772:
                return "TLS1.3";
            default:
                return "Unknown SSL/TLS version";
        }
    }

    /**
     * Picks the highest enabled version up to TLS 1.2 that does not exceed the client's.
     */
    private short negotiateVersion(short clientVersion) throws Exception {
        // Versions below 768 (SSL2) are rejected.
        if (clientVersion < 768) {
            throw new SftpException(278, "SSL 2.0 not supported");
        }
        // Offers above 771 are capped, since TLS 1.3 is chosen through supported_versions.
        if (clientVersion > 771)
            clientVersion = 771;

        // Each step lowers the version while it and all higher versions are disabled. For example,
        // a client offering 771 with only TLS 1.0 and 1.1 enabled ends at 770.
        if (clientVersion > 770 && !isTls12Enabled() && !isTls13Enabled())
            clientVersion = 770;

        if (clientVersion > 769 && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
            clientVersion = 769;

        if (clientVersion > 768 && !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
            clientVersion = 768;

        // SSL3 must itself be enabled.
        if (clientVersion == 768 && !isSslv3Enabled()) {
            sendAlertCode(2, 40);

            throw new SftpException(276,
                    "Client wants SSL3 protocol and it's disabled, or both SSL3 and TLS1 are disabled");
        }
        // A version below the lowest enabled one fails with alert 40. For example, a client at 769
        // with only TLS 1.2 enabled is refused.
        if (clientVersion < getMinProtocolVersion()) {
            sendAlertCode(2, 40);

            throw new SftpException(276,
                    "Client wants " + versionName(clientVersion) +
                            " protocol, but the lowest enabled protocol is " +
                            versionName(getMinProtocolVersion()));
        }
        return clientVersion;
    }

    /**
     * Returns true for a non-empty name that is not an IPv4 or full IPv6 address (SNI needs a host name).
     */
    static boolean isHostNameLike(String subjectID) {
        // Null or empty names get no SNI.
        if (subjectID == null || subjectID.length() == 0)
            return false;

        // A dotted IPv4 address with each part from 0 to 255.
        String ipAddr = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        // Only the full eight-group IPv6 form in lower-case hex matches; other forms count as host
        // names.
        String ip6Addr = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

        if (subjectID.matches(ipAddr))
            return false;
        if (subjectID.matches(ip6Addr))
            return false;

        return true;
    }

    /**
     * Converts a list like "sha256-rsa,sha1-dsa" to TLS 1.2 (hash, signature) byte pairs.
     */
    static byte[] buildSignatureHashes(String input) {
        // Entries are split on commas, then on "-" into hash and signature names.
        String algorithms[] = StringUtil.split(input, ",", true, true);
        DigestCalculator calculator = new DigestCalculator();

        for (int i = 0; i < algorithms.length; i++) {
            String bits[] = StringUtil.split(algorithms[i], "-", true, true);

            // Entries without exactly two parts are skipped.
            if (bits.length != 2)
                continue;
            int hashCode = -1;
            int signatureValue = -1;

            String firstPart = bits[0].trim().toLowerCase();
            String secondPart = bits[1].trim().toLowerCase();

            // Hash names map to TLS 1.2 hash codes 0–6, and "all" to 255.
            if (firstPart.equals("none"))
                hashCode = 0;
            else if (firstPart.equals("md5"))
                hashCode = 1;
            else if (firstPart.equals("sha1"))
                hashCode = 2;
            else if (firstPart.equals("sha224"))
                hashCode = 3;
            else if (firstPart.equals("sha256"))
                hashCode = 4;
            else if (firstPart.equals("sha384"))
                hashCode = 5;
            else if (firstPart.equals("sha512"))
                hashCode = 6;
            else if (firstPart.equals("all"))
                hashCode = 255;

            // Signature names map to codes 0–3, and "all" to 255.
            if (secondPart.equals("anonymous"))
                signatureValue = 0;
            else if (secondPart.equals("rsa"))
                signatureValue = 1;
            else if (secondPart.equals("dsa"))
                signatureValue = 2;
            else if (secondPart.equals("ecdsa"))
                signatureValue = 3;
            else if (secondPart.equals("all"))
                signatureValue = 255;

            // Unknown names drop the entry. For example, "sha256-rsa,sha1-dsa" gives bytes 4 1 2
            // 2.
            if (hashCode >= 0 && signatureValue >= 0) {
                calculator.append(new byte[]{(byte) hashCode, (byte) signatureValue});
            }
        }

        return calculator.toByteArray();
    }

    /**
     * Returns the hash name for the hash byte of a TLS 1.2 signature and hash id.
     */
    static String hashNameForId(int hashId) {
        // Takes the high byte of the 2-byte value.
        hashId = (hashId & 0xff00) >> 8;

        // Codes 0 and 255 and unknown codes give an empty name, so callers fall back to their own
        // default hash.
        if (hashId == 0)
            return "";
        if (hashId == 1)
            return "MD5";
        if (hashId == 2)
            return "SHA1";
        if (hashId == 3)
            return "SHA224";
        if (hashId == 4)
            return "SHA256";
        if (hashId == 5)
            return "SHA384";
        if (hashId == 6)
            return "SHA512";
        if (hashId == 255)
            return "";
        return "";
    }

    static String describeCipherSuites(int[] cipherSuites) {
        StringBuffer buff = new StringBuffer();

        buff.append("Cipher Suites:\r\n    ");

        for (int i = 0; i < cipherSuites.length; i++) {
            if (i > 0)
                buff.append(";\r\n    ");

            buff.append(TlsCipherSuite.nameOf(cipherSuites[i]));
        }

        return buff.toString();
    }

    static String describeVersion(int version) {
        StringBuffer buff = new StringBuffer();

        buff.append("Selected TLS Version: ");
        switch (version) {
            case 768:
                buff.append("SSL3.0");
                break;
            case 769:
                buff.append("TLS1.0");
                break;
            case 770:
                buff.append("TLS1.1");
                break;
            case 771:
                buff.append("TLS1.2");
                break;
            default:
                // Values other than the four listed are checked against TLS 1.3 versions before
                // being reported as unknown.
                if (TlsContext.isTls13Version((short) (version & 0xffff))) {
                    buff.append("TLS1.3");
                    break;
                }
                buff.append("Unknown (" + version + ")");
                break;
        }
        return buff.toString();
    }

    String describeEnabledVersions() {
        StringBuffer buff = new StringBuffer();
        buff.append("Enabling TLS versions: ");
        if (isTls13Enabled())
            buff.append("TLS1.3 ");
        if (isTls12Enabled())
            buff.append("TLS1.2 ");
        if (isTls11Enabled())
            buff.append("TLS1.1 ");
        if (isTls10Enabled())
            buff.append("TLS1.0 ");
        if (isSslv3Enabled())
            buff.append("SSL3.0");

        return buff.toString();
    }

    void logDebugMessage(String msg) {
        if (!debugEnabled)
            return;

        // Sent as a status message with a "==" prefix.
        notifyStatus("==" + msg);
    }

    /**
     * Logs a hex dump of the data when debugging is enabled.
     */
    void logBytes(String name, byte[] data) {
        if (!debugEnabled)
            return;

        // Header: name and byte count.
        String header = "==" + name + "==(" + data.length + " bytes)\r\n";

        String hexDigits = "0123456789ABCDEF";
        String paddedBytes = "";

        for (int i = 0; i < data.length; i++) {
            // Two hex digits and a space per byte.
            header = header + hexDigits.charAt((data[i] & 0xff) >> 4) + hexDigits.charAt(data[i] & 0xf) + " ";

            // Printable ASCII (32–126) is shown as itself, other bytes as '.'.
            if (data[i] >= 32 && data[i] <= 126)
                paddedBytes = paddedBytes + (char) data[i];
            else
                paddedBytes = paddedBytes + '.';

            // A line holds 16 bytes, followed by its text column.
            if ((i + 1) % 16 == 0) {
                header = header + "    " + paddedBytes + "\r\n";
                paddedBytes = "";
            }
        }
        if (paddedBytes.length() > 0) {
            // A short last line is padded with 3 spaces per missing byte so the text column lines
            // up.
            for (int i = 0; i < 16 - paddedBytes.length(); i++)
                header = header + "   ";
            header = header + "    " + paddedBytes;
        }

        notifyStatus(header);
    }

    /**
     * Logs a record (and its decrypted form) when tracing is enabled.
     */
    void logRecord(NtlmWriter record, NtlmWriter decryptoRecord, boolean sending) {
        if (!traceEnabled)
            return;
        byte[] bytes = record.toByteArray();
        // The decrypted form is empty when none was given.
        byte[] decryptedBytes = decryptoRecord != null ? decryptoRecord.toByteArray() : Bytes.EMPTY;
        LoadState header = new LoadState();
        LoadState content = new LoadState();

        // The first byte of the record is the content type.
        byte contentType = bytes[0];

        if (contentType == 22) {
            // The handshake type sits after the 5-byte record header.
            byte handshakeType = bytes[5];

            switch (handshakeType) {
                case 0:
                    content.appendString("Handshake Protocol: Hello Request");
                    break;
                case 1:
                    content.appendString("Handshake Protocol: Client Hello");
                    break;
                case 2:
                    content.appendString("Handshake Protocol: Server Hello");
                    break;
                case 4:
                    content.appendString("Handshake Protocol: New Session Ticket");
                    break;
                case 6:
                    content.appendString("Handshake Protocol: Hello Retry Request");
                    break;
                case 8:
                    content.appendString("Handshake Protocol: Encrypted Extensions");
                    break;
                case 11:
                    content.appendString("Handshake Protocol: Certificate");
                    break;
                case 12:
                    content.appendString("Handshake Protocol: Server Key Exchange");
                    break;
                case 13:
                    content.appendString("Handshake Protocol: Certificate Request");
                    break;
                case 14:
                    content.appendString("Handshake Protocol: Server Hello Done");
                    break;
                case 15:
                    content.appendString("Handshake Protocol: Certificate Verify");
                    break;
                case 16:
                    content.appendString("Handshake Protocol: Client Key Exchange");
                    break;
                case 20:
                    content.appendString("Handshake Protocol: Finished");
                    break;
                default:
                    content.appendFormat("Handshake Protocol: Unknown (%d)", new Object[]{Integer.valueOf(handshakeType)});
                    break;
            }
        } else if (contentType == 20) {
            content.appendString("ChangeCipherSpecProtocol: ChangeCipherSpec");
        } else if (contentType == 21) {
            content.appendString("Alert");
        } else if (contentType == 23) {
            content.appendString("Application Data Protocol: Application Data");
        } else {
            content.appendFormat("Unknown SSL Content Type (%d)", new Object[]{Integer.valueOf(contentType)});
        }

        // The size reported is the decrypted size when there is one, otherwise the record size.
        header.appendFormat("[TLS] %s %s (%d bytes)\r\n", sending ? "Outgoing" : "Incoming", content.getText(),
                Integer.valueOf(decryptedBytes.length > 0 ? decryptedBytes.length : bytes.length));

        if (decryptoRecord != null) {
            header.appendHexDump(decryptedBytes);
            header.appendFormat("\r\n-----Decrypted (%d bytes)-----\r\n", new Object[]{Integer.valueOf(bytes.length)});
        }

        header.appendHexDump(bytes);
        notifyStatus(header.getText());
    }

    /**
     * Returns true for the elliptic curve groups (secp256r1, secp384r1, secp521r1, x25519, x448).
     */
    public static boolean isEcGroup(int group) {
        // Group ids 23, 24, 25, 29 and 30 use EC key agreement; others are treated as FFDHE.
        return group == 23 || group == 24 || group == 25 || group == 29 || group == 30;
    }

    public static String validateTls12SignatureAlgorithms(String algo) {
        if (algo == null)
            return "";
        String trimmed = algo.trim();
        if (trimmed.length() == 0)
            return "";

        // Each entry must be a "hash-signature" pair of known names, or the whole value is
        // rejected.
        String[] list = StringUtil.split(trimmed, ",", true, false);
        for (int i = 0; i < list.length; i++) {
            String[] algorithms = StringUtil.split(list[i], "-", true, false);
            if (algorithms.length != 2) {
                throw new SftpException(202, "Invalid TLS12SignatureAlgorithms value '" + list[i] + "'.");
            }
            String hash = algorithms[0].trim().toLowerCase();
            String sig = algorithms[1].trim().toLowerCase();

            // The names allowed are those buildSignatureHashes understands.
            if (!(hash.equals("none") || hash.equals("md5") || hash.equals("sha1")
                    || hash.equals("sha224") || hash.equals("sha256")
                    || hash.equals("sha384") || hash.equals("sha512") || hash.equals("all"))
                    || !(sig.equals("anonymous") || sig.equals("rsa") || sig.equals("dsa")
                    || sig.equals("ecdsa") || sig.equals("all"))) {
                throw new SftpException(202, "Invalid TLS12SignatureAlgorithms value '" + list[i] + "'.");
            }
        }

        // The trimmed value is returned; null or blank gives "".
        return trimmed;
    }

    public static String validateTls13SignatureAlgorithms(String algo) {
        if (algo == null)
            return "";
        String trimmed = algo.trim();
        if (trimmed.length() == 0)
            return "";

        String[] list = StringUtil.split(trimmed, ",", true, false);
        for (int i = 0; i < list.length; i++) {
            // Each entry is checked with String.contains against the joined list of known scheme
            // names.
            if (!"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448"
                    .contains(list[i])) {
                throw new SftpException(202, "Invalid TLS13SignatureAlgorithms value '" + list[i] + "'.");
            }
        }

        return trimmed;
    }

    public static String validateSupportedGroups(String algo, boolean isTls13) {
        if (algo == null)
            return "";
        String trimmed = algo.trim();
        if (trimmed.length() == 0)
            return "";

        String list[] = StringUtil.split(trimmed, ",", true, false);
        // TLS 1.3 allows the ten ECDHE and FFDHE groups; earlier versions only the three secp
        // curves.
        String factoryGroups = isTls13
                ? "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192"
                : "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
        for (int i = 0; i < list.length; i++) {
            // Each entry is checked with String.contains against the joined list for the version.
            if (!factoryGroups.contains(list[i])) {
                throw new SftpException(202, "Invalid TLSSupportedGroups value '" + list[i] + "'.");
            }
        }

        return trimmed;
    }
}
