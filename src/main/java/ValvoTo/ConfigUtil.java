package ValvoTo;

import java.sql.Types;
import java.util.Locale;

/**
 * Connection settings and MySQL type helpers of the metadata and binlog code.
 */
public final class ConfigUtil {
    private ConfigUtil() {
    }

    /** Whether databases are reported as schemas (DatabaseIsSchema). */
    public static boolean isSchemaAsCatalog(ConnectionProperties4 props) {
        return MysqlProvider.isDatabaseIsSchema(props);
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /** The java.sql.Types code of a MySQL type name such as "INT(11) UNSIGNED" or "varchar". */
    public static int parseTypeCode(String typeName) {
        String t = typeName == null ? "" : typeName.trim().toUpperCase(Locale.ROOT);
        t = t.split("[ (]", 2)[0];
        switch (t) {
            case "BIT": case "BOOL": case "BOOLEAN": return Types.BIT;
            case "TINYINT": return Types.TINYINT;
            case "SMALLINT": case "YEAR": return Types.SMALLINT;
            case "MEDIUMINT": case "INT": case "INTEGER": return Types.INTEGER;
            case "BIGINT": return Types.BIGINT;
            case "DECIMAL": case "DEC": case "NUMERIC": case "FIXED": return Types.DECIMAL;
            case "FLOAT": return Types.REAL;
            case "DOUBLE": case "REAL": return Types.DOUBLE;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "DATETIME": case "TIMESTAMP": return Types.TIMESTAMP;
            case "CHAR": case "ENUM": case "SET": return Types.CHAR;
            case "BINARY": return Types.BINARY;
            case "VARBINARY": return Types.VARBINARY;
            case "TINYBLOB": case "BLOB": case "MEDIUMBLOB": case "LONGBLOB": return Types.LONGVARBINARY;
            case "TINYTEXT": case "TEXT": case "MEDIUMTEXT": case "LONGTEXT": return Types.LONGVARCHAR;
            default: return Types.VARCHAR;
        }
    }

    /**
     * Column size, precision and scale of a parameter: fixed for dates and times, the precision
     * (else the length) for numbers, the length for text and binary types.
     */
    public static int[] parseSizes(String typeName, int length, int precision, int scale) {
        switch (parseTypeCode(typeName)) {
            case Types.DATE: return new int[] {10, 10, 0};
            case Types.TIME: return new int[] {8, 8, 0};
            case Types.TIMESTAMP: return new int[] {19, 19, 0};
            case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.DECIMAL: case Types.REAL: case Types.DOUBLE:
                int p = precision > 0 ? precision : length;
                return new int[] {p, p, Math.max(scale, 0)};
            default:
                return new int[] {length, length, 0};
        }
    }
}
