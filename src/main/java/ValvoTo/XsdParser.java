package ValvoTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a compiled (binary) schema: the two bytes 0x07 0x02, then the serialized Schema.
 */
class XsdParser {
    public Schema parse(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return parse(in);
        } catch (IOException e) {
            throw new SftpException(e, 1044, "Could not read the binary schema " + path + ": " + SftpException.messageOf(e));
        }
    }

    public Schema parse(InputStream in) {
        try {
            int b0 = in.read(), b1 = in.read();
            if (b0 != 0x07 || b1 != 0x02)
                throw new SftpException(1044, "Invalid binary schema format. This binary schema is not compatible with this edition. Please recompile the schema.");
            Object o = new ObjectInputStream(in).readObject();
            if (!(o instanceof Schema)) throw new SftpException(1044, "The binary schema holds no schema.");
            return (Schema) o;
        } catch (IOException | ClassNotFoundException e) {
            throw new SftpException(e, 1044, "Could not read the binary schema: " + SftpException.messageOf(e));
        }
    }
}
