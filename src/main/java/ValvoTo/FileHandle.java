package ValvoTo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A file or directory that an SFTP client opened on the server. With a local path it reads and
 * writes that file or lists that directory; without one it is virtual and lists the entries given.
 */
class FileHandle {
    private final String path;
    private final boolean directory;
    private String id = "";
    private String localPath = "";
    private RandomAccessFile file;
    private boolean readable, writable, append;
    private String[] entries = new String[0];
    private int nextEntry;
    private FileAttributes pendingAttributes;

    FileHandle(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    public String getPath() { return path; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public boolean isDirectory() { return directory; }
    public boolean isVirtual() { return localPath.isEmpty(); }
    public boolean isReadable() { return readable; }
    public boolean isWritable() { return writable; }
    public void setEntries(String[] names) { entries = names == null ? new String[0] : names.clone(); }
    public FileAttributes getPendingAttributes() { return pendingAttributes; }
    public void setPendingAttributes(FileAttributes attrs) { pendingAttributes = attrs; }

    /** Attributes of an open file wait for its close (a later write would change its times). */
    public boolean appliesAttributesNow() {
        return file == null;
    }

    /**
     * Opens the local file (or checks the local directory). access and flags are the SFTP open
     * fields: below version 5 flags are READ 1, WRITE 2, APPEND 4, CREAT 8, TRUNC 16, EXCL 32;
     * from 5 on access is the ACE mask (read 1, write 2, append 4) and flags & 7 the disposition.
     * Returns the SFTP status code.
     */
    public int open(int access, int flags, FileAttributes attrs, int version) throws IOException {
        File f = new File(localPath);
        if (directory) {
            if (!f.isDirectory()) return 2;
            prepare();
            return 0;
        }
        boolean create, truncate, exclusive, mustExist;
        if (version < 5) {
            readable = (flags & 1) != 0;
            writable = (flags & 6) != 0;
            create = (flags & 8) != 0;
            truncate = (flags & 16) != 0;
            exclusive = (flags & 32) != 0;
            mustExist = !create;
            append = (flags & 4) != 0;
        } else {
            readable = (access & 1) != 0;
            writable = (access & 6) != 0 || (flags & 7) != 2;
            int disp = flags & 7;
            exclusive = disp == 0;
            create = disp == 0 || disp == 1 || disp == 3;
            truncate = disp == 1 || disp == 4;
            mustExist = disp == 2 || disp == 4;
            append = (flags & 0x18) != 0;
        }
        if (f.isDirectory()) return 4;
        if (f.exists() && exclusive) return version < 5 ? 4 : 11;
        if (!f.exists() && mustExist) return 2;
        if (!f.exists() && !create) return 2;
        if (!writable && !f.exists()) return 2;
        try {
            file = new RandomAccessFile(f, writable ? "rw" : "r");
        } catch (IOException e) {
            return f.exists() && !f.canWrite() ? 3 : 4;
        }
        if (truncate && writable) file.setLength(0);
        return 0;
    }

    /** Lists the directory (local or the given entries) from the start. */
    public void prepare() {
        if (directory && !isVirtual()) {
            String[] names = new File(localPath).list();
            entries = names == null ? new String[0] : names;
            Arrays.sort(entries);
        }
        nextEntry = 0;
    }

    /** The next entry's name (and its local attributes); false when the listing is done. */
    public boolean nextEntry(String[] nameHolder, FileAttributes attrs, boolean preserveAttributes) {
        if (nextEntry >= entries.length) return false;
        nameHolder[0] = entries[nextEntry++];
        if (!isVirtual()) PacketFactory.readAttributes(new File(localPath, nameHolder[0]).getPath(), attrs, 3, preserveAttributes);
        return true;
    }

    /** Reads up to data.length bytes at offset; 0 at the end of the file. */
    public int read(byte[] data, long offset) throws IOException {
        if (file == null) throw new IOException("File is not open.");
        file.seek(offset);
        int n = file.read(data, 0, data.length);
        return Math.max(n, 0);
    }

    public void write(byte[] data, long offset) throws IOException {
        if (file == null) throw new IOException("File is not open.");
        file.seek(append ? file.length() : offset);
        file.write(data);
    }

    public void close() {
        if (file == null) return;
        try {
            file.close();
        } catch (IOException e) {
            throw new SftpException(e);
        } finally {
            file = null;
        }
    }
}
