package ValvoTo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes each value as one byte straight to a file (a relative path is in the temporary folder); reset starts the file again. */
class DirectChannelSource extends ChannelSource {
    private final String path;
    private OutputStream out;

    DirectChannelSource(String path) {
        this.path = new java.io.File(path).isAbsolute() ? path : new java.io.File(System.getProperty("java.io.tmpdir"), path).getPath();
    }

    @Override
    public void write(int value) throws IOException {
        if (out == null) out = new FileOutputStream(path, true);
        out.write(value);
        out.flush();
    }

    @Override
    public void reset() throws IOException {
        if (out != null) out.close();
        out = new FileOutputStream(path, false);
    }
}
