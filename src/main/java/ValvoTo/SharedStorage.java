/*
 * Pairs a lock with a storage backend so that entries can be read and written between acquire and
 * release. create gives an in-memory store in mode 0. The open overloads give a file store in mode
 * 1, guarded by a lock file next to the data file. Acquiring takes the lock and then loads;
 * releasing saves and then unlocks.
 */
package ValvoTo;

import java.io.IOException;

public class SharedStorage
{
  private final static int TIMEOUT_MS = 1000 * 60; // minute

  private StorageLock lock;
  private StorageBackend storage;

	private int mode;

  private SharedStorage()
  {
  }

  public static SharedStorage create()
  {
    SharedStorage storage = new SharedStorage();
    storage.initLocal();
    return storage;
  }

  public static SharedStorage open( String file, 
    EntryCodec m) throws SqlException
  {
    SharedStorage storage = new SharedStorage();
    storage.initShared( file, null, m );
    return storage;
  }

  public static SharedStorage open( String file, 
    String dir, EntryCodec m ) throws SqlException
  {
    SharedStorage storage = new SharedStorage();
    storage.initShared( file, dir, m );
    return storage;
  }

  public static SharedStorage open( String file, String dir, EntryCodec m, 
    int expiresInSeconds ) throws SqlException
  {
    SharedStorage storage = new SharedStorage();
    storage.initShared( file, dir, m, expiresInSeconds );
    return storage;
  }

  /**
   * Takes the exclusive lock with a one-minute wait, then loads; if loading throws, the lock is
   * released before the exception leaves, so it is not left held.
   */
  public void acquire() throws SqlException
  {
    lock.acquire(TIMEOUT_MS);
    boolean loaded = false;
    try
    {
      storage.load();
      loaded = true;
    }
    finally
    {
      if ( !loaded )
        lock.release();
    }
  }

  /**
   * The finally block unlocks even when save throws, so a failed save still frees the lock.
   */
  public void release() throws SqlException
  {
    try
    {
      storage.save();
    }
    finally
    {
      lock.release();
    }
  }

  /**
   * Follows the same pattern as acquire but uses the shared lock, which releaseWithTimeout frees.
   */
  public void acquireWithTimeout() throws SqlException
  {
    lock.acquireShared(TIMEOUT_MS);
    boolean loaded = false;
    try
    {
      storage.load();
      loaded = true;
    }
    finally
    {
      if ( !loaded )
        lock.releaseShared();
    }
  }

  public void releaseWithTimeout() throws SqlException
  {
    try
    {
      storage.save();
    }
    finally
    {
      lock.releaseShared();
    }
  }

  public StorageEntry read( 
    String entryName ) throws SqlException
  {
    return storage.get(entryName);
  }

  public void write( String entryName, 
    StorageEntry data ) throws SqlException
  {
    storage.put(entryName, data);
  }

  public void checkLock() throws SqlException
  {
    lock.check();
  }

  private void initLocal()
  {
    mode = 0;
    lock = new StorageLock();
    storage = new MemoryStorage();
  }

  private void initShared( String file, 
    String dir, EntryCodec m) throws SqlException
  {
    initShared(file, dir, m, 0);
  }

  private void initShared( String file, 
    String dir, EntryCodec m, int expiresInSeconds ) throws SqlException
  {
    mode = 1;

    // A null or empty dir falls back to the java.io.tmpdir system property; if that is empty as
    // well, both paths stay as given.
    String baseDir = OsUtils.isNullOrEmpty(dir) ? defaultTempDir(): dir;

    // For a file named cache.dat, the lock file is cache.dat.lock in the same directory.
    String lock = file + ".lock";
    String data = file;

    if ( !OsUtils.isNullOrEmpty(baseDir) )
    {
      lock = OsUtils.combinePath( baseDir, lock);
      data = OsUtils.combinePath( baseDir, data);
    }
    
    // A stale lock file older than the expiry is removed.
    if ( OsUtils.fileExists(lock) && expiresInSeconds > 0 )
    {
      try
      {
        // The multiply is done in long to avoid int overflow. With an expiry of 30 seconds and a
        // lock last modified 40 seconds ago, lastModified plus 30000 is below now, so the file is
        // deleted; an expiry of 0 skips this check.
        if (expiresInSeconds * 1000L + OsUtils.lastModified(lock)
          < System.currentTimeMillis() )
        {
          OsUtils.deleteFile(lock);
        }
      }
      catch (IOException ex)
      {
        throw new SqlException("SharedStorage", OsUtils.messageOf(ex), ex );
      }
    }

    // Lock construction reports failure through getError rather than throwing, so the error is
    // rethrown here before any storage is created.
    this.lock = new StorageLock(mode, lock);
    SqlException e = this.lock.getError();
    if ( e != null )
      throw e;

    this.storage = new FileStorage( data, m );
  }

  private static String defaultTempDir()
  {
    return OsUtils.getProperty("java.io.tmpdir", null);
  }
}
