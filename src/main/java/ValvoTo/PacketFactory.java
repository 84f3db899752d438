/*
 * Builds SFTP request packets and handles the path, line end, time and local file work around
 * transfers. Each packet starts in newPacket as an NtlmWriter whose leading length field and
 * request id field are written as zero, for the sender to fill in; the open, read and write
 * builders then append their own fields. Paths are joined with '/' and normalized against a root,
 * text-mode transfers pass through convertEol, and the local helpers hash, stat or touch files and
 * report failures as SftpException.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * SFTP packets and paths: packets with room for the length and request id (filled in when sent),
 * the common requests, path joining, line end conversion, status texts and local file helpers.
 */
final class PacketFactory {
    /**
     * Status texts indexed by SFTP status code; statusMessage returns a generic text for codes
     * outside the array.
     */
    private static final String[] STATUS = {"OK", "End of file", "No such file", "Permission denied", "Failure",
            "Bad message", "No connection", "Connection lost", "Operation unsupported", "Invalid handle",
            "No such path", "File already exists", "Write protected", "No media", "No space on file system",
            "Quota exceeded", "Unknown principal", "Lock conflict", "Directory not empty", "Not a directory",
            "Invalid filename", "Link loop", "Cannot delete", "Invalid parameter", "File is a directory"};

    private PacketFactory() {
    }

    /** A packet of the type with a length field and, except for INIT, a request id field. */
    static NtlmWriter newPacket(byte type) {
        NtlmWriter p = new NtlmWriter();
        p.writeInt(0);
        p.writeByte(type);
        // Type 1 is SSH_FXP_INIT, which carries a protocol version instead of a request id, so it
        // gets no id field.
        if (type != 1) p.writeInt(0);
        return p;
    }

    static NtlmWriter create(byte type) {
        return newPacket(type);
    }

    static void enqueuePacket(NtlmWriter packet, Vector queue) {
        queue.addElement(packet);
    }

    static String statusMessage(int code) {
        return code >= 0 && code < STATUS.length ? STATUS[code] : "Unknown error " + code;
    }

    static String getStatusText(int code) {
        return statusMessage(code);
    }

    /** The root of absolute paths ("/"). */
    static String toPath(boolean allowBackslash, String root) {
        return root == null || root.isEmpty() ? FileSeparator.SEPARATOR : root;
    }

    static String rootPrefix(boolean allowBackslash, String root) {
        return toPath(allowBackslash, root);
    }

    /** dir/name; a name starting at the root stands alone. */
    static String joinPath(boolean allowBackslash, String dir, String name) {
        // Unless backslashes are allowed, they become '/', so the name a\b joins as dir/a/b.
        if (!allowBackslash) name = name.replace('\\', '/');
        // A name that already starts at '/' is returned as it is, and so is any name when dir is
        // null or empty.
        if (name.startsWith("/") || dir == null || dir.isEmpty()) return name;
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    static String combinePath(String dir, String name, boolean unixStyle) {
        return joinPath(false, dir, name == null ? "" : name);
    }

    static String composePath(String dir, String[] filter) {
        if (filter != null && filter.length > 0 && !filter[0].isEmpty()) return combinePath(dir, filter[0], true);
        return dir;
    }

    static boolean isAbsolutePath(String path) {
        return path.startsWith("/");
    }

    static boolean isOutsideRoot(String path, String root) {
        String n = normalizePath(path), r = normalizePath(root);
        // Both paths are normalized first, so "/home/../etc" checked against root "/home" becomes
        // "/etc" and counts as outside. The '/' added to the root keeps "/homeX" from counting as
        // inside "/home".
        return !(n.equals(r) || n.startsWith(r.endsWith("/") ? r : r + "/"));
    }

    /** Resolves "." and ".." in an absolute path. */
    static String normalizePath(String path) {
        Vector<String> parts = new Vector<>();
        for (String s : path.split("/")) {
            // Empty segments from repeated or trailing slashes and "." are dropped, and a ".."
            // above the top is ignored, so "a/./b/../c" and "/../a/c" both give "/a/c".
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else {
                parts.add(s);
            }
        }
        return "/" + String.join("/", parts);
    }

    /** The local file of a remote path under the local root. */
    static String toLocalPath(String localRoot, String path) {
        String p = normalizePath(path);
        if (localRoot == null || localRoot.isEmpty()) return p;
        // After normalizing, the path has no ".." left, so removing its leading '/' gives a child
        // path that stays under localRoot.
        return new File(localRoot, p.substring(1)).getPath();
    }

    /** SSH_FXP_OPEN for a download (action 3), upload (4) or resumed upload (5). */
    static NtlmWriter openPacket(String dir, String file, int action, long start, int version, int mode, boolean overwrite,
            boolean allowBackslash, String root, String encoding) {
        // A file name that already starts at the root is sent as given; any other name is joined
        // to dir.
        String path = file.startsWith(toPath(allowBackslash, root)) ? file : joinPath(allowBackslash, dir, file);
        NtlmWriter p = newPacket((byte) 3);
        p.writeString(path, encoding);
        boolean read = action != 4 && action != 5;
        if (version >= 5) {
            // From version 5 on, the request carries an access mask (0x81 for read data and
            // attributes, 0x102 for write data and attributes) and then a disposition: open
            // existing (2) for downloads, open or create (3) for resumes or a nonzero start,
            // create-truncate (1) when overwriting, and create-new (0) otherwise.
            p.writeInt(read ? 0x81 : 0x102);
            p.writeInt(read ? 2 : action == 5 || start > 0 ? 3 : overwrite ? 1 : 0);
        } else {
            // Older versions use pflags. Downloads get READ (1); other transfers get WRITE|CREAT
            // (2|8) plus TRUNC (0x10) when overwriting or EXCL (0x20) when not, and a resume or
            // nonzero start adds neither.
            p.writeInt(read ? 1 : 2 | 8 | (action == 5 || start > 0 ? 0 : overwrite ? 0x10 : 0x20));
        }
        // An attribute block with no flags set; version 4 and later also need the file type byte,
        // where 1 means a regular file.
        p.writeInt(0);
        if (version >= 4) p.writeByte(1);
        return p;
    }

    static NtlmWriter openPacketWithFlags(String dir, String file, int type, long offset, int version, int mode, int flags,
            boolean allowBackslash, String root, String encoding) {
        return openPacket(dir, file, type == 18 || type == 4 || type == 5 ? 4 : 3, offset, version, mode, true,
                allowBackslash, root, encoding);
    }

    static NtlmWriter readPacket(byte[] handle, long offset, int len) {
        NtlmWriter p = newPacket((byte) 5);
        p.writeBytes(handle);
        p.writeLong(offset);
        p.writeInt(len);
        return p;
    }

    /** SSH_FXP_WRITE of data[off..off+len), with the local line ends made the server's in text mode. */
    static NtlmWriter writePacket(byte[] handle, long offset, byte[] data, int off, int len, int mode, byte[] localEol,
            byte[] serverEol) throws java.io.IOException {
        byte[] chunk = java.util.Arrays.copyOfRange(data, off, off + len);
        // Only text mode (1) with two known, differing line ends converts. The offset is written
        // as given, whatever length the converted chunk has.
        if (mode == 1 && eolDiffers(localEol, serverEol)) chunk = convertEol(chunk, localEol, serverEol, chunk.length);
        NtlmWriter p = newPacket((byte) 6);
        p.writeBytes(handle);
        p.writeLong(offset);
        p.writeBytes(chunk);
        return p;
    }

    static boolean eolDiffers(byte[] a, byte[] b) {
        // A null on either side means the line end is unknown, which counts as no difference.
        return a != null && b != null && !java.util.Arrays.equals(a, b);
    }

    static boolean needsNewlineConversion(byte[] a, byte[] b) {
        return eolDiffers(a, b);
    }

    /** Replaces each from sequence in the first len bytes of data by to. */
    static byte[] convertEol(byte[] data, byte[] from, byte[] to, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        for (int i = 0; i < len; i++) {
            // A match is tried only where the whole from sequence fits within len, and on a match
            // the loop jumps past it. With from \r\n and to \n, the bytes x\r\ny become x\ny; an
            // empty from copies the data unchanged.
            if (from.length > 0 && i + from.length <= len && regionEquals(data, i, from)) {
                out.write(to, 0, to.length);
                i += from.length - 1;
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    private static boolean regionEquals(byte[] data, int at, byte[] what) {
        for (int j = 0; j < what.length; j++) {
            if (data[at + j] != what[j]) return false;
        }
        return true;
    }

    /** Writes downloaded data with the server's line ends made local. */
    static void writeConverted(OutputStream out, byte[] data, byte[] serverEol, byte[] localEol) throws IOException {
        out.write(convertEol(data, serverEol, localEol, data.length));
    }

    /** Seconds since 1970 in the pattern given, or the fallback pattern when it is empty. */
    static String formatTime(long seconds, String pattern, String fallback) {
        // Seconds are multiplied by 1000 because Date takes milliseconds; SimpleDateFormat formats
        // in the JVM's default time zone.
        return new SimpleDateFormat(StringUtil.isEmpty(pattern) ? fallback : pattern).format(new Date(seconds * 1000));
    }

    static String formatDate(long seconds, String pattern, String fallback) {
        return formatTime(seconds, pattern, fallback);
    }

    /** The hash of len bytes of a local file from offset. */
    static byte[] hashFileRange(String file, long offset, long len, String algorithm) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            String name = algorithm.toUpperCase();
            // A name such as SHA256 that has no hyphen is rewritten to SHA-256, the form
            // MessageDigest uses; other names pass through upper-cased.
            MessageDigest md = MessageDigest.getInstance(name.startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name);
            if (name.equals("SHA1")) md = MessageDigest.getInstance("SHA-1");
            f.seek(offset);
            byte[] buf = new byte[65536];
            // A length of zero or less hashes from offset to the end of the file. If a read
            // reaches the end early, the loop stops and the digest covers only the bytes that were
            // read.
            long left = len <= 0 ? f.length() - offset : len;
            while (left > 0) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                md.update(buf, 0, n);
                left -= n;
            }
            return md.digest();
        } catch (Exception e) {
            // Any failure, including a missing file or an unknown algorithm, is rethrown as
            // SftpException 1106 with the original exception passed along.
            throw new SftpException(e, 1106, "Cannot hash \"" + file + "\": " + e.getMessage());
        }
    }

    static byte[] hashFileRange(String file, long offset, int len, String algorithm) {
        return hashFileRange(file, offset, (long) len, algorithm);
    }

    static byte[] hashFile(String file, long offset, long len, String algorithm) {
        return hashFileRange(file, offset, len, algorithm);
    }

    /** Reads a local file's attributes; false if it does not exist. */
    static boolean readAttributes(String file, FileAttributes attrs, int version, boolean preserve) {
        File f = new File(file);
        if (!f.exists()) return false;
        attrs.setVersion(f.isDirectory() ? 2 : 1);
        attrs.setSize(f.length());
        // java.io.File gives no access time, so both times take the last modified value, in
        // milliseconds.
        attrs.setModifyTime(f.lastModified());
        attrs.setAccessTime(f.lastModified());
        // Bits 1 and 8 are the SFTP size and access/modify time flags; they mark which fields were
        // filled.
        attrs.setFlags(attrs.getFlags() | 1 | 8);
        return true;
    }

    /** Applies the modification time of attrs to a local file. */
    static void writeAttributes(String file, FileAttributes attrs) {
        // A time of zero or less is skipped; if the change is refused, SftpException 1100 is
        // thrown.
        if (attrs.getModifyTime() > 0 && !new File(file).setLastModified(attrs.getModifyTime())) {
            throw new SftpException(1100, "Cannot set the time of \"" + file + "\".");
        }
    }
}
