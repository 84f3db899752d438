/*
 * Keeps named StorageEntry objects in memory and persists them in one binary file: load replaces
 * the map with the file's contents, put marks the map changed, and save writes it back only after
 * a change. Because save swaps the file in with a single rename, a load elsewhere reads either the
 * old file or the new one, never a mix of the two.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Entries kept in a file that several processes share: load reads the file, save writes it
 * (through a temporary file, then a rename) when an entry changed. Each entry is its name and
 * the bytes the codec makes of it.
 */
public class FileStorage implements StorageBackend {
    private final File file;
    private final EntryCodec codec;
    private final HashMap<String, StorageEntry> entries = new HashMap<String, StorageEntry>();
    /**
     * Set by put and cleared by load and by a successful save; a failed save leaves it set, so the
     * next save tries again.
     */
    private boolean changed;

    public FileStorage(String path, EntryCodec codec) {
        this.file = new File(path);
        this.codec = codec;
    }

    public synchronized void load() throws SqlException {
        entries.clear();
        changed = false;
        if (!file.exists()) return;
        // Layout: an int count, then for each entry its name (modified UTF-8), a long written
        // value, an int length and that many data bytes; with a codec, the entry comes from
        // codec.decode alone.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                long written = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(name, codec == null ? new StorageEntry(data, written) : codec.decode(data));
            }
        } catch (Exception ex) {
            throw new SqlException("SharedStorage", "The storage file " + file + " cannot be read: " + OsUtils.messageOf(ex), ex);
        }
    }

    public synchronized void save() throws SqlException {
        if (!changed) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (Map.Entry<String, StorageEntry> e : entries.entrySet()) {
                byte[] data = codec == null ? e.getValue().getData() : codec.encode(e.getValue());
                out.writeUTF(e.getKey());
                out.writeLong(e.getValue().getWritten());
                out.writeInt(data.length);
                out.write(data);
            }
            // The data goes to path + ".tmp" first and is then moved over the file with
            // ATOMIC_MOVE; where the file system cannot move atomically, the move throws and is
            // reported as SqlException.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), bytes.toByteArray());
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            changed = false;
        } catch (Exception ex) {
            throw new SqlException("SharedStorage", "The storage file " + file + " cannot be written: " + OsUtils.messageOf(ex), ex);
        }
    }

    public synchronized StorageEntry get(String name) { return entries.get(name); }

    public synchronized void put(String name, StorageEntry entry) {
        // A null entry deletes the name, and changed is set even when nothing was stored under it.
        if (entry == null) entries.remove(name);
        else entries.put(name, entry);
        changed = true;
    }
}
