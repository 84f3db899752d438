package ValvoTo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * Writes the log to the Logfile path, appending to an existing file. When an entry would take the
 * file past maxFileSize, the file is rolled over: "driver.log" becomes "driver_1.log", older rolled
 * files move up one number, and with maxFileCount above 0 only that many files (the current one
 * included) are kept.
 */
class FileLogSink extends LogSinkBase {
    private final File file;
    private final long maxFileSize;
    private final int maxFileCount;
    private OutputStream out;
    private long size;

    public FileLogSink(String sourceName, String path, Vector modules, long maxFileSize, int maxFileCount) throws Exception {
        super(sourceName, path, modules);
        this.file = new File(path).getAbsoluteFile();
        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFileCount;
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new SqlException("LogSink", "Cannot create the log directory " + dir);
        }
        openFile(true);
    }

    @Override
    protected void write(int level, String text, boolean flush) throws Exception {
        if (out == null) throw new SqlException("LogSink", "The log file " + file + " is closed.");
        byte[] bytes = (text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        if (maxFileSize > 0 && size > 0 && size + bytes.length > maxFileSize) {
            rollOver();
        }
        out.write(bytes);
        size += bytes.length;
        if (flush) out.flush();
    }

    @Override
    protected void flush() throws Exception {
        if (out != null) out.flush();
    }

    @Override
    protected void close() throws Exception {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    /** The name of the n-th rolled file: "driver.log" gives "driver_n.log". */
    File rolledFile(int n) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String rolled = dot > 0 ? name.substring(0, dot) + "_" + n + name.substring(dot) : name + "_" + n;
        return new File(file.getParentFile(), rolled);
    }

    private void rollOver() throws Exception {
        close();
        int keep = maxFileCount > 0 ? maxFileCount - 1 : Integer.MAX_VALUE;
        int last = 0;
        while (rolledFile(last + 1).exists()) last++;
        for (int i = last; i >= 1; i--) {
            if (i + 1 > keep) {
                Files.delete(rolledFile(i).toPath());
            } else {
                Files.move(rolledFile(i).toPath(), rolledFile(i + 1).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (keep >= 1) {
            Files.move(file.toPath(), rolledFile(1).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        openFile(false);
    }

    private void openFile(boolean append) throws Exception {
        out = new BufferedOutputStream(new FileOutputStream(file, append));
        size = append ? file.length() : 0;
    }
}
