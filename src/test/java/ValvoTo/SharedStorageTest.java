/*
 * Opens two SharedStorage instances on one file in a temporary directory. The first writes an
 * entry while holding the lock and then releases it; the second takes the lock with a timeout and
 * reads the entry back.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** File-backed shared storage: writes reach the next holder; use without the lock fails. */
class SharedStorageTest {
    @Test
    void entriesPersistBetweenHolders() throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        try {
            SharedStorage a = SharedStorage.open("cache.dat", dir.getPath(), null);
            // checkLock throws until acquire has run.
            assertThrows(SqlException.class, a::checkLock);
            a.acquire();
            a.checkLock();
            a.write("token", new StorageEntry(new byte[]{1, 2, 3}));
            a.release();
            SharedStorage b = SharedStorage.open("cache.dat", dir.getPath(), null);
            b.acquireWithTimeout();
            assertArrayEquals(new byte[]{1, 2, 3}, b.read("token").getData());
            // A key that was never written reads back as null.
            assertNull(b.read("other"));
            b.releaseWithTimeout();
        } finally {
            // Deletes each file before the directory, because a directory that still holds files
            // cannot be deleted.
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }
}
