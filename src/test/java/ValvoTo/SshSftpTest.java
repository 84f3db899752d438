package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** SSH and SFTP parts; the OpenSSH checks need scripts/sshd.sh start. */
class SshSftpTest {
    private static final Path SSHD = Path.of(".servers/sshd");

    @Test
    void hostKeyBlobRoundTripsAndFingerprintMatchesOpenSsh() throws Exception {
        Assumptions.assumeTrue(Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        byte[] blob = Base64.getDecoder().decode(Files.readString(SSHD.resolve("ssh_host_ed25519_key.pub")).split(" ")[1]);
        assertEquals(Files.readString(SSHD.resolve("host_fingerprint")).trim(), SshSession.fingerprint(blob, "SHA256"));
        assertArrayEquals(blob, SshSession.encodePublicKey(SshSession.decodePublicKey(blob), ""));
    }

    @Test
    void fileMasks() {
        assertTrue(GlobMatcher.matches("report.TXT", "*.txt", true));
        assertFalse(GlobMatcher.matches("report.TXT", "*.txt", false));
        assertTrue(GlobMatcher.matches("a1.csv", "a[0-9].csv"));
        assertFalse(GlobMatcher.matches("ab.csv", "a?"));
    }

    @Test
    void remotePathsAndLineEnds() {
        assertEquals("/home/u/f.txt", PacketFactory.joinPath(false, "/home/u", "f.txt"));
        assertEquals("/etc/x", PacketFactory.joinPath(false, "/home/u", "/etc/x"));
        assertEquals("/a/c", PacketFactory.normalizePath("/a/b/../c/."));
        assertTrue(PacketFactory.isOutsideRoot("/data/../etc", "/data"));
        assertArrayEquals("a\r\nb\r\n".getBytes(), PacketFactory.convertEol("a\nb\n".getBytes(), "\n".getBytes(), "\r\n".getBytes(), 4));
    }

    @Test
    @Timeout(60)
    void sftpClientListsUploadsAndDownloadsOnOpenSsh() throws Exception {
        Assumptions.assumeTrue(Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        Path dir = Files.createTempDirectory("sftp");
        Path up = dir.resolve("up.txt");
        Files.writeString(up, "hello over sftp\n");
        SftpClient c = new SftpClient(null, null);
        c.config("SSHAcceptServerHostKeyFingerPrint=" + Files.readString(SSHD.resolve("host_fingerprint")).trim());
        c.setUserName("sshtest");
        c.setPassword("sshtest");
        c.setAuthMode(2);
        c.connectTo("127.0.0.1", 2222);
        try {
            String name = "t" + System.nanoTime() + ".txt";
            c.setLocalFile(up.toString());
            c.setRemoteFile(name);
            c.setOverwrite(true);
            c.startUpload();
            c.setRemoteFile("t*.txt");
            c.startListing();
            assertTrue(c.getFileList().stream().anyMatch(e -> ((SftpDirEntry) e).getFileName().equals(name)));
            Path down = dir.resolve("down.txt");
            c.setLocalFile(down.toString());
            c.setRemoteFile(name);
            c.startDownload();
            assertEquals("hello over sftp\n", Files.readString(down));
            c.deleteFile(name);
        } finally {
            c.disconnect();
        }
    }

    private static SshClient sshClient(String fingerprint) throws Exception {
        SshClient c = new SshClient(null, null);
        c.config("SSHAcceptServerHostKeyFingerPrint=" + fingerprint);
        c.setUserName("sshtest");
        c.setHostCert(new HostKey(HostKey.PEMKEY_BLOB, Files.readString(SSHD.resolve("id_ed25519")), "", ""));
        c.setAuthMode(3);
        return c;
    }

    @Test
    @Timeout(30)
    void wrongServerFingerprintIsRefused() throws Exception {
        Assumptions.assumeTrue(Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        SshClient c = sshClient("SHA256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        SftpException e = assertThrows(SftpException.class, () -> c.connectTo("127.0.0.1", 2222));
        assertEquals(1030, e.getCode(), e.getMessage());
        assertFalse(c.isConnected());
    }

    @Test
    @Timeout(30)
    void directTcpipChannelReachesMariaDbGreeting() throws Exception {
        Assumptions.assumeTrue(Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        try (Socket probe = new Socket("127.0.0.1", 3307)) {
        } catch (java.io.IOException e) {
            Assumptions.abort("MariaDB not running on 3307");
        }
        SshClient c = sshClient(Files.readString(SSHD.resolve("host_fingerprint")).trim());
        c.connectTo("127.0.0.1", 2222);
        try {
            SshChannel ch = c.openTcpChannel("127.0.0.1", 3307, "127.0.0.1", 0);
            DataInputStream in = new DataInputStream(ch.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] greeting = new byte[(head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16];
            in.readFully(greeting);
            assertEquals(10, greeting[0]); // protocol version of the server's handshake packet
            assertTrue(new String(greeting, 1, greeting.length - 1, "ISO-8859-1").contains("MariaDB"));
            ch.close();
        } finally {
            c.disconnect();
        }
    }

    @Test
    @Timeout(60)
    void sftpServerAnswersOpenSshSftpClient() throws Exception {
        Assumptions.assumeTrue(Files.exists(SSHD.resolve("host_fingerprint")), "sshd not started");
        Path dir = Files.createTempDirectory("sftpsrv");
        Path root = Files.createDirectory(dir.resolve("root"));
        Files.writeString(root.resolve("hello.txt"), "from the server\n");
        Files.writeString(dir.resolve("local.txt"), "from the client\n");
        Files.writeString(dir.resolve("batch"), "ls\nget hello.txt " + dir.resolve("got.txt") + "\nput " + dir.resolve("local.txt") + " up.txt\n");
        SftpServer server = new SftpServer();
        server.setHostKey(new HostKey(HostKey.PEMKEY_BLOB, Files.readString(SSHD.resolve("ssh_host_ed25519_key")), "", ""));
        server.setLocalRoot(root.toString());
        server.addUserKey("sshtest", Files.readString(SSHD.resolve("id_ed25519.pub")).split(" ")[1]);
        int port = server.start(0);
        try {
            Process p = new ProcessBuilder("sftp", "-b", dir.resolve("batch").toString(), "-P", "" + port,
                    "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "BatchMode=yes",
                    "-i", SSHD.resolve("id_ed25519").toString(), "sshtest@127.0.0.1").redirectErrorStream(true).start();
            assertTrue(p.waitFor(40, TimeUnit.SECONDS), "sftp did not finish");
            String output = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.exitValue(), output);
            assertTrue(output.contains("hello.txt"), output);
            assertEquals("from the server\n", Files.readString(dir.resolve("got.txt")));
            assertEquals("from the client\n", Files.readString(root.resolve("up.txt")));
        } finally {
            server.stop();
        }
    }

    @Test
    void terminalFilterStripsTitleAndCharsetSequences() {
        EscapeSequenceFilter filter = new EscapeSequenceFilter();
        assertEquals("ab", new String(filter.filter("a\u001b]0;say \"hi\u0007b".getBytes())));
        assertEquals("xy", new String(filter.filter("x\u001b(By".getBytes())));
    }
}
