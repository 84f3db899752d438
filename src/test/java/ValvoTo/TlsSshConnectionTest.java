/*
 * Integration tests that open MySQL-driver connections through DriverManager against a local
 * MariaDB, once plainly, once over TLS, and once through an SSH tunnel, and then check each
 * session with a query. Every test first calls assumeUp, so a missing server or missing startup
 * file marks the test as skipped rather than failed. The open helper turns its arguments into the
 * URL, and value runs a query and returns one column of the first row. The SSL and SSHD paths and
 * port() are shared by all tests.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * UseSSL and UseSSH on the MySQL connection; they need scripts/mariadb.sh start
 * (TLS on, certificates in its ssl folder) and, for SSH, scripts/sshd.sh start.
 */
@Timeout(60)
class TlsSshConnectionTest {
    /**
     * The MARIADB_DIR environment variable replaces the default base folder; the certificates are
     * always read from its ssl subfolder.
     */
    private static final Path SSL = Path.of(System.getenv().getOrDefault("MARIADB_DIR", ".servers/mariadb"), "ssl");
    private static final Path SSHD = Path.of(".servers/sshd");

    private static int port() {
        // A system property wins over the environment variable of the same name; with neither set
        // the port is 3307, and a non-numeric value throws NumberFormatException.
        String p = System.getProperty("MARIADB_PORT", System.getenv("MARIADB_PORT"));
        return p == null ? 3307 : Integer.parseInt(p);
    }

    private static void assumeUp(int port, boolean ssh) {
        // client.p12 is checked even for SSH-only tests, since it marks a TLS-enabled MariaDB;
        // host_fingerprint is needed only when ssh is true.
        Assumptions.assumeTrue(Files.exists(SSL.resolve("client.p12")), "MariaDB with TLS not started");
        Assumptions.assumeTrue(!ssh || Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        try (Socket probe = new Socket("127.0.0.1", port)) {
        } catch (java.io.IOException e) {
            // abort skips the test; the probe socket is closed at once by try-with-resources.
            Assumptions.abort("nothing listens on " + port);
        }
    }

    /** Connects to database test through DriverManager; options are further name/value pairs of the URL. */
    private static Connection open(String user, boolean ssh, String sshPassword, String fingerprint, String... options) throws Exception {
        StringBuilder url = new StringBuilder("jdbc:mysql:Server=127.0.0.1;Port=" + port() + ";User=" + user + ";Password=test;Database=test;");
        if (ssh) {
            url.append("UseSSH=true;SSHServer=127.0.0.1;SSHPort=2222;SSHUser=sshtest;SSHServerFingerprint=").append(fingerprint).append(';');
            // With a null password no SSHPassword is sent, so key settings passed in options
            // decide the SSH login.
            if (sshPassword != null) url.append("SSHPassword=").append(sshPassword).append(';');
        }
        // Options are read as name/value pairs and each value is single-quoted, e.g. "UseSSL",
        // "true" becomes UseSSL='true';.
        for (int i = 0; i < options.length; i += 2) url.append(options[i]).append("='").append(options[i + 1]).append("';");
        return DriverManager.getConnection(url.toString());
    }

    /**
     * column is zero-based and shifted to JDBC's one-based index; the assertion fails on an empty
     * result, and only the first row is read.
     */
    private static String value(Connection c, String sql, int column) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(column + 1);
        }
    }

    /**
     * trim drops the trailing newline of the file.
     */
    private static String fingerprint() throws Exception {
        return Files.readString(SSHD.resolve("host_fingerprint")).trim();
    }

    @Test
    void queryOverTlsIsEncrypted() throws Exception {
        assumeUp(port(), false);
        Connection c = open("test", false, null, null, "UseSSL", "true", "SSLServerCert", SSL.resolve("ca.pem").toString());
        try {
            // For SHOW STATUS, column 1 is the Value column; a non-empty cipher name means the
            // session is encrypted, while the plain connection below reports an empty string.
            assertFalse(value(c, "SHOW STATUS LIKE 'Ssl_cipher'", 1).isEmpty());
        } finally {
            c.close();
        }
        Connection plain = open("test", false, null, null);
        try {
            assertEquals("", value(plain, "SHOW STATUS LIKE 'Ssl_cipher'", 1));
        } finally {
            plain.close();
        }
    }

    @Test
    void serverCertificateThatDoesNotMatchIsRefused() {
        assumeUp(port(), false);
        // The fingerprint matches no certificate, so the TLS handshake must fail and the message
        // must say so.
        SQLException e = assertThrows(SQLException.class, () -> open("test", false, null, null,
            "UseSSL", "true", "SSLServerCert", "00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff:00:11:22:33"));
        assertTrue(e.getMessage().contains("TLS"), e.getMessage());
        // without SSLServerCert the JDK's trusted CAs decide, and they do not know the test CA
        assertThrows(SQLException.class, () -> open("test", false, null, null, "UseSSL", "true"));
    }

    @Test
    void clientCertificateFromPfxFileAndPemText() throws Exception {
        assumeUp(port(), false);
        String ca = SSL.resolve("ca.pem").toString();
        // Without a client certificate the X.509-only account is refused with 1045, access denied.
        SQLException e = assertThrows(SQLException.class, () -> open("test_x509", false, null, null, "UseSSL", "true", "SSLServerCert", ca));
        assertEquals(1045, e.getErrorCode(), e.getMessage());
        // Certificate and private key are joined into one PEM text.
        String pem = Files.readString(SSL.resolve("client.pem")) + Files.readString(SSL.resolve("client-key.pem"));
        String[][] certs = {
            {"SSLClientCert", SSL.resolve("client.p12").toString(), "SSLClientCertType", "PFXFILE", "SSLClientCertPassword", "test"},
            {"SSLClientCert", pem, "SSLClientCertType", "PEMKEY_BLOB", "SSLClientCertSubject", "*"}};
        for (String[] cert : certs) {
            // Ten entries: the four TLS settings first, then the six settings of the chosen client
            // certificate.
            String[] options = new String[cert.length + 4];
            System.arraycopy(new String[]{"UseSSL", "true", "SSLServerCert", ca}, 0, options, 0, 4);
            System.arraycopy(cert, 0, options, 4, cert.length);
            Connection c = open("test_x509", false, null, null, options);
            try {
                // CURRENT_USER shows the account the server matched, proving the certificate was
                // used to log in.
                assertEquals("test_x509@127.0.0.1", value(c, "SELECT CURRENT_USER()", 0));
            } finally {
                c.close();
            }
        }
    }

    @Test
    void queryThroughSshTunnelWithPassword() throws Exception {
        assumeUp(port(), true);
        Connection c = open("test", true, "sshtest", fingerprint());
        try {
            assertEquals("42", value(c, "SELECT '42'", 0));
        } finally {
            c.close();
        }
        // TLS inside the tunnel
        c = open("test", true, "sshtest", fingerprint(), "UseSSL", "true", "SSLServerCert", SSL.resolve("ca.pem").toString());
        try {
            assertFalse(value(c, "SHOW STATUS LIKE 'Ssl_cipher'", 1).isEmpty());
        } finally {
            c.close();
        }
    }

    @Test
    void queryThroughSshTunnelWithKey() throws Exception {
        assumeUp(port(), true);
        // the OpenSSH key with the default SSHClientCertType (PUBLIC_KEY_FILE), the RSA key as PEMKEY_FILE
        for (String[] key : new String[][]{{"id_ed25519", ""}, {"id_rsa", "PEMKEY_FILE"}}) {
            // No SSH password is given, so only the key can authenticate.
            Connection c = open("test", true, null, fingerprint(), "SSHAuthMode", "Public_Key",
                "SSHClientCert", SSHD.resolve(key[0]).toString(), "SSHClientCertType", key[1]);
            try {
                assertEquals("test", value(c, "SELECT DATABASE()", 0));
            } finally {
                c.close();
            }
        }
    }

    @Test
    void wrongSshServerFingerprintIsRefused() {
        assumeUp(port(), true);
        SQLException e = assertThrows(SQLException.class,
            () -> open("test", true, "sshtest", "SHA256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        // The SSH host key check fails before MariaDB is ever reached.
        assertTrue(e.getMessage().contains("host key has been rejected"), e.getMessage());
    }
}
