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
}
