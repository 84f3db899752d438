package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TLS client over a connection's streams (for example the MySQL socket after its SSL request):
 * runs TlsEngine's handshake, then gives streams of the decrypted data. The server's certificate
 * is accepted when it matches serverCert ("*" for any; PEM, a file or a fingerprint, see
 * CertUtil.matchesServerCert), or, with no serverCert, when the JDK's trusted CAs (or the trust
 * anchors set on the engine) vouch for it and it names the host. TLS 1.2 and 1.3 are enabled.
 */
class BaseTransport implements TransportCallback, HandshakeListener {
    private static final Logger LOG = Logger.getLogger(BaseTransport.class.getName());

    private final InputStream in;
    private final OutputStream out;
    private final TlsEngine engine;
    private final String serverCert;
    private final byte[] readBuf = new byte[16384 + 2048];
    private byte[] appData = new byte[0];
    private int appPos, appEnd;
    private SftpException failure, lastError;
    private boolean closed;

    BaseTransport(InputStream in, OutputStream out, String host, String serverCert, HostKey clientCert) {
        this.in = in;
        this.out = out;
        this.serverCert = serverCert == null ? "" : serverCert.trim();
        engine = new TlsEngine(true, 0);
        engine.setEnabledProtocols(0x3C00);
        engine.setPeerHost(host);
        engine.setLocalCertificate(clientCert);
        engine.setListeners(this);
    }

    /** The engine, for settings before the handshake (protocols, cipher filter, trust anchors). */
    TlsEngine engine() {
        return engine;
    }

    /** Runs the handshake; throws when it fails or the server's certificate is refused. */
    void handshake() {
        engine.startHandshake(this);
        while (engine.isHandshaking() && failure == null) pump();
        if (failure != null) throw failure;
    }

    /** Reads once from the peer and hands the data to the engine. */
    private void pump() {
        int n;
        try {
            n = in.read(readBuf);
        } catch (IOException e) {
            throw new SftpException(e);
        }
        if (n < 0) {
            closed = true;
            if (engine.isHandshaking())
                throw new SftpException(276, "The server closed the connection during the TLS handshake"
                        + (lastError != null ? ": " + lastError.getMessage() : "."));
            return;
        }
        engine.feedRecords(readBuf, 0, n);
    }

    InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                try {
                    while (appPos == appEnd && !closed) pump();
                } catch (SftpException e) {
                    throw new IOException(e.getMessage(), e);
                }
                if (appPos == appEnd) return -1;
                int n = Math.min(len, appEnd - appPos);
                System.arraycopy(appData, appPos, b, off, n);
                appPos += n;
                return n;
            }

            @Override
            public int available() {
                return appEnd - appPos;
            }
        };
    }

    OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) throw new IOException("The TLS connection is closed.");
                try {
                    engine.sendAppData(b, off, len, 1);
                } catch (SftpException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
    }

    /** Sends close_notify. */
    void close() {
        engine.close();
        closed = true;
    }

    // ---- TransportCallback

    @Override
    public void sendRecords(byte[] data, int off, int len, int writeMode, int total) {
        try {
            out.write(data, off, len);
            out.flush();
        } catch (IOException e) {
            throw new SftpException(e);
        }
    }

    @Override
    public int receiveAppData(byte[] data, int off, int len) {
        if (appPos == appEnd) appPos = appEnd = 0;
        if (appEnd + len > appData.length) {
            appData = Arrays.copyOfRange(appData, appPos, Math.max(appEnd + len, appData.length * 2));
            appEnd -= appPos;
            appPos = 0;
        }
        System.arraycopy(data, off, appData, appEnd, len);
        appEnd += len;
        return len;
    }

    @Override
    public void onError(SftpException error) {
        lastError = error;
        LOG.log(Level.FINE, "TLS: " + error.getMessage());
    }

    @Override
    public void onClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public void onHandshakeEnd() {
        // the result arrives through handshakeFinished(SftpException) first
    }

    @Override
    public void readMore() {
        pump();
    }

    @Override
    public void onAppDataSent(byte[] sent) {
        // only write mode 1 is used here, which reports nothing
    }

    // ---- HandshakeListener

    @Override
    public void onMessage(String message) {
        LOG.log(Level.FINEST, message);
    }

    @Override
    public void checkServerCertificate(byte[] certificatePem, String subject, String issuer, String error, boolean[] accept) {
        if (serverCert.isEmpty()) return;
        try {
            X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificatePem));
            accept[0] = CertUtil.matchesServerCert(serverCert, leaf);
        } catch (Exception e) {
            accept[0] = false;
        }
    }

    /** The engine's handshake result: null on success. */
    void handshakeFinished(SftpException error) {
        if (error != null) failure = error;
    }
}
