/*
 * Opens and holds a single MySQL protocol session. connect walks the Server list and reaches each
 * host through an SSH tunnel, a proxy socket from HttpConnection, or a direct socket. It then runs
 * handshake, which reads the server greeting, answers with the login packet (switching to TLS
 * first when UseSSL is set) and follows authentication switches and caching_sha2_password
 * exchanges until an OK or ERR packet arrives. Port, timeouts, SSL and SSH settings come from the
 * case-insensitive options map that setOption fills, so they must be set before connect. After
 * login, the socket, packet stream, negotiated capabilities, version and current database serve
 * statements until disconnect ends the session.
 */
package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import javax.crypto.Cipher;

/**
 * One connection to a MySQL or MariaDB server: the plain TCP socket to Server and Port (each a
 * comma list, tried in turn), the handshake and authentication (mysql_native_password and
 * caching_sha2_password) and the session state that statements run in.
 */
public class ConnectionOptions extends PhysicalConnection implements ConnectionCheck, Session {
    /**
     * CLIENT_SSL is requested only when UseSSL is set, and it stays in capabilities only when the
     * server's greeting offers it too.
     */
    private static final int CHARSET_UTF8MB4 = 45, CLIENT_SSL = 0x800;

    private final ConnectionProperties4 properties;
    private final String server, database, user, password;
    private final int port;
    private final boolean useSsh, opensUI;
    private final String sshServer, sshUser, sshPassword, sshFingerprint;
    private final int sshPort;
    /**
     * Case-insensitive, so setOption("connecttimeout", ...) and getOption("ConnectTimeout") reach
     * the same entry, and a later put in any casing replaces an earlier one.
     */
    private final TreeMap<String, String> options = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Null until a host answers and null again after disconnect.
     */
    private Socket socket;
    /**
     * The trimmed name of the server that answered, passed to the TLS transport and used in error
     * messages.
     */
    private String host;
    /**
     * Replaced by a stream over TLS once startTls succeeds, so callers should fetch it after
     * connect rather than keep an earlier one.
     */
    private PacketStream stream;
    private SqlException lastError;
    private String serverVersion, currentDatabase;
    private long connectionId;
    /**
     * Only the bits that the client asked for and the server offered; error packets are read with
     * these bits, not with the requested set.
     */
    private int capabilities;
    private boolean shared;

    /**
     * Only stores its arguments; nothing touches the network until connect.
     */
    public ConnectionOptions(ConnectionProperties4 properties, String server, int port, String database, String user,
                             String password, boolean useSsh, String sshServer, int sshPort, String sshUser,
                             String sshPassword, String sshFingerprint, boolean opensUI) {
        this.properties = properties;
        this.server = server;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.useSsh = useSsh;
        this.sshServer = sshServer;
        this.sshPort = sshPort;
        this.sshUser = sshUser;
        this.sshPassword = sshPassword;
        this.sshFingerprint = sshFingerprint;
        this.opensUI = opensUI;
    }

    /** Keeps a connection property by name (case-insensitive), e.g. Timeout or ConnectTimeout. */
    public void setOption(String name, String value) {
        // A null name is skipped because the case-insensitive comparator cannot compare null.
        if (name != null) options.put(name, value);
    }

    public String getOption(String name) {
        return options.get(name);
    }

    /**
     * Opens the socket to the first server of the list that answers and logs in. A server's
     * refusal (ERR packet) is kept as the last error and raised with its code and message.
     */
    public void connect() throws Exception {
        // Refused while isOpen holds, so an open session is never overwritten.
        if (isOpen()) throw new SqlException("Connection", "The connection is already open.");
        // An empty Server means the loopback address, and the Port option, when set, replaces the
        // constructor's single port.
        String[] hosts = OsUtils.isEmpty(server) ? new String[]{"127.0.0.1"} : server.split(",");
        String[] ports = OsUtils.isEmpty(options.get("Port")) ? new String[]{String.valueOf(port)} : options.get("Port").split(",");
        // ConnectTimeout wins over Timeout, both in seconds; with neither the value is 0, and the
        // socket connect below treats 0 or less as waiting without limit.
        int timeout = OsUtils.parseInt(options.get("ConnectTimeout"), OsUtils.parseInt(options.get("Timeout"), 0)) * 1000;
        IOException failure = null;
        for (int i = 0; i < hosts.length && socket == null; i++) {
            // Host i takes port i, and hosts past the end of the port list reuse the last port:
            // Server "a,b,c" with Port "3306,3307" tries a:3306, b:3307 and c:3307. A port that
            // will not parse falls back to the constructor's port.
            int p = OsUtils.parseInt(ports[Math.min(i, ports.length - 1)].trim(), port);
            Socket s = new Socket();
            // The timeout goes back to seconds here; a null result means no proxy applies to this
            // host.
            HttpConnection proxy = HttpConnection.forConnection(properties, hosts[i].trim(), p, timeout / 1000);
            try {
                // SSH takes precedence over a proxy, and a proxy over a direct connect.
                if (useSsh) s = sshTunnel(hosts[i].trim(), p); else
                if (proxy != null) s = proxy.connectSocket(hosts[i].trim(), p); else
                s.connect(new InetSocketAddress(hosts[i].trim(), p), Math.max(timeout, 0));
                s.setTcpNoDelay(true);
                host = hosts[i].trim();
                socket = s;
            } catch (IOException ex) {
                // An IOException closes that host's socket and the loop goes on to the next host;
                // only the last failure is kept for the message.
                s.close();
                failure = ex;
            }
        }
        if (socket == null) {
            throw new SqlException("Connection", "Cannot connect to " + server + ": " + ErrorUtil.describe(failure), failure);
        }
        // Built on the raw socket streams; startTls may swap it for TLS streams during the
        // handshake.
        stream = new PacketStream(socket.getInputStream(), socket.getOutputStream());
        try {
            handshake();
        } catch (Exception ex) {
            // A failed login still closes the socket, so the object is left closed instead of
            // half-open.
            disconnect();
            throw ex;
        }
        // Set only after login succeeds, so a failed handshake leaves getDatabase unchanged.
        currentDatabase = database;
    }

    private void handshake() throws Exception {
        byte[] greeting = stream.readPayload();
        // The server may answer the connect with an ERR packet instead of a greeting; it is raised
        // with its code and message.
        if (MessageReader.readType(greeting) == 0xFF) throw serverError(greeting);
        PacketBuffer2 b = new PacketBuffer2(greeting);
        int protocol = b.readByte();
        // Only greetings with protocol version 10 are read.
        if (protocol != 10) throw new PacketFormatException("Unsupported protocol version " + protocol + ".");
        Charset latin = Charset.forName("ISO-8859-1");
        serverVersion = b.readNulString(latin);
        // The leading 5.5.5- is dropped, so isVersionAtLeast reads the version that follows it.
        if (serverVersion.startsWith("5.5.5-")) serverVersion = serverVersion.substring(6);
        connectionId = b.readInt(4);
        byte[] seed1 = b.readBytes(8);
        b.skip(1);
        int serverCaps = (int) b.readInt(2);
        // Skips the character set byte and the two status bytes that lie between the two halves of
        // the server's capability flags.
        b.skip(1 + 2);
        serverCaps |= (int) b.readInt(2) << 16;
        int seedLength = b.readByte();
        b.skip(10);
        // The second seed part is the announced length minus the first 8 bytes, and never shorter
        // than 12 bytes; a length of 21 reads 12 bytes and gives a 20-byte seed. The -1 leaves out
        // the ending zero, which the skip after it passes over.
        byte[] seed2 = b.readBytes(Math.max(13, seedLength - 8) - 1);
        b.skip(1);
        // A greeting that ends before a plugin name is treated as mysql_native_password.
        String plugin = b.remaining() > 0 ? b.readNulString(latin) : "mysql_native_password";
        byte[] seed = new byte[seed1.length + seed2.length];
        System.arraycopy(seed1, 0, seed, 0, 8);
        System.arraycopy(seed2, 0, seed, 8, seed2.length);

        int caps = MessageReader.CLIENT_LONG_PASSWORD | MessageReader.CLIENT_LONG_FLAG | MessageReader.CLIENT_PROTOCOL_41
            | MessageReader.CLIENT_TRANSACTIONS | MessageReader.CLIENT_SECURE_CONNECTION | MessageReader.CLIENT_MULTI_STATEMENTS
            | MessageReader.CLIENT_MULTI_RESULTS | MessageReader.CLIENT_PS_MULTI_RESULTS | MessageReader.CLIENT_PLUGIN_AUTH
            | MessageReader.CLIENT_PLUGIN_AUTH_LENENC_DATA;
        // CLIENT_CONNECT_WITH_DB is requested only when a database was given, so the database name
        // is written below only in that case.
        if (!OsUtils.isEmpty(database)) caps |= MessageReader.CLIENT_CONNECT_WITH_DB;
        boolean ssl = OsUtils.parseBoolean(options.get("UseSSL"), false);
        if (ssl) caps |= CLIENT_SSL;
        // Only bits both sides share are kept; a server without SSL clears CLIENT_SSL here, and
        // startTls then reports that.
        capabilities = caps & serverCaps;

        Charset utf8 = Charset.forName("UTF-8");
        PacketOutput out = new PacketOutput();
        out.writeInt(capabilities, 4);
        out.writeInt(MessageReader.MAX_PACKET, 4);
        out.writeByte(CHARSET_UTF8MB4);
        // These first 32 bytes (capabilities, maximum packet size, character set and zero filler)
        // also form the SSLRequest, which is why TLS starts here, before the user name is added.
        out.write(new byte[23], 0, 23);
        if (ssl) startTls(out.toBytes());
        out.writeNul((user == null ? "" : user).getBytes(utf8));
        // The scramble uses the plugin from the greeting; if the server switches plugin, the loop
        // below sends a new scramble.
        byte[] auth = scramble(plugin, seed);
        // With length-encoded auth data the scramble's length is written as a length-encoded
        // integer; otherwise a single length byte comes before it.
        if ((capabilities & MessageReader.CLIENT_PLUGIN_AUTH_LENENC_DATA) != 0) {
            out.writeLengthBytes(auth);
        } else {
            out.writeByte(auth.length);
            out.write(auth, 0, auth.length);
        }
        if ((capabilities & MessageReader.CLIENT_CONNECT_WITH_DB) != 0) out.writeNul(database.getBytes(utf8));
        if ((capabilities & MessageReader.CLIENT_PLUGIN_AUTH) != 0) out.writeNul(plugin.getBytes(latin));
        // The sequence number is 2 after an SSLRequest has taken 1, and 1 otherwise.
        stream.write(MessageReader.encode(out.toBytes(), (byte) (ssl ? 2 : 1))); // after the SSLRequest: 2

        while (true) {
            byte[] reply = stream.readPayload();
            int type = MessageReader.readType(reply);
            // OK ends the login; ERR is kept as lastError and thrown.
            if (type == 0) return;
            if (type == 0xFF) throw serverError(reply);
            if (type == 0xFE) {
                // authentication switch: another plugin with a new seed
                PacketBuffer2 sw = new PacketBuffer2(reply);
                sw.skip(1);
                plugin = sw.readNulString(latin);
                // The new seed replaces the greeting's seed, so any later RSA encryption in this
                // loop xors the password with it.
                seed = sw.readNulBytes();
                stream.send(scramble(plugin, seed));
            } else if (type == 1 && reply.length > 1 && "caching_sha2_password".equals(plugin)) {
                if (reply[1] == 4 && ssl) {
                    // full authentication inside TLS: the password goes in clear with its ending 0
                    stream.send(((password == null ? "" : password) + "\0").getBytes(utf8));
                } else if (reply[1] == 4) {
                    // full authentication without TLS: the password goes RSA-encrypted
                    stream.send(new byte[]{2});
                    byte[] key = stream.readPayload();
                    stream.send(encryptPassword(new String(key, 1, key.length - 1, latin), seed));
                } else if (reply[1] != 3) {
                    throw new PacketFormatException("Unexpected caching_sha2_password state " + reply[1] + ".");
                }
            } else {
                throw new PacketFormatException("Unexpected authentication packet of type " + type + ".");
            }
        }
    }

    /** UseSSL: the SSLRequest packet (the login's first 32 bytes), then TLS over the socket; the login goes on inside it. */
    private void startTls(byte[] request) throws Exception {
        // capabilities already holds the server's answer, so a server whose greeting lacks SSL
        // fails here before anything is sent.
        if ((capabilities & CLIENT_SSL) == 0) throw new SqlException("Connection", "The server " + host + " does not support SSL.");
        // Sends only the 32-byte SSLRequest; handshake goes on building the rest of the login
        // packet afterwards.
        stream.send(request);
        try {
            // TLS runs over the socket's raw streams with SSLServerCert and any SSLClientCert,
            // whose type defaults to USER.
            BaseTransport tls = new BaseTransport(socket.getInputStream(), socket.getOutputStream(), host,
                options.get("SSLServerCert"), clientCert("SSLClientCert", "USER"));
            tls.handshake();
            // From here on every packet, including the rest of the login, goes through TLS.
            stream = new PacketStream(tls.getInputStream(), tls.getOutputStream());
        } catch (SftpException ex) {
            throw new SqlException("Connection", "The TLS handshake with " + host + " failed: " + ex.getMessage(), ex);
        }
    }

    /** The store of SSLClientCert or SSHClientCert as its Type, Password and Subject say; USER and MACHINE (no such stores here) by the value's form. */
    private HostKey clientCert(String name, String defaultType) {
        // The Type, Password and Subject settings are read by adding a suffix to the option name,
        // for example SSLClientCertType and SSLClientCertPassword.
        String cert = options.get(name), type = options.get(name + "Type");
        // With no certificate option set, there is no client certificate.
        if (OsUtils.isEmpty(cert)) return null;
        int t = HostKey.typeOf(OsUtils.isEmpty(type) ? defaultType : type);
        // A type of 1 or less is replaced by a guess from the value: text starting with ----- is
        // PEM key data, a name ending in .pfx or .p12 (any case) is a PFX file, and anything else
        // is a PEM key file.
        if (t <= 1) t = cert.trim().startsWith("-----") ? HostKey.PEMKEY_BLOB : cert.matches("(?i).*\\.(pfx|p12)") ? HostKey.PFXFILE : HostKey.PEMKEY_FILE;
        return new HostKey(t, cert, options.get(name + "Password"), options.get(name + "Subject"));
    }

    /**
     * UseSSH: a socket over a direct-tcpip channel to host:port, opened by an SSH session to
     * SSHServer:SSHPort whose host key must match SSHServerFingerprint. SSHUser logs in with
     * SSHPassword (unless SSHAuthMode is Public_Key) and the key of SSHClientCert.
     */
    private Socket sshTunnel(String host, int port) throws SqlException {
        SshClient ssh = new SshClient(null, null);
        try {
            // The host key fingerprint is checked only when one is given.
            if (!OsUtils.isEmpty(sshFingerprint)) ssh.config("SSHAcceptServerHostKeyFingerPrint=" + sshFingerprint);
            ssh.config("SSHPubKeyAuthSigAlgorithms=rsa-sha2-256,rsa-sha2-512,ssh-ed25519,ssh-ed448,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
            ssh.setUserName(sshUser);
            // SSHPassword is set unless SSHAuthMode is Public_Key (any case), and then it is used
            // alongside any client key.
            if (!"Public_Key".equalsIgnoreCase(options.get("SSHAuthMode"))) ssh.setPassword(sshPassword);
            HostKey key = clientCert("SSHClientCert", "PUBLIC_KEY_FILE");
            if (key != null) ssh.setHostCert(key);
            // An empty SSHServer means the SSH session goes to the database host itself.
            ssh.connectTo(OsUtils.isEmpty(sshServer) ? host : sshServer, sshPort);
            SshChannel channel = ssh.openTcpChannel(host, port, "127.0.0.1", 0);
            // The returned Socket never connects itself. Its streams are the channel's, and
            // setTcpNoDelay does nothing because connect calls it on every socket. close ends the
            // SSH session and then marks the socket closed, so isOpen sees it.
            return new Socket() {
                @Override public InputStream getInputStream() { return channel.getInputStream(); }
                @Override public OutputStream getOutputStream() { return channel.getOutputStream(); }
                @Override public void setTcpNoDelay(boolean on) { }
                @Override public synchronized void close() throws IOException {
                    try {
                        ssh.disconnect();
                    } finally {
                        super.close();
                    }
                }
            };
        } catch (SftpException ex) {
            // On failure the SSH session is closed before the error, naming the SSH server and
            // port, is raised.
            ssh.disconnect();
            throw new SqlException("Connection", "The SSH tunnel through " + sshServer + ":" + sshPort + " failed: " + ex.getMessage(), ex);
        }
    }

    private byte[] scramble(String plugin, byte[] seed) throws Exception {
        // Each supported plugin turns the password and seed into its own scramble; any other
        // plugin name raises.
        if ("mysql_native_password".equals(plugin)) return MessageReader.scrambleNative(password, seed);
        if ("caching_sha2_password".equals(plugin)) return MessageReader.scrambleSha256(password, seed);
        if ("mysql_clear_password".equals(plugin)) {
            throw new SqlException("Connection", "The server asks for the password in clear text, which is refused without TLS.");
        }
        throw new SqlException("Connection", "The authentication plugin " + plugin + " is not supported.");
    }

    /** RSA-OAEP of the password (with its ending 0) xor the seed, under the server's PEM key. */
    private byte[] encryptPassword(String pem, byte[] seed) throws Exception {
        // Drops the armor lines and all whitespace, leaving the base64 body of an X.509
        // SubjectPublicKeyInfo key.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        // The password gets its ending zero byte before it is xored with the seed.
        byte[] pwd = ((password == null ? "" : password) + "\0").getBytes(Charset.forName("UTF-8"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(MessageReader.xor(pwd, seed));
    }

    private SqlException serverError(byte[] packet) throws PacketFormatException {
        // Kept as lastError as well as returned, so getLastError still shows a refusal after
        // connect has thrown.
        lastError = MessageReader.readError(new PacketBuffer2(packet), "UTF-8", capabilities).toException("MySQL");
        return lastError;
    }

    /** Says goodbye to the server (COM_QUIT) and closes the socket. */
    public void disconnect() {
        // Returns at once when already closed, so repeated calls do nothing.
        if (socket == null) return;
        try {
            // COM_QUIT is sent only over a stream that has no error; a failed send goes to
            // lastError instead of being thrown, so the socket is still closed.
            if (stream.getError() == null) stream.sendCommand(new byte[]{MessageReader.COM_QUIT});
        } catch (SqlException ex) {
            lastError = ex;
        }
        stream.close();
        try {
            socket.close();
        } catch (IOException ex) {
            // A failed close also goes to lastError, and the socket is cleared either way.
            lastError = new SqlException("Connection", ErrorUtil.describe(ex), ex);
        }
        socket = null;
    }

    public boolean isOpen() {
        // A stream that has recorded an error makes the connection count as closed even when the
        // socket is still up.
        return socket != null && !socket.isClosed() && stream.getError() == null;
    }

    public SqlException getLastError() { return lastError; }

    /** The connection's log (the Logfile of its properties), or null when there is none. */
    public DiagnosticLog getLog() {
        TraceSink sink = properties.getLogger();
        // Adapts the properties' TraceSink to a DiagnosticLog, passing level, source and message
        // straight through.
        return sink == null ? null : (level, source, message) -> sink.log(level, source, message);
    }

    public ConnectionProperties4 getProperties() { return properties; }

    public Session getSession() { return this; }

    public PacketStream getPacketStream() { return stream; }

    public String getEncoding() { return "UTF-8"; }

    public String getCharset() { return "UTF-8"; }

    public String getParameterEncoding() { return "UTF-8"; }

    public int getCapabilities() { return capabilities; }

    /** Commands are sent one at a time, each reply read before the next goes. */
    public boolean isPipelineMode() { return false; }

    public long getConnectionId() { return connectionId; }

    public String getServerVersion() { return serverVersion; }

    public String getDatabase() { return currentDatabase; }

    void setDatabase(String database) { this.currentDatabase = database; }

    public String getUser() { return user; }

    /** A shared connection serves several callers, so prepared statements get their own. */
    public boolean isShared() { return shared; }

    public void setShared(boolean shared) { this.shared = shared; }

    public boolean opensUI() { return opensUI; }

    public boolean isVersionAtLeast(int major, int minor, int patch) {
        int[] have = new int[3];
        // Splitting on every non-digit with limit -1 keeps the empty pieces, and the first empty
        // piece ends the read: "1.2.3-log" gives 1, 2, 3; "1..2" gives 1, 0, 0; a null version
        // gives 0, 0, 0.
        String[] parts = (serverVersion == null ? "" : serverVersion).split("[^0-9]", -1);
        for (int i = 0, j = 0; i < parts.length && j < 3; i++) {
            if (parts[i].isEmpty()) break;
            have[j++] = Integer.parseInt(parts[i]);
        }
        int[] want = {major, minor, patch};
        for (int i = 0; i < 3; i++) {
            // The first part that differs decides the result; equal versions count as at least.
            if (have[i] != want[i]) return have[i] > want[i];
        }
        return true;
    }

    /**
     * The parameters of a routine (routineType PROCEDURE or FUNCTION; a function's return type
     * comes first), read from its SHOW CREATE text, for servers without
     * information_schema.parameters. The path's schema is the database, null for the current one.
     */
    public Vector<ProcedureRow> getRoutineParameters(PropertyPath routine, String routineType) throws Exception {
        // Each part is put in backticks; without a schema, the current database resolves the name.
        String name = (routine.getSchema() == null ? "" : quote(routine.getSchema()) + ".") + quote(routine.getName());
        boolean function = "FUNCTION".equalsIgnoreCase(routineType);
        ResultSetImpl rs = new ConnectionContext("SHOW CREATE " + (function ? "FUNCTION " : "PROCEDURE ") + name, 1, this).executeQuery();
        String text = null;
        try {
            // Only the first row's text is read; an empty result leaves text null, which raises
            // below.
            if (rs.next()) text = (String) rs.getValue(2, 12);
        } finally {
            // Closed in finally, so a failed read does not leave the result open on the session.
            rs.close();
        }
        Vector<ProcedureRow> rows = new Vector<ProcedureRow>();
        if (text == null) {
            throw new SqlException("Connection", "The definition of " + name + " cannot be read.");
        }
        // the parameter list: from the bracket after the routine name to its matching bracket
        int start = text.indexOf('(', text.toUpperCase().indexOf(routineType.toUpperCase()));
        int depth = 0, from = start + 1, i = start;
        // Starting on the opening bracket puts depth at 1 inside the list, and only commas at
        // depth 1 split it, so DECIMAL(10,2) stays whole: "(IN a INT, OUT b DECIMAL(10,2))" gives
        // "IN a INT" and " OUT b DECIMAL(10,2)".
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) break;
            else if (c == ',' && depth == 1) {
                rows.add(ProcedureRow.parse(text.substring(from, i), 0));
                from = i + 1;
            }
        }
        // The last parameter has no comma after it and is added here; an empty list such as "()"
        // adds nothing.
        if (text.substring(from, i).trim().length() > 0) rows.add(ProcedureRow.parse(text.substring(from, i), 0));
        if (function) {
            // RETURNS is looked for only after the parameter list and takes the type with its
            // optional bracket and UNSIGNED: "RETURNS DECIMAL(10,2) UNSIGNED CHARSET x" gives
            // "DECIMAL(10,2) UNSIGNED".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)\\bRETURNS\\s+(\\w+(\\s*\\([^)]*\\))?(\\s+UNSIGNED)?)").matcher(text.substring(i));
            // The return type goes to the front of the list and is parsed with 6 instead of the 0
            // that the parameters use.
            if (m.find()) rows.add(0, ProcedureRow.parse(m.group(1), 6));
        }
        return rows;
    }

    /** A name in backticks, with its backticks doubled. */
    static String quote(String identifier) {
        // a`b becomes `a``b`, so a backtick inside a name cannot end the quoted identifier.
        return "`" + identifier.replace("`", "``") + "`";
    }

    /** The settings that values are read and written with. */
    public ConnectionOptions getSettings() { return this; }

    /** A calendar in ServerTimeZone, or in the local zone when that is not set. */
    public Calendar getCalendar() {
        String zone = options.get("ServerTimeZone");
        // An unknown zone ID gives GMT, as TimeZone.getTimeZone does.
        return Calendar.getInstance(OsUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
    }
}
