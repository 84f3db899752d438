package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reading and writing of the MySQL client/server protocol messages: packet framing, OK, ERR and
 * result headers, the authentication scrambles and the binary protocol of prepared statements.
 */
final class MessageReader {
    static final int MAX_PACKET = 0xFFFFFF;

    // capability flags
    static final int CLIENT_LONG_PASSWORD = 1, CLIENT_FOUND_ROWS = 2, CLIENT_LONG_FLAG = 4,
        CLIENT_CONNECT_WITH_DB = 8, CLIENT_PROTOCOL_41 = 0x200, CLIENT_TRANSACTIONS = 0x2000,
        CLIENT_SECURE_CONNECTION = 0x8000, CLIENT_MULTI_STATEMENTS = 0x10000,
        CLIENT_MULTI_RESULTS = 0x20000, CLIENT_PS_MULTI_RESULTS = 0x40000, CLIENT_PLUGIN_AUTH = 0x80000,
        CLIENT_PLUGIN_AUTH_LENENC_DATA = 0x200000;

    // commands
    static final int COM_QUIT = 1, COM_INIT_DB = 2, COM_QUERY = 3, COM_PING = 14, COM_BINLOG_DUMP = 18,
        COM_STMT_PREPARE = 22, COM_STMT_EXECUTE = 23, COM_STMT_CLOSE = 25;

    private MessageReader() {
    }

    /** The first byte of a payload: 0 OK, 254 EOF, 255 ERR, otherwise a column count. */
    static int readType(byte[] packet) {
        return packet == null || packet.length == 0 ? -1 : packet[0] & 0xFF;
    }

    static boolean isEof(byte[] packet) {
        return packet.length < 9 && (packet[0] & 0xFF) == 0xFE;
    }

    /** Frames a payload as packets of at most 16 MB - 1, numbered from sequence on. */
    static byte[] encode(byte[] payload, byte sequence) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 4);
        int off = 0, seq = sequence;
        while (true) {
            int n = Math.min(MAX_PACKET, payload.length - off);
            out.write(n);
            out.write(n >> 8);
            out.write(n >> 16);
            out.write(seq++);
            out.write(payload, off, n);
            off += n;
            if (n < MAX_PACKET) {
                return out.toByteArray();
            }
        }
    }

    static ErrorPacket readError(PacketBuffer2 buf, String encoding, int capabilities) throws PacketFormatException {
        if (buf.readByte() != 0xFF) {
            throw new PacketFormatException("Not an error packet.");
        }
        int code = (int) buf.readInt(2);
        String state = null;
        if (buf.peek() == '#') {
            buf.skip(1);
            state = new String(buf.readBytes(5), Charset.forName("US-ASCII"));
        }
        return new ErrorPacket(code, state, buf.readRestString(charset(encoding)));
    }

    static ErrorPacket readError(PacketBuffer2 buf, int capabilities, String encoding) throws PacketFormatException {
        return readError(buf, encoding, capabilities);
    }

    static ResultHeader readOk(PacketBuffer2 buf, int capabilities, String encoding) throws PacketFormatException {
        int type = buf.readByte();
        if (type != 0 && type != 0xFE) {
            throw new PacketFormatException("Not an OK packet.");
        }
        long affected = buf.readLength();
        long insertId = buf.readLength();
        int status = (int) buf.readInt(2);
        int warnings = (int) buf.readInt(2);
        String info = buf.remaining() > 0 ? buf.readRestString(charset(encoding)) : null;
        return new ResultHeader(affected, insertId, status, warnings, info, 0);
    }

    /** An OK packet, or the column count that starts a result set. */
    static ResultHeader readResultHeader(PacketBuffer2 buf, String encoding, int capabilities) throws PacketFormatException {
        if (buf.peek() == 0) {
            return readOk(buf, capabilities, encoding);
        }
        return new ResultHeader(0, 0, 0, 0, null, (int) buf.readLength());
    }

    static Charset charset(String encoding) {
        return OsUtils.isEmpty(encoding) ? Charset.forName("UTF-8") : Charset.forName(encoding);
    }

    /**
     * The protocol type code of a type name of INFORMATION_SCHEMA (e.g. "VARCHAR", "INT"), or -1
     * when unknown. isBinary[0] tells the binary string types (BLOB, BINARY, VARBINARY) from the
     * text ones that share their code.
     */
    static int parseColumnType(String name, boolean[] isBinary) {
        String t = name == null ? "" : name.trim().toUpperCase();
        int p = t.indexOf('(');
        if (p > 0) t = t.substring(0, p).trim();
        isBinary[0] = t.endsWith("BLOB") || t.equals("BINARY") || t.equals("VARBINARY");
        switch (t) {
            case "DECIMAL": case "NUMERIC": return 246;
            case "TINYINT": case "BOOL": case "BOOLEAN": return 1;
            case "SMALLINT": return 2;
            case "INT": case "INTEGER": return 3;
            case "FLOAT": return 4;
            case "DOUBLE": case "REAL": return 5;
            case "NULL": return 6;
            case "TIMESTAMP": return 7;
            case "BIGINT": return 8;
            case "MEDIUMINT": return 9;
            case "DATE": return 10;
            case "TIME": return 11;
            case "DATETIME": return 12;
            case "YEAR": return 13;
            case "BIT": return 16;
            case "JSON": return 245;
            case "ENUM": return 247;
            case "SET": return 248;
            case "TINYBLOB": case "TINYTEXT": return 249;
            case "MEDIUMBLOB": case "MEDIUMTEXT": return 250;
            case "LONGBLOB": case "LONGTEXT": return 251;
            case "BLOB": case "TEXT": return 252;
            case "VARCHAR": case "VARBINARY": return 253;
            case "CHAR": case "BINARY": return 254;
            case "GEOMETRY": case "POINT": case "LINESTRING": case "POLYGON": case "MULTIPOINT":
            case "MULTILINESTRING": case "MULTIPOLYGON": case "GEOMETRYCOLLECTION": return 255;
            default: return -1;
        }
    }

    /** mysql_native_password: SHA1(password) XOR SHA1(seed + SHA1(SHA1(password))). */
    static byte[] scrambleNative(String password, byte[] seed) throws NoSuchAlgorithmException {
        if (OsUtils.isEmpty(password)) return new byte[0];
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] stage1 = md.digest(password.getBytes(Charset.forName("UTF-8")));
        byte[] stage2 = md.digest(stage1);
        md.update(seed, 0, Math.min(20, seed.length));
        md.update(stage2);
        return xor(stage1, md.digest());
    }

    /** caching_sha2_password: SHA256(password) XOR SHA256(SHA256(SHA256(password)) + seed). */
    static byte[] scrambleSha256(String password, byte[] seed) throws NoSuchAlgorithmException {
        if (OsUtils.isEmpty(password)) return new byte[0];
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] p1 = md.digest(password.getBytes(Charset.forName("UTF-8")));
        byte[] p2 = md.digest(p1);
        md.update(p2);
        md.update(seed, 0, Math.min(20, seed.length));
        return xor(p1, md.digest());
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i % b.length]);
        return r;
    }

    /**
     * Writes a COM_STMT_EXECUTE payload: statement id, no cursor, one iteration, then the null
     * bitmap, the types (type code, unsigned flag) and the values of the parameters. Values are
     * sent as the text the server converts (length-encoded), except the integer types, sent as
     * such. A null value is flagged in the bitmap and sent as type 6 (NULL).
     */
    static void writeExecute(PacketWriter writer, int stmtId, int[] types, String[] values, String encoding) throws java.io.IOException {
        PacketOutput out = new PacketOutput();
        out.writeByte(COM_STMT_EXECUTE);
        out.writeInt(stmtId, 4);
        out.writeByte(0);
        out.writeInt(1, 4);
        int n = values.length;
        if (n > 0) {
            byte[] nulls = new byte[(n + 7) / 8];
            for (int i = 0; i < n; i++) {
                if (values[i] == null) nulls[i / 8] |= 1 << (i % 8);
            }
            out.write(nulls, 0, nulls.length);
            out.writeByte(1);
            for (int i = 0; i < n; i++) {
                out.writeByte(values[i] == null ? 6 : binaryType(types[i]));
                out.writeByte(0);
            }
            Charset cs = charset(encoding);
            for (int i = 0; i < n; i++) {
                if (values[i] == null) continue;
                String v = values[i].trim();
                switch (binaryType(types[i])) {
                    case 1: out.writeInt(toLong(v), 1); break;
                    case 2: out.writeInt(toLong(v), 2); break;
                    case 3: out.writeInt(toLong(v), 4); break;
                    case 8: out.writeInt(toLong(v), 8); break;
                    case 252: out.writeLengthBytes(hexLiteral(v)); break;
                    default: out.writeLengthBytes(values[i].getBytes(cs));
                }
            }
        }
        byte[] b = out.toBytes();
        writer.write(b, 0, b.length);
    }

    /**
     * The same for parameter values: each is sent as its string form, except the integer, BOOLEAN
     * and binary data types (java.sql.Types), sent as numbers or bytes.
     */
    static void writeExecute(PacketWriter writer, int stmtId, ItemList params, String encoding) throws java.io.IOException {
        int n = params == null ? 0 : params.size();
        int[] types = new int[n];
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            ParamInfo p = params.get(i);
            values[i] = p.getStringValue();
            switch (p.getDataType()) {
                case 16: types[i] = 16; break;
                case -6: types[i] = 1; break;
                case 5: types[i] = 2; break;
                case 4: types[i] = 3; break;
                case -5: types[i] = 8; break;
                case -2: case -3: case -4: case 2004: types[i] = 252; break;
                default: types[i] = 254;
            }
        }
        writeExecute(writer, stmtId, types, values, encoding);
    }

    private static long toLong(String v) {
        return v.equalsIgnoreCase("true") ? 1 : v.equalsIgnoreCase("false") ? 0 : Long.parseLong(v);
    }

    /** The bytes of a literal X'0A1B' (or of bare hex digits). */
    private static byte[] hexLiteral(String v) {
        if (v.length() >= 3 && (v.charAt(0) == 'X' || v.charAt(0) == 'x') && v.charAt(1) == '\'') {
            v = v.substring(2, v.length() - 1);
        }
        byte[] b = new byte[v.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The integer types are kept; BOOLEAN (16) is sent as TINY; a hex literal (252) as bytes;
     *  all else as a string (254). */
    private static int binaryType(int type) {
        switch (type) {
            case 1: case 2: case 3: case 8: case 252: return type;
            case 16: return 1;
            default: return 254;
        }
    }
}
