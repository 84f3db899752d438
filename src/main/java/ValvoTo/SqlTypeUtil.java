package ValvoTo;

import java.sql.Types;

/** Length and family rules of the java.sql.Types codes. */
final class SqlTypeUtil {

    private SqlTypeUtil() { }

    /** The precision of a column of a type whose size the database reports as length. */
    static int toLength(int type, int length) {
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return 1;
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.REAL: return 7;
            case Types.FLOAT: case Types.DOUBLE: return 15;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            case Types.TIMESTAMP: return 29;
            default: return length;
        }
    }

    /** The family of a type: 1 text, 2 number, 3 date and time, 4 binary, 5 boolean, 0 other. */
    static int family(int type) {
        switch (type) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return 1;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return 2;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE: return 3;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 4;
            case Types.BIT: case Types.BOOLEAN: return 5;
            default: return 0;
        }
    }

    /** Whether two types hold the same kind of value (VARCHAR and CLOB, INTEGER and DECIMAL, ...). */
    static boolean isSameFamily(int a, int b) {
        return a == b || family(a) != 0 && family(a) == family(b);
    }
}
