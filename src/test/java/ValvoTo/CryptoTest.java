package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.io.TempDir;

/** The crypto classes on published test vectors. */
class CryptoTest {
    private static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    private static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @Test
    void sha256OfAbcThroughKeyDerivation() throws Exception {
        // one iteration over an empty salt is the plain hash of the password
        byte[] h = KeyDerivation.derive(1, "SHA256", "", ascii("abc"), 32, false);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(h));
    }

    @Test
    void hmacVectors() throws Exception {
        // RFC 4231 case 2 through HmacBase, RFC 2202 case 2 through HmacUtil
        Prf mac = new Prf("HMACSHA256", ascii("Jefe"));
        byte[] data = ascii("what do ya want for nothing?");
        mac.update(data, 0, data.length);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(mac.doFinal()));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                hex(HmacUtil.hmac(sha1, HmacUtil.normalizeKey(sha1, ascii("Jefe")), data)));
        assertThrows(CommandException.class, () -> new Prf("HMACWHIRLPOOL"));
    }

    @Test
    void pbkdf2Rfc6070() throws Exception {
        Pbkdf2KeyGenerator g = new Pbkdf2KeyGenerator();
        byte[] key = g.deriveKeyBytes(new Prf("HMACSHA1"), ascii("password"), ascii("salt"), 2, 160);
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", hex(key));
    }

    @Test
    void aesGcmVectorAndTagCheck() throws Exception {
        // GCM specification, test case 2
        AesCipherFactory aes = new AesCipherFactory();
        byte[] key = new byte[16], iv = new byte[12];
        AeadCipher enc = aes.createEncryptor(key, iv, null);
        byte[] c = enc.doFinal(new byte[16], 0, 16);
        assertEquals("0388dace60b6a392f328c2b971b2fe78", hex(c));
        assertEquals("ab6e47d42cec13bdf53a67b21257bddf", hex(enc.getTag()));
        AeadCipher dec = aes.createDecryptor(key, iv, null, enc.getTag());
        assertArrayEquals(new byte[16], dec.doFinal(c, 0, c.length));
        byte[] bad = enc.getTag().clone();
        bad[0] ^= 1;
        assertThrows(SftpException.class, () -> aes.createDecryptor(key, iv, null, bad).doFinal(c, 0, c.length));
    }

    @Test
    void rc4Vector() throws Exception {
        byte[] c = Rc4Cipher.encrypt(ascii("Attack at dawn"), ascii("Secret"));
        assertEquals("45a01f645fc35b383552544b9bf5", hex(c));
        assertArrayEquals(ascii("Attack at dawn"), Rc4Cipher.decrypt(c, ascii("Secret")));
    }

    @Test
    void xteaBlockVector() throws Exception {
        KeyedBlockCipher x = new KeyedBlockCipher(hex("000102030405060708090a0b0c0d0e0f"), new byte[8], 2, 0, 32, 64);
        x.operation = 3;
        assertEquals("497df3d072612cb5", hex(x.transformToArray(hex("4142434445464748"), 0, 8)));
    }

    @Test
    void dsaSignAndVerify() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) kp.getPublic();
        DsaKey k = new DsaKey();
        k.prime = pub.getParams().getP().toByteArray();
        k.subgroupOrder = pub.getParams().getQ().toByteArray();
        k.generator = pub.getParams().getG().toByteArray();
        k.publicKey = pub.getY().toByteArray();
        k.privateKey = ((DSAPrivateKey) kp.getPrivate()).getX().toByteArray();
        DsaSignature dsa = new DsaSignature();
        dsa.importParams(k);

        byte[] msg = ascii("signed message");
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(msg);
        byte[] sig = dsa.signHash(hash, "SHA1");
        assertEquals(40, sig.length);
        assertTrue(dsa.verifyHash(hash, "SHA1", sig));
        hash[0] ^= 1;
        assertFalse(dsa.verifyHash(hash, "SHA1", sig));
        assertThrows(CommandException.class, () -> dsa.signHash(new byte[20], "MD5"));
        // a hash longer than q is signed and verified as well
        byte[] sha512 = MessageDigest.getInstance("SHA-512").digest(msg);
        assertTrue(dsa.verifyHash(sha512, "SHA512", dsa.signHash(sha512, "SHA512")));

        // a DER signature made by the JDK verifies too
        Signature jdk = Signature.getInstance("SHA1withDSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(msg);
        assertTrue(dsa.verifyHash(MessageDigest.getInstance("SHA-1").digest(msg), "SHA1", jdk.sign()));
    }

    @Test
    void ntlmWriterFormats() {
        NtlmWriter w = new NtlmWriter();
        w.writeString("ssh-rsa");
        w.writeBytes(BigInteger.valueOf(0x80).toByteArray());
        w.writeByte((byte) 22);
        w.writeUInt24(0);
        w.putUInt24(18, 0x10203);
        assertEquals("000000077373682d727361" + "000000020080" + "16" + "010203", hex(w.toByteArray()));
        NtlmWriter r = new NtlmWriter(w.toByteArray());
        assertEquals("ssh-rsa", r.readString());
        assertArrayEquals(hex("0080"), r.readBytes());
        assertEquals(22, r.readByte());
        assertEquals(0x10203, r.readUInt24());
        assertEquals(0, r.remaining());
        assertThrows(SftpException.class, r::readInt);
    }

    // ---- TlsEngine against the JDK's TLS server (a keystore made by keytool, an echo per line)

    @TempDir
    static File tlsDir;

    private static SSLServerSocket tlsServer(String keyAlg, String protocol) throws Exception {
        File ks = new File(tlsDir, keyAlg + ".p12");
        if (!ks.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "srv", "-keyalg", keyAlg, "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
                    .redirectErrorStream(true).start();
            assertEquals(0, p.waitFor());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1,
                java.net.InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[]{protocol});
        Thread echo = new Thread(() -> {
            try (SSLSocket c = (SSLSocket) server.accept()) {
                String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                c.getOutputStream().write(("echo:" + line + "\n").getBytes(StandardCharsets.UTF_8));
                c.getOutputStream().flush();
            } catch (Exception e) {
                // the refused handshake ends here
            }
        });
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    private static String pem(String keyAlg) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(new File(tlsDir, keyAlg + ".p12")), "secret".toCharArray());
        return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(
                store.getCertificate("srv").getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    void tlsHandshakeAndEcho() throws Exception {
        String[][] runs = {{"RSA", "TLSv1.2", "TLS1.2", "TLS_ECDHE_RSA_WITH_AES_"},
                {"EC", "TLSv1.2", "TLS1.2", "TLS_ECDHE_ECDSA_WITH_AES_"}, {"RSA", "TLSv1.3", "TLS1.3", "TLS_AES_"}};
        for (String[] run : runs) {
            try (SSLServerSocket server = tlsServer(run[0], run[1]);
                 Socket s = new Socket(server.getInetAddress(), server.getLocalPort())) {
                // SSLServerCert holding the server's own certificate
                BaseTransport tls = new BaseTransport(s.getInputStream(), s.getOutputStream(), "localhost", pem(run[0]), null);
                tls.handshake();
                assertEquals(run[2], tls.engine().getSessionInfo().get("SSLNegotiatedVersion"));
                String suite = (String) tls.engine().getSessionInfo().get("SSLNegotiatedCipherSuite");
                assertTrue(suite.startsWith(run[3]) && suite.contains("_GCM_"), suite);
                OutputStream out = tls.getOutputStream();
                out.write("hello over tls\n".getBytes(StandardCharsets.UTF_8));
                String reply = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertEquals("echo:hello over tls", reply);
            }
        }
    }

    @Test
    void tlsServerCertMismatchRefused() throws Exception {
        for (String serverCert : new String[]{"00".repeat(32), ""}) {
            // a fingerprint of another certificate; none at all with a self-signed server certificate
            try (SSLServerSocket server = tlsServer("RSA", "TLSv1.2");
                 Socket s = new Socket(server.getInetAddress(), server.getLocalPort())) {
                BaseTransport tls = new BaseTransport(s.getInputStream(), s.getOutputStream(), "localhost", serverCert, null);
                SftpException e = assertThrows(SftpException.class, tls::handshake);
                assertTrue(e.getMessage().contains("certificate validation failed"), e.getMessage());
            }
        }
    }
    // ---- client certificates and SSH keys through HostKey and CertificateStore

    private static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static void assertPair(HostKey k) throws Exception {
        Signature s = Signature.getInstance(k.privateKey().getAlgorithm().equals("RSA") ? "SHA256withRSA" : k.privateKey().getAlgorithm());
        s.initSign(k.privateKey());
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(k.publicKey());
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig));
    }

    @Test
    void clientCertificateFromPfxAndPem() throws Exception {
        File dir = new File(tlsDir, "client");
        dir.mkdirs();
        run(dir, System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cli", "-keyalg", "RSA",
                "-dname", "CN=client", "-validity", "2", "-storetype", "PKCS12", "-keystore", "cli.p12", "-storepass", "secret");
        String pfx = new File(dir, "cli.p12").getPath();
        HostKey fromPfx = new HostKey(HostKey.PFXFILE, pfx, "secret", "*");
        assertEquals("CN=client", fromPfx.getCertSubject());
        assertPair(fromPfx);
        assertThrows(SftpException.class, () -> new HostKey(HostKey.PFXFILE, pfx, "wrong", "*"));
        // the same certificate and key as PEM text: read by CertificateStore
        java.util.Base64.Encoder b64 = java.util.Base64.getMimeEncoder();
        String pem = "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(fromPfx.getEncoded()) + "\n-----END CERTIFICATE-----\n"
                + "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(fromPfx.privateKey().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        File pemFile = new File(dir, "cli.pem");
        java.nio.file.Files.writeString(pemFile.toPath(), pem);
        HostKey fromPem = new HostKey(HostKey.PEMKEY_FILE, pemFile.getPath(), "", "client");
        assertArrayEquals(fromPfx.getEncoded(), fromPem.getEncoded());
        assertArrayEquals(fromPfx.privateKey().getEncoded(), fromPem.privateKey().getEncoded());
        assertFalse(fromPem.isKeyOnly());
        // a key alone is key-only
        HostKey keyOnly = new HostKey(HostKey.PEMKEY_BLOB, pem.substring(pem.indexOf("-----BEGIN PRIVATE")), "", "");
        assertTrue(keyOnly.isKeyOnly());
        assertPair(keyOnly);
    }

    @Test
    void openSshKeyFingerprint() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeTrue(new File("/usr/bin/ssh-keygen").canExecute(), "ssh-keygen is not installed");
        File dir = new File(tlsDir, "ssh");
        dir.mkdirs();
        run(dir, "/usr/bin/ssh-keygen", "-q", "-t", "ed25519", "-N", "pass phrase", "-C", "test", "-f", "id");
        String expected = run(dir, "/usr/bin/ssh-keygen", "-l", "-E", "sha256", "-f", "id.pub").split(" ")[1];
        // the private key file (bcrypt and aes256-ctr) and the public key blob
        HostKey key = new HostKey(HostKey.PUBLIC_KEY_FILE, new File(dir, "id").getPath(), "pass phrase", "");
        assertTrue(key.isKeyOnly());
        assertEquals(expected, key.getFingerprint("SHA256"));
        String line = java.nio.file.Files.readString(new File(dir, "id.pub").toPath());
        HostKey blob = new HostKey(HostKey.SSHPUBLIC_KEY_BLOB, java.util.Base64.getDecoder().decode(line.split(" ")[1]), "", "");
        assertEquals(expected, blob.getFingerprint("SHA256"));
        assertEquals(key.getPublicKey(), blob.getPublicKey());
        assertPair(key);
        SftpException e = assertThrows(SftpException.class,
                () -> new HostKey(HostKey.PUBLIC_KEY_FILE, new File(dir, "id").getPath(), "wrong", ""));
        assertTrue(e.getMessage().contains("Password was incorrect"), e.getMessage());
    }
}
