/*
 * Runs both ends of an SSH-2 connection over one socket; the server flag is set when a socket is
 * passed in, and many methods branch on it to fill either the client-side or the server-side field
 * names. Connecting runs startTransport for the version lines and then doKeyExchange, which sends
 * KEXINIT and reads packets through dispatchPacket until NEWKEYS sets kexState to 4; the
 * algorithm-specific steps are empty hooks that subclasses override. writePacket and readPacket
 * frame, MAC and encrypt each direction with its own cipher, MAC and sequence number, installed by
 * installKeys. Channels sit in a table keyed by their local id as text, and every packet read
 * while waiting for a reply also goes through dispatchPacket.
 */
package ValvoTo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SSH transport and connection layers shared by the client (SshClient) and the server side
 * (ServerConnection): version exchange, the binary packet protocol with AES-CTR and HMAC-SHA2,
 * key exchange, and channels. Outgoing packets are made by newPacket with room for the packet
 * length and padding length; received packets hold the payload only, read past the type byte.
 */
public class SshSession {
    /**
     * EMPTY_HANDLE is the same array object as EMPTY_BYTES.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] EMPTY_HANDLE = EMPTY_BYTES;

    /** The default line ends of SFTP text transfers. */
    protected static final class bytes {
        static final byte[] DEFAULT_SERVER_EOL = {'\n'};
        /**
         * The platform line separator, encoded as ASCII bytes.
         */
        static final byte[] DEFAULT_LOCAL_EOL = System.lineSeparator().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Our preference order; sent in KEXINIT and passed to pick as our list.
     */
    private static final String[] KEX = {"curve25519-sha256", "curve25519-sha256@libssh.org", "ecdh-sha2-nistp256",
            "ecdh-sha2-nistp384", "ecdh-sha2-nistp521", "diffie-hellman-group-exchange-sha256", "diffie-hellman-group14-sha256",
            "diffie-hellman-group14-sha1"};
    /**
     * The host key algorithms a client offers; a server offers hostKeyAlgorithms() instead,
     * derived from its own key.
     */
    private static final String[] HOST_KEY_ALGS = {"ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
            "ecdsa-sha2-nistp521", "rsa-sha2-512", "rsa-sha2-256", "ssh-rsa"};
    private static final String[] CIPHERS = {"aes256-ctr", "aes192-ctr", "aes128-ctr"};
    private static final String[] MACS = {"hmac-sha2-256", "hmac-sha2-512", "hmac-sha1"};
    private static final String[] COMPRESSION = {"none"};

    /** Packets outgoing, with 5 bytes of header before the message type. */
    private static final class Outgoing extends NtlmWriter {
    }

    /**
     * lock and syncRoot are the same object; waitForSignal waits on it.
     */
    public final Object lock = new Object();
    protected final Object sessionLock = new Object();
    protected final Object connectionLock = new Object();
    protected final Object syncRoot = lock;
    protected final Object owner;
    protected Object target;
    /**
     * Keyed by the channel's local id written as a decimal string, the form channelOf and
     * freeChannelId look up.
     */
    protected Hashtable channels = new Hashtable();
    protected int nextChannelId = 0;

    // key exchange state: 0 none, 1 KEXINIT exchanged, 2 group received, 3 reply done, 4 new keys in force
    protected int kexState = 0;
    protected String kexAlgorithm = "";
    protected String serverHostKeyAlgorithm = "";
    protected boolean authenticated = false;
    /**
     * True while a key exchange after the first one is running.
     */
    protected boolean reexchanging = false;
    protected boolean initialKexDone = false;
    /**
     * Set when the peer announced a guessed first key exchange packet whose guess differs from the
     * algorithm agreed.
     */
    protected boolean firstPacketPending = false;
    protected boolean deferNewKeys = false;
    protected boolean useDhProvider = false;
    protected boolean useFipsApi = false;
    protected boolean fipsMode = false;
    protected boolean gssapiAvailable = false;
    protected boolean waitEnabled = true;
    protected boolean disconnecting = false;
    protected boolean autoCloseStreams = true;
    protected boolean fixedSize = false;
    protected String rootPath = "/";
    protected String versionString = "SSH-2.0-ValvoTo_SSH";

    // client side names
    protected String sentVersion = "", receivedVersion = "";
    protected byte[] clientKexInit, serverKexInit;
    protected String clientCipher = "", serverCipher = "", clientMac = "", serverMac = "";
    protected String clientCompression = "none", serverCompression = "none";
    protected byte[] clientKey, serverKey, clientIv, serverIv, clientMacKey, serverMacKey;
    protected BigInteger dhPrime, dhGenerator, dhPrivate, dhClientPublic, dhServerPublic, sharedSecret;
    protected HashAlgorithm kexHash;
    protected EcKeyPair ecdhKeyPair;
    protected byte[] clientEphemeralKey, serverEphemeralKey;
    /**
     * The preferred group size a client puts in the exchange hash for group exchange.
     */
    protected int preferredDhGroupBits = 2048;

    // server side names
    protected String localVersionString = "", remoteVersionString = "";
    protected String clientEncryption = "", serverEncryption = "", clientHmac = "", serverHmac = "";
    protected byte[] clientSecret, serverSecret;
    protected BigInteger dhP, dhG, dhX, dhF, dhE, dhPub;
    protected HashAlgorithm hashAlgorithm;
    protected EcKeyPair ecKeyPair;
    /**
     * The group sizes a server writes into the exchange hash for group exchange.
     */
    protected int minGroupSize = 1024, preferredGroupSize = 2048, maxGroupSize = 8192;

    /**
     * True exactly when the constructor got a socket.
     */
    private final boolean server;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean connected;
    private String remoteHost = "";
    private int remotePort = 0;
    private int defaultPort = 22;
    /**
     * Seconds; 0 disables the connect, read and idle timeouts.
     */
    private int timeout = 60;
    private int logLevel = 1;
    private String charset = "UTF-8";
    private String pathEncoding = "UTF8";
    private String[] serverAlgorithms = HOST_KEY_ALGS;
    private HostKey hostCert;
    private PrivateKey signingKey;
    private PublicKey signingPublicKey;
    /**
     * The host key blob K_S that computeExchangeHash writes; empty until setExchangeC gives it.
     */
    private byte[] exchangeC = EMPTY_BYTES;
    /**
     * sessionId is the hash of the latest exchange; firstSessionId keeps the first one for the
     * whole connection.
     */
    private byte[] sessionId, firstSessionId;
    private byte[] ourKexInit, peerKexInit;
    private int requestIdCounter;
    /**
     * Serializes writePacket and the swap of the outgoing cipher and MAC so a packet is never sent
     * half under old and half under new keys.
     */
    private final Object writeLock = new Object();

    // the two directions of the binary packet protocol
    private Cipher inCipher, outCipher;
    private Mac inMac, outMac;
    /**
     * 8 while unencrypted, 16 once AES keys are installed; padding and the first read use it.
     */
    private int inBlock = 8, outBlock = 8;
    /**
     * Count every packet from the start of the connection, encrypted or not, and feed each MAC;
     * int overflow wraps as the protocol's 32-bit counter does.
     */
    private int inSeq, outSeq;
    /**
     * Scratch buffer for the first block of each received packet.
     */
    private final byte[] header = new byte[64];
    /**
     * Time of the last packet read or written; pollEvent's idle timeout measures from it.
     */
    private long lastTraffic;
    /**
     * After our DISCONNECT a failed read is taken as the peer closing, not an error.
     */
    private boolean disconnectSent;

    /**
     * initChannelsHook runs inside this constructor, before a subclass's own field initializers
     * have run.
     */
    public SshSession(Object target, Socket socket, Object owner) {
        this.target = target;
        this.owner = owner;
        this.server = socket != null;
        this.socket = socket;
        initChannelsHook();
    }

    // ---- hooks the client and server sides override

    protected void initChannelsHook() {
    }

    public void bindTransport(Object target) {
        this.target = target;
    }

    public void setReporter(Object reporter) {
        this.target = reporter;
    }

    /**
     * Closes the connection if open, drops all channels, restarts channel ids at 0 and returns the
     * transport to its unencrypted start state.
     */
    public void reset() {
        if (isConnected()) {
            setConnected(false);
        }
        channels.clear();
        nextChannelId = 0;
        resetTransport();
    }

    /**
     * Each known name returns its value when read and is set otherwise; a set returns "".
     * SSHKeyExchangeAlgorithms and KeyExchangeAlgorithm can only be read: setting them falls
     * through to the last branch and throws 101, as does any unknown name.
     */
    protected String configure(ConnectionSetting setting) {
        if (setting.is("LogLevel")) {
            if (setting.isGet()) return "" + logLevel;
            logLevel = setting.getIntValue();
        } else if (setting.is("Timeout")) {
            if (setting.isGet()) return "" + timeout;
            timeout = setting.getIntValue();
        } else if (setting.is("SSHHost") || setting.is("RemoteHost")) {
            if (setting.isGet()) return remoteHost;
            remoteHost = setting.getValue();
        } else if (setting.is("SSHPort") || setting.is("RemotePort")) {
            if (setting.isGet()) return "" + remotePort;
            remotePort = setting.getIntValue();
        } else if (setting.is("SSHKeyExchangeAlgorithms") && setting.isGet()) {
            return String.join(",", KEX);
        } else if (setting.is("KeyExchangeAlgorithm") && setting.isGet()) {
            return kexAlgorithm;
        } else {
            throw new SftpException(101, "Unknown configuration setting: " + setting.getName() + ".");
        }
        return "";
    }

    public String config(String text) {
        return configure(new ConnectionSetting(text));
    }

    /**
     * The client's list always decides: a server passes the peer's list as the preferred one, a
     * client its own.
     */
    protected String negotiateAlgorithm(String[] peerList, String[] ourList) {
        return server ? getBestAlgorithm(ourList, peerList) : getBestAlgorithm(peerList, ourList);
    }

    /**
     * Client side: called by handleKexInit once the algorithms are agreed, to start the chosen
     * exchange.
     */
    protected void startKeyExchange(NtlmWriter peerKexInit) {
    }

    /**
     * Server side counterpart of startKeyExchange, called at the same point.
     */
    protected void initKeyExchange(NtlmWriter peerKexInit) {
    }

    protected void initCompression() {
    }

    /**
     * Client side: called when the peer's NEWKEYS arrives, just before kexState becomes 4.
     */
    protected void receiveNewKeys() {
    }

    /**
     * Server side counterpart of receiveNewKeys.
     */
    protected void activateClientKeys() {
    }

    public void sendVersionString(String value) {
    }

    public void readVersionString(String value) {
    }

    /**
     * setClientKexInit and setServerKexInit receive the KEXINIT payloads that sendKexInit and
     * handleKexInit store, one from each side.
     */
    public void setClientKexInit(byte[] value) {
    }

    public void setServerKexInit(byte[] value) {
    }

    /**
     * Client side: setDhX passes our public value g^x mod p here.
     */
    public void setDhModulus(BigInteger value) {
    }

    /**
     * Server side: setDhX passes our public value here.
     */
    public void setDhPublicKey(BigInteger value) {
    }

    /**
     * Called by computeExchangeHash on the client side before hashing.
     */
    public void computeSharedKey() {
    }

    /**
     * Called first by prepareSharedSecret.
     */
    public void computeKeyExchangeSecret() {
    }

    protected boolean isKexComplete() {
        // Only NEWKEYS in dispatchPacket sets state 4.
        return kexState == 4;
    }

    public boolean isAuthDone() {
        return authenticated;
    }

    public String getRemoteBanner() {
        return "";
    }

    protected void logDebugLine(String line) {
    }

    public void onMessage(int code, String message, String language) {
    }

    public void onAuthMessage(int kind, String message, String language) {
    }

    public void onServerError(int code, String description) {
    }

    public void onErrorReply(int error, String description) {
    }

    public void onClosed(int status, String description) {
    }

    public void onDisconnect(int reason, String message) {
    }

    public void onDisconnected(int reason, String message) {
    }

    public void onTerminalEvent(String sessionId, int event, String mask, String value) {
    }

    protected void onChannelOpened(SshChannel channel) {
    }

    protected void onChannelClosed(SshChannel channel) {
    }

    protected void onChannelEof(SshChannel channel) {
    }

    protected void notifyChannelReady(SshChannel channel) {
    }

    /** Channel data arrive here, read up to the data string. */
    protected void onChannelData(SshChannel channel, NtlmWriter data) {
        // By default data packets go on to the one-argument onChannelRequest hook, so a subclass
        // overriding that hook sees them too.
        onChannelRequest(channel, data);
    }

    protected void onChannelRequest(SshChannel channel, NtlmWriter data) {
    }

    protected void onChannelRequest(SshChannel channel, String request, NtlmWriter value, boolean[] accept) {
    }

    protected void onChannelCommand(SshChannel channel, String command, NtlmWriter data, boolean[] reply) {
        // Called by dispatchPacket for each CHANNEL_REQUEST on a known channel; accept[0] decides
        // between SUCCESS and FAILURE when a reply is wanted, and it stays false unless a subclass
        // sets it.
        onChannelRequest(channel, command, data, reply);
    }

    protected void onChannelMessage(SshChannel channel, String type, NtlmWriter data) {
    }

    protected void onChannelSignal(SshChannel channel, String signal, NtlmWriter value) {
    }

    /**
     * allow[0] starts false, so every incoming channel open is refused unless a subclass accepts
     * it.
     */
    protected void onChannelOpen(String type, String originatingHost, byte[] originatingIp, boolean[] allow) {
    }

    // ---- simple state

    public boolean isConnected() {
        // Needs the flag and a socket that is still open; a closed socket makes this false even
        // before closeSession runs.
        return connected && socket != null && !socket.isClosed();
    }

    public void setConnected(boolean connect) {
        // Connecting runs the transport and key exchange; disconnecting closes the socket, drops
        // channels and notifies the listeners.
        if (connect) {
            resetAlgorithms();
        } else {
            closeSession(false, true);
        }
    }

    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String host) { remoteHost = host; }
    /**
     * A port of 0 or below falls back to defaultPort, 22 unless changed.
     */
    public int getRemotePort() { return remotePort > 0 ? remotePort : defaultPort; }
    public void setRemotePort(int port) { remotePort = port; }
    public void setDefaultPort(int port) { defaultPort = port; }
    public void setTimeout(int seconds) { timeout = seconds; }
    public int getTimeout() { return timeout; }
    public int getLogLevel() { return logLevel; }
    public void setLogLevel(int level) { logLevel = level; }
    public boolean getLogFormat() { return isLogSftpFileData(); }
    /**
     * File data are logged only at log level 4 and above.
     */
    public boolean isLogSftpFileData() { return logLevel > 3; }
    public String getCharset() { return charset; }
    public void setCharset(String value) { charset = value; }
    public String getPathEncoding() { return pathEncoding; }
    public void setPathEncoding(String value) { pathEncoding = value; }
    public String getVersionString() { return versionString; }
    public void setServerVersion(String value) { versionString = value; }
    public String[] getServerAlgorithmsArray() { return serverAlgorithms; }
    public void setServerAlgorithmsArray(String[] value) { serverAlgorithms = value; }
    public void setExpectedHostKeyFlag(boolean value) { firstPacketPending = false; }
    /**
     * Only takes effect after the first key exchange; before it reexchanging stays false.
     */
    public void setKexActive(boolean value) { reexchanging = value && initialKexDone; }
    public void setKeepAlive(boolean value) { }
    public void setAutoFlush(boolean value) { }
    public void setEventsEnabled(boolean value) { waitEnabled = value || waitEnabled; }
    public Hashtable getChannels() { return channels; }
    public String getConnectionId() { return "" + owner; }
    public String getSessionName() { return "" + owner; }
    public String getServicePrincipal() { return ""; }
    public int getMaxChannels() { return 1024; }
    public int getMaxChannelCount() { return getMaxChannels(); }
    public int getWindowSize() { return 2 * 1024 * 1024; }
    public int getMaxWindowSize() { return getWindowSize(); }
    public int getMaxPacketSize() { return 32768; }
    public Thread getEventThread() { return null; }
    public byte[] getSessionId() { return sessionId; }
    public byte[] getFirstSessionId() { return firstSessionId; }
    public void setExchangeC(byte[] hostKeyBlob) { exchangeC = hostKeyBlob; }
    /**
     * Request ids start at 1 and are not synchronized.
     */
    public int nextRequestId() { return ++requestIdCounter; }
    /**
     * Packets other than key exchange may go out only once the new keys are in force.
     */
    public boolean canSend() { return isKexComplete(); }

    public SshChannel getChannel(String id) {
        SshChannel ch = (SshChannel) CollectionUtil.get(channels, id);
        // Throws 1021 for an unknown id rather than returning null, unlike channelOf.
        if (ch == null) throw new SftpException(1021, "No such channel: " + id + ".");
        return ch;
    }

    protected int compareText(String a, String b) {
        return a.compareToIgnoreCase(b);
    }

    public void log(int level, String message, String type) {
        // A message shows when its level is at most the current level; logInfo below needs level 2
        // or more.
        if (level <= logLevel) logDebugLine(message);
    }

    public void logInfo(String message) {
        if (logLevel >= 2) logDebugLine(message);
    }

    public void reportError(int code, String message) {
        onErrorReply(code, message);
    }

    public void resetStatus() {
    }

    public void beginOperation() {
    }

    public void finishOperation() {
    }

    public void finishAction() {
    }

    public void processPendingMessages() {
    }

    public void pollPendingMessages(int count) {
        // Stops early if the connection drops; each pass handles at most one packet or returns
        // after a short poll.
        for (int i = 0; i < count && isConnected(); i++) waitForEvent();
    }

    public void pump() {
        waitForEvent();
    }

    public void processEvents() {
        waitForEvent();
    }

    void checkKeepAlive(int timeout) throws SftpException {
        if (isConnected() && isKexComplete()) {
            // Sends IGNORE (type 2) with an empty string, only once keys are in force; the peer
            // discards it but it counts as traffic on both ends.
            NtlmWriter p = newPacket((byte) 2);
            p.writeString("");
            writePacket(p);
        }
    }

    // ---- the key used to sign: the client's key, or the server's host key

    public void setHostCert(HostKey cert) {
        hostCert = cert;
        // A null cert clears both the private and the public key.
        signingKey = cert == null ? null : cert.privateKey();
        signingPublicKey = cert == null ? null : cert.publicKey();
    }

    /** Sets the signing key from a JDK key pair (an OpenSSH key read by the caller). */
    public void setSigningKey(PrivateKey key, PublicKey publicKey) {
        signingKey = key;
        signingPublicKey = publicKey;
    }

    public HostKey getHostCert() {
        return hostCert;
    }

    /** 0 none, 1 RSA, 2 DSA, 3 ECDSA, 4 EdDSA. */
    public int getHostCertKeyType() {
        if (signingPublicKey == null) return 0;
        // Any algorithm name other than RSA, DSA and EC counts as EdDSA (4), e.g. "Ed25519" or
        // "EdDSA".
        switch (signingPublicKey.getAlgorithm()) {
            case "RSA": return 1;
            case "DSA": return 2;
            case "EC": return 3;
            default: return 4;
        }
    }

    protected byte[] getPublicKeyBlob(HostKey key) {
        return encodePublicKey(key == null ? signingPublicKey : key.publicKey(), "");
    }

    protected byte[] getClientKeyBlob(String algorithm) {
        return encodePublicKey(signingPublicKey, algorithm);
    }

    /** The host key blob (K_S) of the server's key for the algorithm. */
    protected byte[] buildExchangeHash(String algorithm) {
        return encodePublicKey(signingPublicKey, algorithm);
    }

    /** The exchange hash that the server signs. */
    protected byte[] getHostKeyBlob() {
        return sessionId;
    }

    /** Appends the signature of data by our key as an SSH signature blob. */
    protected void addSignature(NtlmWriter packet, byte[] data, String algorithm) {
        appendSignature(packet, data, algorithm);
    }

    protected void appendSignature(NtlmWriter packet, byte[] data, String algorithm) {
        // Throws 1032 when no private key is set.
        if (signingKey == null) throw new SftpException(1032, "No private key to sign with.");
        try {
            Signature s = Signature.getInstance(jdkSignature(algorithm, signingPublicKey));
            s.initSign(signingKey);
            s.update(data);
            byte[] sig = s.sign();
            String name = algorithm;
            // The JDK gives ECDSA signatures as DER, while SSH wants the two integers r and s as
            // mpints; they are re-encoded here. RSA and EdDSA signatures are used as the JDK
            // returns them.
            if (algorithm.startsWith("ecdsa-")) {
                BigInteger[] rs = derToRs(sig);
                NtlmWriter w = new NtlmWriter();
                // toByteArray is two's complement, adding a zero byte when the top bit is set,
                // which matches the mpint form.
                w.writeBytes(rs[0].toByteArray());
                w.writeBytes(rs[1].toByteArray());
                sig = w.toByteArray();
            }
            // The signature blob is string(name) string(signature), and the whole blob is written
            // as one string into the packet.
            NtlmWriter blob = new NtlmWriter();
            blob.writeString(name);
            blob.writeBytes(sig);
            packet.writeBytes(blob.toByteArray());
        } catch (SftpException e) {
            // Rethrown as is, so jdkSignature's 1031 for an unknown name is not rewrapped as 1032.
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 1032, "Cannot sign: " + e.getMessage());
        }
    }

    /** Checks an SSH signature blob of data made by key. */
    protected boolean verifySignature(HostKey key, String algorithm, byte[] signatureBlob, byte[] data) {
        return verifySignature(key.publicKey(), algorithm, signatureBlob, data);
    }

    protected boolean verifySignature(PublicKey key, String algorithm, byte[] signatureBlob, byte[] data) {
        // The JDK algorithm is chosen from the name inside the blob; any failure, such as an
        // unknown name or a malformed blob, is logged and gives false instead of an exception.
        try {
            NtlmWriter r = new NtlmWriter(signatureBlob);
            String name = r.readString();
            byte[] sig = r.readBytes();
            if (name.startsWith("ecdsa-")) {
                NtlmWriter rs = new NtlmWriter(sig);
                // Turns the two mpints back into the DER form the JDK verifies, after dropping any
                // sign byte.
                sig = CryptoUtils.encodeSignature(CryptoUtils.toUnsignedBytes(new BigInteger(rs.readBytes())),
                        CryptoUtils.toUnsignedBytes(new BigInteger(rs.readBytes())));
            }
            Signature s = Signature.getInstance(jdkSignature(name, key));
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            logInfo("Signature check failed: " + e.getMessage());
            return false;
        }
    }

    private static String jdkSignature(String algorithm, PublicKey key) {
        switch (algorithm) {
            case "rsa-sha2-256": return "SHA256withRSA";
            case "rsa-sha2-512": return "SHA512withRSA";
            case "ssh-rsa": return "SHA1withRSA";
            case "ssh-dss": return "SHA1withDSA";
            case "ecdsa-sha2-nistp256": return "SHA256withECDSA";
            case "ecdsa-sha2-nistp384": return "SHA384withECDSA";
            case "ecdsa-sha2-nistp521": return "SHA512withECDSA";
            case "ssh-ed25519": return "Ed25519";
            case "ssh-ed448": return "Ed448";
            default:
                // An unlisted name falls back to SHA-256 with RSA when the key is RSA; otherwise,
                // or with a null key, it throws 1031.
                if (key != null && key.getAlgorithm().equals("RSA")) return "SHA256withRSA";
                throw new SftpException(1031, "Unsupported signature algorithm " + algorithm + ".");
        }
    }

    private static BigInteger[] derToRs(byte[] der) {
        // Skips the SEQUENCE tag and length byte; with a long-form length (top bit set, as for
        // longer P-521 signatures) the count of extra length bytes is skipped too. Each INTEGER
        // length is then read as a single byte, enough for r and s of up to 66 bytes plus sign
        // byte.
        int i = 2;
        if ((der[1] & 0x80) != 0) i += der[1] & 0x7f;
        int lr = der[i + 1] & 0xff;
        BigInteger r = new BigInteger(Arrays.copyOfRange(der, i + 2, i + 2 + lr));
        i += 2 + lr;
        int ls = der[i + 1] & 0xff;
        BigInteger s = new BigInteger(Arrays.copyOfRange(der, i + 2, i + 2 + ls));
        return new BigInteger[] {r, s};
    }

    /** The SSH public key blob (RFC 4253 6.6) of a JDK key; an RSA key takes the algorithm named. */
    public static byte[] encodePublicKey(PublicKey key, String algorithm) {
        if (key == null) throw new SftpException(1032, "No public key.");
        NtlmWriter w = new NtlmWriter();
        if (key instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) key;
            w.writeString("ssh-rsa");
            w.writeBytes(k.getPublicExponent().toByteArray());
            w.writeBytes(k.getModulus().toByteArray());
        } else if (key instanceof ECPublicKey) {
            ECPublicKey k = (ECPublicKey) key;
            // The field size picks the curve name: 256 and 384 map directly, anything else is
            // taken as nistp521.
            int bits = k.getParams().getCurve().getField().getFieldSize();
            String curve = bits == 256 ? "nistp256" : bits == 384 ? "nistp384" : "nistp521";
            w.writeString("ecdsa-sha2-" + curve);
            w.writeString(curve);
            // The point is written uncompressed: 0x04, then X and Y each padded to n bytes.
            // Example: P-256 gives n 32 and a 65-byte point string.
            int n = (bits + 7) / 8;
            NtlmWriter q = new NtlmWriter();
            q.writeByte(4);
            q.writeRaw(fixed(k.getW().getAffineX(), n));
            q.writeRaw(fixed(k.getW().getAffineY(), n));
            w.writeBytes(q.toByteArray());
        } else if (key instanceof EdECPublicKey) {
            EdECPublicKey k = (EdECPublicKey) key;
            boolean ed448 = k.getParams().getName().equalsIgnoreCase("Ed448");
            int n = ed448 ? 57 : 32;
            // EdDSA keys are stored as little-endian y with x's parity in the top bit of the last
            // byte; fixed gives big-endian bytes, so they are reversed first. Ed25519 uses 32
            // bytes, Ed448 57.
            byte[] y = fixed(k.getPoint().getY(), n);
            reverse(y);
            if (k.getPoint().isXOdd()) y[n - 1] |= (byte) 0x80;
            w.writeString(ed448 ? "ssh-ed448" : "ssh-ed25519");
            w.writeBytes(y);
        } else {
            throw new SftpException(1032, "Unsupported key type " + key.getAlgorithm() + ".");
        }
        return w.toByteArray();
    }

    /** The JDK key of an SSH public key blob. */
    public static PublicKey decodePublicKey(byte[] blob) {
        try {
            NtlmWriter r = new NtlmWriter(blob);
            String type = r.readString();
            if (type.equals("ssh-rsa")) {
                // The mpints are read as signed BigIntegers; a positive value carries its leading
                // zero byte, so the sign comes out right.
                BigInteger e = new BigInteger(r.readBytes());
                BigInteger n = new BigInteger(r.readBytes());
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            } else if (type.startsWith("ecdsa-sha2-")) {
                String curve = r.readString();
                byte[] q = r.readBytes();
                // The point is 0x04, X, Y with equal halves. Example: a 65-byte point gives n 32
                // for P-256.
                int n = (q.length - 1) / 2;
                java.security.AlgorithmParameters ap = java.security.AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(curve.equals("nistp256") ? "secp256r1" : curve.equals("nistp384") ? "secp384r1" : "secp521r1"));
                ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
                ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(q, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(q, 1 + n, 1 + 2 * n)));
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
            } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
                byte[] y = r.readBytes();
                // Undoes the encoding of encodePublicKey: takes x's parity from the top bit,
                // clears it and reverses to big-endian.
                boolean xOdd = (y[y.length - 1] & 0x80) != 0;
                y[y.length - 1] &= 0x7f;
                reverse(y);
                String name = type.equals("ssh-ed25519") ? "Ed25519" : "Ed448";
                return KeyFactory.getInstance(name).generatePublic(new EdECPublicKeySpec(new NamedParameterSpec(name),
                        new EdECPoint(xOdd, new BigInteger(1, y))));
            }
            // Wrapped exceptions keep 1031; every other failure becomes 1031 with the cause
            // attached.
            throw new SftpException(1031, "Unsupported host key type " + type + ".");
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 1031, "Invalid public key: " + e.getMessage());
        }
    }

    /** The fingerprint of an SSH key blob: "SHA256:base64", "SHA1:hex..." or MD5 hex with colons (hash ""). */
    public static String fingerprint(byte[] blob, String hash) {
        try {
            if (hash == null || hash.isEmpty() || hash.equalsIgnoreCase("MD5")) {
                return hex(MessageDigest.getInstance("MD5").digest(blob), ":");
            }
            // The name is upper-cased and its dashes dropped, so "sha-256" becomes SHA256; every
            // name other than SHA1 at this point is hashed with SHA-256.
            String name = hash.toUpperCase().replace("-", "");
            byte[] d = MessageDigest.getInstance(name.equals("SHA1") ? "SHA-1" : "SHA-256").digest(blob);
            // SHA1 gives colon-separated hex; otherwise Base64 without padding after the prefix.
            return name.equals("SHA1") ? hex(d, ":") : "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    private static String hex(byte[] d, String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            if (sb.length() > 0) sb.append(sep);
            // Two lower-case hex digits per byte.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fixed(BigInteger v, int n) {
        byte[] b = CryptoUtils.toUnsignedBytes(v);
        byte[] out = new byte[n];
        // Left-pads with zero bytes, or keeps the lowest n bytes if longer. Example: a value of 31
        // bytes with n 32 gets one leading zero.
        System.arraycopy(b, Math.max(0, b.length - n), out, Math.max(0, n - b.length), Math.min(n, b.length));
        return out;
    }

    private static void reverse(byte[] b) {
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    // ---- transport

    protected void resetTransport() {
        // Returns to the start state of a fresh connection: no keys, 8-byte blocks, sequence
        // numbers 0 and no session id.
        kexState = 0;
        inCipher = outCipher = null;
        inMac = outMac = null;
        inBlock = outBlock = 8;
        inSeq = outSeq = 0;
        disconnectSent = false;
        sessionId = firstSessionId = null;
        initialKexDone = false;
        authenticated = false;
    }

    /** Connects (client side) and exchanges the version strings. */
    protected void startTransport(boolean connect, boolean sendFirst) {
        try {
            // A client makes a new socket only when none is open; a server always uses the socket
            // it was given.
            if (!server && (socket == null || socket.isClosed())) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(remoteHost, getRemotePort()), timeout > 0 ? timeout * 1000 : 0);
            }
            // Timeouts are given in seconds and set in milliseconds; 0 means wait forever.
            socket.setSoTimeout(timeout > 0 ? timeout * 1000 : 0);
            socket.setTcpNoDelay(true);
            in = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
            out = socket.getOutputStream();
            connected = true;
            // Our version line goes out before the peer's is read.
            out.write((versionString + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String peer;
            // Lines before the version line that do not start with SSH- are skipped.
            do {
                peer = readLine();
            } while (!peer.startsWith("SSH-"));
            // SSH-1.99 announces a server that also speaks 2.0, so it is accepted.
            if (!peer.startsWith("SSH-2.0-") && !peer.startsWith("SSH-1.99-")) {
                closeSocket();
                throw new SftpException(1001, "Unsupported SSH protocol version: " + peer);
            }
            sendVersionString(versionString);
            readVersionString(peer);
            logInfo("Remote version: " + peer);
        } catch (IOException e) {
            closeSocket();
            throw new SftpException(e, 1001, "Cannot connect to " + remoteHost + ":" + getRemotePort() + ": " + e.getMessage());
        }
    }

    /**
     * Reads one line of the version exchange: carriage returns are dropped, and it fails on end of
     * stream or past 8192 bytes.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("Connection closed during version exchange.");
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("Version line too long.");
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Runs the key exchange (starting the transport first on the server side). */
    protected void resetAlgorithms() {
        // in is null until the transport is started.
        if (in == null) startTransport(false, false);
        doKeyExchange();
    }

    /** Sends KEXINIT and reads packets until the new keys are in force both ways. */
    public void doKeyExchange() {
        // Every packet read until the new keys are in force is dispatched; an unknown type gets
        // UNIMPLEMENTED.
        kexState = 0;
        sendKexInit();
        while (kexState != 4) {
            NtlmWriter p = readPacket();
            if (!dispatchPacket(p)) sendUnimplemented();
        }
    }

    private void sendKexInit() {
        NtlmWriter p = newPacket((byte) 20);
        // A 16-byte random cookie, then the ten name-lists in order: key exchange, host key,
        // cipher and MAC and compression each client-to-server then server-to-client, and two
        // empty language lists.
        p.writeRaw(CryptoUtils.randomBytes(16));
        p.writeString(String.join(",", KEX));
        p.writeString(String.join(",", server ? hostKeyAlgorithms() : serverAlgorithms));
        p.writeString(String.join(",", CIPHERS));
        p.writeString(String.join(",", CIPHERS));
        p.writeString(String.join(",", MACS));
        p.writeString(String.join(",", MACS));
        p.writeString(String.join(",", COMPRESSION));
        p.writeString(String.join(",", COMPRESSION));
        p.writeString("");
        p.writeString("");
        // first_kex_packet_follows is false, then the reserved 0.
        p.writeBoolean(false);
        p.writeInt(0);
        // The payload without the 5 header bytes is kept, since it is what the exchange hash
        // covers.
        ourKexInit = p.toByteArrayFrom(5);
        if (server) setServerKexInit(ourKexInit); else setClientKexInit(ourKexInit);
        writePacket(p);
    }

    private String[] hostKeyAlgorithms() {
        // RSA offers the three RSA signature names; EC and EdDSA offer only the name inside their
        // own key blob; DSA and no key throw 1032.
        switch (getHostCertKeyType()) {
            case 1: return new String[] {"rsa-sha2-512", "rsa-sha2-256", "ssh-rsa"};
            case 3: return new String[] {new NtlmWriter(encodePublicKey(signingPublicKey, "")).readString()};
            case 4: return new String[] {new NtlmWriter(encodePublicKey(signingPublicKey, "")).readString()};
            default: throw new SftpException(1032, "The server has no host key.");
        }
    }

    private void handleKexInit(NtlmWriter p) {
        // KEXINIT is accepted only before any exchange (0) or once keys are in force (4); anything
        // else is a protocol error 13003.
        if (kexState != 0 && kexState != 4) throw new SftpException(13003, "Unexpected KEXINIT.");
        boolean initiated = kexState == 0;
        // In state 4 the peer started a re-exchange, so our own KEXINIT has to go out before the
        // exchange continues.
        if (!initiated) {
            reexchanging = true;
            sendKexInit();
        }
        peerKexInit = p.toByteArray();
        if (server) setClientKexInit(peerKexInit); else setServerKexInit(peerKexInit);
        // Skips the peer's 16-byte cookie.
        p.readRaw(16);
        String[][] peer = new String[10][];
        for (int i = 0; i < 10; i++) peer[i] = StringUtil.split(p.readString(), ",");
        boolean guess = p.readBoolean();
        String[] ourHostKeys = server ? hostKeyAlgorithms() : serverAlgorithms;
        kexAlgorithm = pick(peer[0], KEX, "key exchange");
        serverHostKeyAlgorithm = pick(peer[1], ourHostKeys, "host key");
        String encCs = pick(peer[2], CIPHERS, "cipher"), encSc = pick(peer[3], CIPHERS, "cipher");
        String macCs = pick(peer[4], MACS, "MAC"), macSc = pick(peer[5], MACS, "MAC");
        String compCs = pick(peer[6], COMPRESSION, "compression"), compSc = pick(peer[7], COMPRESSION, "compression");
        clientCipher = clientEncryption = encCs;
        serverCipher = serverEncryption = encSc;
        clientMac = clientHmac = macCs;
        serverMac = serverHmac = macSc;
        // "none" is stored as an empty string.
        clientCompression = compCs.equals("none") ? "" : compCs;
        serverCompression = compSc.equals("none") ? "" : compSc;
        // Example: the peer guessed curve25519-sha256 but the agreed algorithm is
        // ecdh-sha2-nistp256; the flag is then true.
        firstPacketPending = guess && !peer[0][0].equals(kexAlgorithm);
        logInfo("Key exchange " + kexAlgorithm + ", host key " + serverHostKeyAlgorithm + ", ciphers " + encCs + "/" + encSc
                + ", MACs " + macCs + "/" + macSc + ".");
        kexState = 1;
        if (server) {
            initKeyExchange(p);
        } else {
            startKeyExchange(p);
        }
    }

    private String pick(String[] peer, String[] ours, String what) {
        String a = negotiateAlgorithm(peer, ours);
        // Throws 1002 when the lists share no algorithm.
        if (a == null) throw new SftpException(1002, "No common " + what + " algorithm.");
        return a;
    }

    /** The first of preferred (the client's list) that is also in supported; null if none. */
    protected String getBestAlgorithm(String[] supported, String[] preferred) {
        // Example: preferred [aes256-ctr, aes128-ctr] and supported [aes128-ctr] give aes128-ctr.
        for (String a : preferred) {
            for (String b : supported) {
                if (a.equals(b)) return a;
            }
        }
        return null;
    }

    /** The first of the client's list that the server supports. */
    protected String selectAlgorithm(String[] serverList, String[] clientList) {
        return getBestAlgorithm(serverList, clientList);
    }

    /** Sets a fixed group (group14) for plain Diffie-Hellman, with a new private exponent. */
    protected void initDhGroup() {
        BigInteger p = new BigInteger(RawSeparator.groupPrimes[1], 16);
        // Names ending in sha1 hash with SHA-1, every other with SHA-256.
        String hash = kexAlgorithm.endsWith("sha1") ? "SHA1" : "SHA256";
        try {
            if (server) {
                dhP = p;
                dhG = BigInteger.valueOf(2);
                hashAlgorithm = CryptoUtils.getHash(hash);
            } else {
                dhPrime = p;
                dhGenerator = BigInteger.valueOf(2);
                kexHash = CryptoUtils.getHash(hash);
            }
        } catch (CommandException e) {
            throw new SftpException(1038, e.getMessage());
        }
        // The private exponent comes from 64 random bytes.
        setDhX(new BigInteger(1, CryptoUtils.randomBytes(64)));
    }

    /** Sets our private exponent and computes our public value g^x mod p. */
    public void setDhX(BigInteger x) {
        // Forces x positive and odd. Example: 10 becomes 11.
        x = x.abs().setBit(0);
        if (server) {
            dhX = x;
            setDhPublicKey(dhG.modPow(x, dhP));
        } else {
            dhPrivate = x;
            setDhModulus(dhGenerator.modPow(x, dhPrime));
        }
    }

    public BigInteger getDhE() {
        return dhClientPublic;
    }

    public BigInteger getDhF() {
        return dhPub;
    }

    /** Server side: the shared secret, the exchange hash and the keys. */
    protected void prepareSharedSecret() {
        // The secret comes first, since the hash covers it, and the hash before the keys, since
        // derivation uses it.
        computeKeyExchangeSecret();
        computeExchangeHash();
        deriveKeys();
    }

    /** Computes the exchange hash H of the finished key exchange. */
    protected void computeExchangeHash() {
        // The fields are hashed in this order: both version lines, both KEXINIT payloads, the host
        // key blob, then either the two ECDH ephemeral keys or, for group exchange, the sizes, p
        // and g, followed by the two public values, and last the shared secret.
        if (!server) computeSharedKey();
        boolean ec = FileSeparator.isEcdhKex(kexAlgorithm);
        boolean gex = FileSeparator.isGroupExchangeKex(kexAlgorithm);
        NtlmWriter w = new NtlmWriter();
        w.writeString(server ? remoteVersionString : sentVersion);
        w.writeString(server ? localVersionString : receivedVersion);
        w.writeBytes(server ? clientKexInit : clientKexInit);
        w.writeBytes(server ? serverKexInit : serverKexInit);
        w.writeBytes(exchangeC);
        if (ec) {
            w.writeBytes(clientEphemeralKey);
            w.writeBytes(serverEphemeralKey);
        } else {
            if (gex) {
                // A client writes 1024 and 8192 around its preferred size; these must equal the
                // values sent in the group request, since both sides hash them.
                w.writeInt(server ? minGroupSize : 1024);
                w.writeInt(server ? preferredGroupSize : preferredDhGroupBits);
                w.writeInt(server ? maxGroupSize : 8192);
                w.writeBytes((server ? dhP : dhPrime).toByteArray());
                w.writeBytes((server ? dhG : dhGenerator).toByteArray());
            }
            w.writeBytes((server ? dhF : dhClientPublic).toByteArray());
            w.writeBytes((server ? dhPub : dhServerPublic).toByteArray());
        }
        // The shared secret is written as an mpint.
        w.writeBytes(secret().toByteArray());
        HashAlgorithm h = hash();
        h.reset();
        byte[] data = w.toByteArray();
        h.update(data, 0, data.length);
        sessionId = h.finish();
        // sessionId changes with every exchange; firstSessionId keeps the first one.
        if (firstSessionId == null) firstSessionId = sessionId;
    }

    private BigInteger secret() {
        return server ? dhE : sharedSecret;
    }

    private HashAlgorithm hash() {
        // Chosen once and cached: names ending sha1 use SHA-1, names containing 384 SHA-384, 521
        // SHA-512, all others SHA-256. Example: ecdh-sha2-nistp384 gives SHA-384,
        // curve25519-sha256 SHA-256.
        HashAlgorithm h = server ? hashAlgorithm : kexHash;
        if (h == null) {
            try {
                h = CryptoUtils.getHash(kexAlgorithm.endsWith("sha1") ? "SHA1" : kexAlgorithm.contains("384") ? "SHA384"
                        : kexAlgorithm.contains("521") ? "SHA512" : "SHA256");
            } catch (CommandException e) {
                throw new SftpException(1038, e.getMessage());
            }
            if (server) hashAlgorithm = h; else kexHash = h;
        }
        return h;
    }

    /** Derives the ciphers' keys, IVs and MAC keys from K and H (RFC 4253 7.2). */
    protected void deriveKeys() {
        // The IVs are one 16-byte AES block; key lengths follow keyLength and MAC key lengths
        // macLength.
        byte[] ivCs = derive('A', 16), ivSc = derive('B', 16);
        byte[] encCs = derive('C', keyLength(clientCipher)), encSc = derive('D', keyLength(serverCipher));
        byte[] macCs = derive('E', macLength(clientMac)), macSc = derive('F', macLength(serverMac));
        clientIv = ivCs;
        serverIv = ivSc;
        if (server) {
            clientSecret = encCs;
            serverSecret = encSc;
            clientKey = macCs;
            serverKey = macSc;
        } else {
            clientKey = encCs;
            serverKey = encSc;
            clientMacKey = macCs;
            serverMacKey = macSc;
        }
    }

    /**
     * The first block hashes K, H, the letter and firstSessionId; while too short, another hash of
     * K, H and everything so far is appended, then the result is cut to length. Example: SHA-256
     * gives 32 bytes, one round for an aes256 key, two for a 64-byte hmac-sha2-512 key.
     */
    private byte[] derive(char letter, int length) {
        HashAlgorithm h = hash();
        // K is hashed in its length-prefixed mpint form.
        byte[] k = new NtlmWriter() {{ writeBytes(secret().toByteArray()); }}.toByteArray();
        h.reset();
        h.update(k, 0, k.length);
        h.update(sessionId, 0, sessionId.length);
        h.update(new byte[] {(byte) letter}, 0, 1);
        h.update(firstSessionId, 0, firstSessionId.length);
        byte[] out = h.finish();
        while (out.length < length) {
            h.reset();
            h.update(k, 0, k.length);
            h.update(sessionId, 0, sessionId.length);
            h.update(out, 0, out.length);
            byte[] more = h.finish();
            byte[] n = Arrays.copyOf(out, out.length + more.length);
            System.arraycopy(more, 0, n, out.length, more.length);
            out = n;
        }
        return Arrays.copyOf(out, length);
    }

    private static int keyLength(String cipher) {
        // Any name not starting aes256 or aes192 gets a 16-byte key.
        return cipher.startsWith("aes256") ? 32 : cipher.startsWith("aes192") ? 24 : 16;
    }

    private static int macLength(String mac) {
        // 64 for hmac-sha2-512, 20 for hmac-sha1, otherwise 32.
        return mac.equals("hmac-sha2-512") ? 64 : mac.equals("hmac-sha1") ? 20 : 32;
    }

    /** Server: sends NEWKEYS again for a re-exchange (the first one goes from initCompression). */
    protected void activateServerKeys() {
        if (initialKexDone) initCompression();
    }

    /** Client side names: (cipher, key, iv, MAC, MAC key, compression) of the client to server direction. */
    protected void setClientKeys(String cipher, byte[] key, byte[] iv, String mac, byte[] macKey, String compression) {
        // Client-to-server keys are outgoing on the client and incoming on the server, hence
        // !server.
        installKeys(!server, cipher, key, iv, mac, macKey);
    }

    /** Server side names: (cipher, MAC, key, iv, MAC key, compression) of the client to server direction. */
    protected void setClientKeys(String cipher, String mac, byte[] key, byte[] iv, byte[] macKey, String compression) {
        installKeys(!server, cipher, key, iv, mac, macKey);
    }

    protected void setServerKeys(String cipher, byte[] key, byte[] iv, String mac, byte[] macKey, String compression) {
        installKeys(server, cipher, key, iv, mac, macKey);
    }

    protected void setServerKeys(String cipher, String mac, byte[] key, byte[] iv, byte[] macKey, String compression) {
        installKeys(server, cipher, key, iv, mac, macKey);
    }

    private void installKeys(boolean outgoing, String cipher, byte[] key, byte[] iv, String mac, byte[] macKey) {
        try {
            // CTR mode is the same operation both ways, so ENCRYPT_MODE also serves the incoming
            // direction.
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            String macName = mac.equals("hmac-sha2-512") ? "HmacSHA512" : mac.equals("hmac-sha1") ? "HmacSHA1" : "HmacSHA256";
            Mac m = Mac.getInstance(macName);
            m.init(new SecretKeySpec(macKey, macName));
            if (outgoing) {
                // The outgoing pair is swapped under writeLock so a concurrent writePacket uses
                // either the old or the new keys throughout.
                synchronized (writeLock) {
                    outCipher = c;
                    outMac = m;
                    outBlock = 16;
                }
            } else {
                inCipher = c;
                inMac = m;
                inBlock = 16;
            }
        } catch (Exception e) {
            throw new SftpException(e, 1038, "Cannot set the keys: " + e.getMessage());
        }
    }

    /** Server: called once the handshake and authentication are done. */
    protected void finishHandshake() {
        logInfo("Authentication complete.");
    }

    protected void restartCompression() {
    }

    protected void afterAuthentication() {
    }

    protected boolean isCertificateType(String keyType) {
        // Matches OpenSSH certificate key names and x509v3 names.
        return keyType.contains("-cert-v01@openssh.com") || keyType.startsWith("x509v3-");
    }

    protected boolean isCertificateKeyAlgorithm(String keyType) {
        return isCertificateType(keyType);
    }

    // ---- packets

    public NtlmWriter newPacket(int type) {
        NtlmWriter p = new Outgoing();
        // Placeholders for the 4-byte packet length and the padding length byte, which writePacket
        // fills; the message type sits at index 5.
        p.writeInt(0);
        p.writeByte(0);
        p.writeByte(type);
        return p;
    }

    /** The message type: of an outgoing packet made by newPacket, or of a received one. */
    public int getPacketType(NtlmWriter packet) {
        // Outgoing packets still carry the 5 header bytes, received ones hold only the payload.
        return (packet instanceof Outgoing ? packet.byteAt(5) : packet.byteAt(0)) & 0xff;
    }

    public void sendPacket(NtlmWriter packet, boolean flush) {
        // flush is not used; writePacket always flushes.
        writePacket(packet);
    }

    /** Pads, MACs, encrypts and sends a packet made by newPacket (or one with 5 header bytes). */
    public void writePacket(NtlmWriter packet) {
        synchronized (writeLock) {
            if (out == null) throw new SftpException(1001, "Not connected.");
            int payload = packet.length() - 5;
            int block = Math.max(8, outBlock);
            // Padding makes length field, padding byte, payload and padding a multiple of the
            // block, with at least 4 bytes. Example: payload 10 with block 8 gives 15 % 8 = 7, pad
            // 1, raised to 9, total 24; with block 16, pad 17, total 32.
            int pad = block - ((payload + 5) % block);
            if (pad < 4) pad += block;
            byte[] b = Arrays.copyOf(packet.toByteArray(), payload + 5 + pad);
            System.arraycopy(CryptoUtils.randomBytes(pad), 0, b, payload + 5, pad);
            // The packet length excludes its own 4 bytes.
            int len = b.length - 4;
            b[0] = (byte) (len >>> 24);
            b[1] = (byte) (len >>> 16);
            b[2] = (byte) (len >>> 8);
            b[3] = (byte) len;
            b[4] = (byte) pad;
            try {
                byte[] mac = null;
                if (outMac != null) {
                    // The MAC covers the sequence number and the unencrypted packet, and goes out
                    // unencrypted after the ciphertext.
                    outMac.update(new byte[] {(byte) (outSeq >>> 24), (byte) (outSeq >>> 16), (byte) (outSeq >>> 8), (byte) outSeq});
                    mac = outMac.doFinal(b);
                }
                if (outCipher != null) b = outCipher.update(b);
                out.write(b);
                if (mac != null) out.write(mac);
                out.flush();
                // Counted only after a successful write, so a failed packet does not shift the
                // sequence.
                outSeq++;
                lastTraffic = System.currentTimeMillis();
            } catch (IOException e) {
                closeSocket();
                throw new SftpException(e, 1001, "Connection lost: " + e.getMessage());
            }
        }
    }

    /** Reads, decrypts and checks the next packet; returns its payload read past the type byte. */
    protected NtlmWriter readPacket() {
        try {
            // One cipher block is read first, 16 bytes under AES or 8 before, to learn the length.
            int first = inCipher != null ? 16 : 8;
            readFully(header, 0, first);
            byte[] head = inCipher != null ? inCipher.update(header, 0, first) : Arrays.copyOf(header, first);
            int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
            // A length below the rest of the first block or above 256 KiB plus 1024 is rejected
            // with 1001.
            if (len < first - 4 || len > 256 * 1024 + 1024) throw new SftpException(1001, "Invalid packet length " + len + ".");
            byte[] b = Arrays.copyOf(head, len + 4);
            if (len + 4 > first) {
                readFully(b, first, len + 4 - first);
                if (inCipher != null) {
                    // The rest is decrypted in the same CTR stream, right after the first block.
                    byte[] rest = inCipher.update(b, first, len + 4 - first);
                    System.arraycopy(rest, 0, b, first, rest.length);
                }
            }
            if (inMac != null) {
                byte[] mac = new byte[inMac.getMacLength()];
                readFully(mac, 0, mac.length);
                inMac.update(new byte[] {(byte) (inSeq >>> 24), (byte) (inSeq >>> 16), (byte) (inSeq >>> 8), (byte) inSeq});
                // Compares in constant time over the sequence number and the decrypted packet.
                if (!MessageDigest.isEqual(mac, inMac.doFinal(b))) throw new SftpException(1001, "Packet MAC check failed.");
            }
            inSeq++;
            lastTraffic = System.currentTimeMillis();
            int pad = b[4] & 0xff;
            // The payload is the packet length minus the padding byte and padding. Example: length
            // 28 with padding 6 gives 21 bytes; the type byte is then read off.
            NtlmWriter p = new NtlmWriter(b, 5, len - 1 - pad);
            p.readByte();
            return p;
        } catch (SocketTimeoutException e) {
            // A read timeout keeps the socket open; any other I/O failure closes it.
            throw new SftpException(e, 1002, "Timeout while waiting for the server.");
        } catch (IOException e) {
            closeSocket();
            throw new SftpException(e, 1001, "Connection lost: " + e.getMessage());
        }
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new IOException("Connection closed by the peer.");
            off += n;
            len -= n;
        }
    }

    private void sendUnimplemented() {
        NtlmWriter p = newPacket((byte) 3);
        // inSeq already counts the packet just read, so minus 1 names it.
        p.writeInt(inSeq - 1);
        writePacket(p);
    }

    /**
     * Handles the next packet if one comes within a short poll; callers loop on it, also while nothing
     * is outstanding. A client that neither sends nor receives for the timeout fails.
     */
    public void waitForEvent() {
        // Only a client enforces the idle timeout.
        pollEvent(!server);
    }

    /** As waitForEvent; idleTimeout false waits on without the timeout (a tunnel's reader). */
    void pollEvent(boolean idleTimeout) {
        if (!isConnected()) return;
        // Waits up to 100 ms for a byte before deciding nothing arrived.
        if (!packetReady(100)) {
            if (idleTimeout && timeout > 0 && System.currentTimeMillis() - lastTraffic > timeout * 1000L)
                throw new SftpException(1002, "Timeout while waiting for the server.");
            return;
        }
        NtlmWriter p;
        try {
            p = readPacket();
        } catch (SftpException e) {
            // After our DISCONNECT a failed read just closes the session quietly.
            if (!disconnectSent) throw e;
            closeSession(false, true); // the peer closes after our DISCONNECT
            return;
        }
        if (!dispatchPacket(p)) sendUnimplemented();
    }

    private boolean packetReady(int millis) {
        InputStream s = in;
        try {
            if (s == null) return false;
            if (s.available() > 0) return true;
            // Peeks one byte with a short socket timeout and puts it back with reset, so
            // readPacket still sees it.
            s.mark(1);
            socket.setSoTimeout(millis);
            s.read();
            s.reset();
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            // Any other failure reports true so readPacket raises the error.
            return true; // readPacket reports it
        } finally {
            try {
                // The normal read timeout is always restored.
                if (socket != null && !socket.isClosed()) socket.setSoTimeout(timeout > 0 ? timeout * 1000 : 0);
            } catch (IOException e) {
                // the next read reports it
            }
        }
    }

    public void waitForSignal() {
        synchronized (lock) {
            CollectionUtil.waitFor(lock, 20);
        }
    }

    private static boolean isReply(int type) {
        // Service accept, authentication replies, global request success or failure, channel open
        // confirmation or failure, and channel success or failure; sendRequest counts these as
        // replies once keys are in force.
        switch (type) {
            case 6: case 51: case 52: case 60: case 61: case 66: case 81: case 82: case 91: case 92: case 99: case 100:
                return true;
            default:
                return false;
        }
    }

    /** Sends a request and returns the reply (a reply type, or one of the types given). */
    public NtlmWriter sendRequest(NtlmWriter request, byte[] replyTypes) {
        writePacket(request);
        while (true) {
            NtlmWriter p = readPacket();
            int t = getPacketType(p);
            // Any packet of a reply type ends the wait, whichever request it answers; others are
            // dispatched meanwhile.
            boolean wanted = isReply(t) && kexState == 4;
            for (byte b : replyTypes) wanted |= (b & 0xff) == t;
            if (wanted) return p;
            if (!dispatchPacket(p)) sendUnimplemented();
        }
    }

    protected NtlmWriter waitForPacketType(byte type) {
        while (true) {
            NtlmWriter p = readPacket();
            // Packets of other types are handled on the way, as in sendRequest.
            if (getPacketType(p) == (type & 0xff)) return p;
            if (!dispatchPacket(p)) sendUnimplemented();
        }
    }

    protected NtlmWriter sendAndReceive(NtlmWriter packet, byte type) {
        writePacket(packet);
        return waitForPacketType(type);
    }

    public void requestService(String service) {
        // SERVICE_REQUEST, answered by SERVICE_ACCEPT (6).
        NtlmWriter p = newPacket((byte) 5);
        p.writeString(service);
        NtlmWriter reply = sendRequest(p, new byte[] {6});
        if (getPacketType(reply) != 6) throw new SftpException(1032, "Service " + service + " refused.");
    }

    public void sendDisconnect(int reason, String description) {
        // Does nothing when no output stream is open.
        if (out == null) return;
        // Set before sending so the peer's closing that follows is treated as a normal close.
        disconnectSent = true;
        NtlmWriter p = newPacket((byte) 1);
        p.writeInt(reason);
        p.writeString(description);
        p.writeString("");
        try {
            writePacket(p);
        } catch (SftpException e) {
            // the peer is gone already
        }
    }

    public void disconnect() {
        setConnected(false);
    }

    protected void disconnectAndClose(int reason, String description) {
        sendDisconnect(reason, description);
        closeSession(false, true);
    }

    public void closeConnection(boolean sendDisconnect, boolean notify) {
        disconnecting = true;
        try {
            // Reason 11 is disconnect by application; disconnecting stays true only during this
            // call.
            if (sendDisconnect) sendDisconnect(11, "logoff");
            closeSession(false, notify);
        } finally {
            disconnecting = false;
        }
    }

    void abortConnection() {
        closeSocket();
    }

    protected void closeSession(boolean graceful, boolean notify) {
        // Listeners hear of the close only when the session was connected, so repeated closes
        // notify once.
        boolean was = connected;
        closeSocket();
        channels.clear();
        if (was && notify) {
            onClosed(0, "Connection closed.");
            onDisconnected(0, "Connection closed.");
        }
    }

    private void closeSocket() {
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        in = null;
        out = null;
        // A server keeps the socket it was given; a client drops it so startTransport makes a new
        // one. With in and out null, writePacket fails with Not connected and packetReady returns
        // false.
        if (!server) socket = null;
    }

    /** Handles a packet of the transport and connection layers; false if its type is unknown. */
    protected boolean dispatchPacket(NtlmWriter p) {
        int type = getPacketType(p);
        switch (type) {
            // DISCONNECT: the hook hears it, the session closes, and the caller gets an exception
            // with the peer's code and message.
            case 1: {
                int code = p.readInt();
                String msg = p.readString();
                onDisconnect(code, msg);
                closeSession(false, true);
                throw new SftpException(1001, "Disconnected by the peer: " + msg + " (" + code + ").");
            }
            // IGNORE, UNIMPLEMENTED and DEBUG are accepted and dropped.
            case 2: case 3: case 4:
                return true;
            case 20:
                handleKexInit(p);
                return true;
            case 21:
                // NEWKEYS: the hook installs the incoming keys before state 4 lets other packets
                // through.
                if (server) activateClientKeys(); else receiveNewKeys();
                kexState = 4;
                initialKexDone = true;
                reexchanging = false;
                return true;
            case 80: {
                p.readString();
                // Every global request is answered with REQUEST_FAILURE (82) when a reply is
                // wanted.
                if (p.readBoolean()) writePacket(newPacket((byte) 82));
                return true;
            }
            case 90:
                openChannelFromPacket(p);
                return true;
            case 91: case 92:
                return true;
            case 93: {
                SshChannel ch = channelOf(p.readInt());
                // The window increase is an unsigned 32-bit value.
                if (ch != null) ch.addRemoteWindow(p.readInt() & 0xffffffffL);
                return true;
            }
            case 94: case 95: {
                SshChannel ch = channelOf(p.readInt());
                if (ch == null) return true;
                // Extended data carry a data type code before the data, which is skipped.
                if (type == 95) p.readInt();
                // The data length is peeked without moving the position, so the receivers below
                // still find the data string.
                int n = p.intAt(p.getPosition());
                adjustWindow(ch, n);
                // Extended data go to the stderr buffer, ChannelBase channels read the packet
                // themselves, others queue a copy for their input stream, and failing that the
                // onChannelData hook gets the packet.
                if (type == 95) ch.onExtendedData(p.readBytes());
                else if (ch instanceof ChannelBase) ((ChannelBase) ch).processInput(p);
                else if (!ch.deliver(p.readBytesAt(p.getPosition() + 4, n))) onChannelData(ch, p);
                return true;
            }
            case 96: {
                SshChannel ch = channelOf(p.readInt());
                if (ch != null) {
                    ch.setEof(true);
                    onChannelEof(ch);
                }
                return true;
            }
            case 97: {
                SshChannel ch = channelOf(p.readInt());
                if (ch != null) {
                    // Our own CLOSE answers the peer's unless we sent one first; the channel then
                    // leaves the table.
                    if (!ch.isCloseSent()) sendChannelClose(ch);
                    ch.setClosed();
                    channels.remove("" + ch.getLocalId());
                    onChannelClosed(ch);
                }
                return true;
            }
            case 98: {
                SshChannel ch = channelOf(p.readInt());
                String request = p.readString();
                boolean wantReply = p.readBoolean();
                boolean[] accept = {false};
                if (ch != null) {
                    // The exit status is peeked, so the hook still reads it from the packet.
                    if (request.equals("exit-status")) ch.setExitStatus(p.intAt(p.getPosition()));
                    onChannelCommand(ch, request, p, accept);
                }
                // A reply goes only when asked for and the channel is known.
                if (wantReply && ch != null) {
                    NtlmWriter r = newPacket((byte) (accept[0] ? 99 : 100));
                    r.writeInt(ch.getRemoteId());
                    writePacket(r);
                }
                return true;
            }
            case 99: case 100:
                return true;
            default:
                return false;
        }
    }

    private SshChannel channelOf(int localId) {
        // Null for an unknown id.
        return (SshChannel) CollectionUtil.get(channels, "" + localId);
    }

    // ---- channels

    protected SshChannel createChannel(SshSession session, String type, String name) {
        return new SshChannel(session, type, name);
    }

    /** Opens a channel of the type given and waits for the server's confirmation. */
    public SshChannel openChannel(String type) {
        return openChannel(type, (Object[]) null);
    }

    /**
     * Integer extras are written as uint32, anything else as a string. Example: direct-tcpip sends
     * host, port, origin host and origin port.
     */
    public SshChannel openChannel(String type, Object[] extra) {
        int id = freeChannelId();
        SshChannel ch = createChannel(this, type, "" + id);
        ch.init(id, getWindowSize(), getMaxPacketSize());
        return openChannel(ch, extra);
    }

    public SshChannel openChannel(SshChannel ch, Object[] extra) {
        if (ch.getLocalId() < 0) ch.init(freeChannelId(), getWindowSize(), getMaxPacketSize());
        ch.attach(this);
        // Registered before the request so packets for it that arrive while waiting can be routed.
        CollectionUtil.put(channels, "" + ch.getLocalId(), ch);
        NtlmWriter p = newPacket((byte) 90);
        p.writeString(ch.getChannelType());
        p.writeInt(ch.getLocalId());
        p.writeInt(ch.getWindowSize());
        p.writeInt(ch.getMaxPacketSize());
        for (int i = 0; extra != null && i < extra.length; i++) {
            if (extra[i] instanceof Integer) p.writeInt((Integer) extra[i]);
            else p.writeString(String.valueOf(extra[i]));
        }
        logInfo("Opening \"" + ch.getChannelType() + "\" channel [" + ch.getLocalId() + "].");
        NtlmWriter reply = sendRequest(p, new byte[] {91, 92});
        if (getPacketType(reply) != 91) {
            // A refused open removes the channel and throws 1020 with the peer's reason code and
            // text.
            channels.remove("" + ch.getLocalId());
            reply.readInt();
            int reason = reply.readInt();
            throw new SftpException(1020, "Cannot open the channel (" + reason + "): " + reply.readString());
        }
        // The confirmation holds our id, the peer's id, its window and its maximum packet size.
        reply.readInt();
        int remoteId = reply.readInt();
        long window = reply.readInt() & 0xffffffffL;
        int maxPacket = reply.readInt();
        ch.setRemoteWindow(remoteId, window, maxPacket);
        onChannelOpened(ch);
        notifyChannelReady(ch);
        return ch;
    }

    /** Opens a direct-tcpip channel to host:port as seen from the SSH server. */
    public SshChannel openTcpChannel(String host, int port, String originHost, int originPort) {
        return openChannel("direct-tcpip", new Object[] {host, port, originHost, originPort});
    }

    private int freeChannelId() {
        // Scans from nextChannelId, wrapping at getMaxChannels (1024), and throws 1020 after a
        // full circle. Example: nextChannelId 1023 taken and 0 free gives 0, and the next scan
        // starts at 1.
        int id = nextChannelId;
        while (CollectionUtil.get(channels, "" + id) != null) {
            id = (id + 1) % getMaxChannels();
            if (id == nextChannelId) throw new SftpException(1020, "No channels available.");
        }
        nextChannelId = (id + 1) % getMaxChannels();
        return id;
    }

    /** Server side: answers a channel open request of the client. */
    protected void openChannelFromPacket(NtlmWriter p) {
        String type = p.readString();
        int remote = p.readInt();
        boolean[] allow = {false};
        // The window and packet size are read only when the hook allows the open.
        onChannelOpen(type, "", EMPTY_BYTES, allow);
        if (allow[0]) {
            long window = p.readInt() & 0xffffffffL;
            int maxPacket = p.readInt();
            int id = freeChannelId();
            SshChannel ch = createChannel(this, type, "" + id);
            ch.init(id, getWindowSize(), getMaxPacketSize());
            ch.attach(this);
            ch.setRemoteWindow(remote, window, maxPacket);
            CollectionUtil.put(channels, "" + id, ch);
            NtlmWriter c = newPacket((byte) 91);
            c.writeInt(remote);
            c.writeInt(id);
            c.writeInt(ch.getWindowSize());
            c.writeInt(ch.getMaxPacketSize());
            writePacket(c);
            onChannelOpened(ch);
            return;
        }
        NtlmWriter r = newPacket((byte) 92);
        r.writeInt(remote);
        // A refusal carries reason code 1.
        r.writeInt(1);
        r.writeString("Channel open refused.");
        r.writeString("");
        writePacket(r);
    }

    public SshChannel openChannelById(String type) {
        return openChannel(type);
    }

    /** Sends a channel request with want-reply and fails if the peer refuses it. */
    public void sendChannelRequest(SshChannel ch, String request, String argument) {
        NtlmWriter p = newPacket((byte) 98);
        p.writeInt(ch.getRemoteId());
        p.writeString(request);
        p.writeBoolean(true);
        // The argument is encoded in the session's charset.
        if (argument != null) p.writeString(argument, charset);
        NtlmWriter reply = sendRequest(p, new byte[] {99, 100});
        if (getPacketType(reply) != 99) throw new SftpException(1033, "Channel request \"" + request + "\" failed.");
    }

    /** Writes data to a channel, waiting for window space. */
    protected void writeChannelData(SshChannel ch, byte[] buf, int off, int len) {
        while (len > 0) {
            // While the peer's window is shut, packets are handled so a WINDOW_ADJUST can open it;
            // a closed channel or connection ends the wait with 1022.
            while (ch.getRemoteWindow() <= 0) {
                if (ch.isClosed() || !isConnected()) throw new SftpException(1022, "Channel closed.");
                waitForEvent();
            }
            // Each packet is at most our packet size and the peer's limit.
            int n = ch.reserveWindow(len, getMaxPacketSize());
            sendChannelData(ch, buf, off, n);
            off += n;
            len -= n;
        }
    }

    protected void sendChannelData(SshChannel ch, byte[] buf, int off, int len) {
        if (ch == null) throw new SftpException(1021, "No channel.");
        NtlmWriter p = newPacket((byte) 94);
        p.writeInt(ch.getRemoteId());
        p.writeBytes(buf, off, len);
        writePacket(p);
    }

    protected void sendChannelEof(SshChannel ch) {
        NtlmWriter p = newPacket((byte) 96);
        p.writeInt(ch.getRemoteId());
        writePacket(p);
    }

    protected void sendChannelClose(SshChannel ch) {
        ch.setCloseSent();
        NtlmWriter p = newPacket((byte) 97);
        p.writeInt(ch.getRemoteId());
        writePacket(p);
    }

    /** Takes n received bytes from the channel's window and tops it up when it runs low. */
    protected void adjustWindow(SshChannel ch, int n) {
        ch.consumeLocalWindow(n);
        // Only a client tops the window up here.
        if (!server) adjustLocalWindow(ch, ch.getLocalWindow());
    }

    protected void adjustLocalWindow(SshChannel ch, long window) {
        long add = ch.getWindowSize() - window;
        // Refills once less than half remains. Example: a window size of 2097152 with 1000000 left
        // sends 1097152, bringing it back to 2097152.
        if (window < ch.getWindowSize() / 2 && add > 0) {
            NtlmWriter p = newPacket((byte) 93);
            p.writeInt(ch.getRemoteId());
            p.writeInt((int) add);
            writePacket(p);
            ch.consumeLocalWindow(-(int) add);
        }
    }

    protected void initializeSession() {
        // Connects only when not already connected.
        if (!isConnected()) setConnected(true);
    }

    /** Drops the connection without the closing handshake. */
    public void abort() throws SftpException {
        abortConnection();
    }

    /** Custom authentication: the application sees each server message as hex text ... */
    protected String toCustomAuthMessage(byte[] packet) {
        return toHexString(packet);
    }

    /** ... and answers with the message to send, also as hex text. */
    protected byte[] fromCustomAuthMessage(String message) {
        return fromHexString(message);
    }

    protected static String toHexString(byte[] data) {
        return hex(data, "");
    }

    protected static byte[] fromHexString(String hex) {
        // Characters other than hex digits are dropped, and a trailing odd digit is ignored.
        // Example: "0a:ff" gives two bytes.
        hex = hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
