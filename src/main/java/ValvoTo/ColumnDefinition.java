package ValvoTo;

/**
 * A column of a system table: its name, java.sql.Types type and size.
 */
public class ColumnDefinition extends ColumnInfo {
    public ColumnDefinition(String name, int type, int size) {
        super(name, type, size);
    }
}
