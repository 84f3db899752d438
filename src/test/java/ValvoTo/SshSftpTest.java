package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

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
    @org.junit.jupiter.api.Timeout(60)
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
        c.setRemoteHost("127.0.0.1");
        c.setRemotePort(2222);
        c.requestAction(1);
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
}
