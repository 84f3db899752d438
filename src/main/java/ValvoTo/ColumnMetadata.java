package ValvoTo;

import java.util.List;

/**
 * A column of an engine result set as its rows are read: the ColumnInfo3 of the column plus how
 * its values are kept (its StorageType attribute): STREAM values are read as a stream through the
 * connection's BinaryDataOperation, the others as text.
 */
public class ColumnMetadata extends ColumnInfo3 {
    public static final int STORAGE_TEXT = 0, STORAGE_STREAM = 3;

    protected ColumnMetadata(int ordinal, String catalog, String schema, String table, String tableAlias, String name, String label,
                             int type, int subType, int length, int precision, int scale, boolean computed, boolean searchable,
                             boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement, String description,
                             String extra, List attributes) {
        super(ordinal, catalog, schema, table, tableAlias, name, label, type, subType, length, precision, scale, computed, searchable,
                hidden, nullable, readOnly, key, autoIncrement, description, extra, attributes);
    }

    /** The column as a ColumnInfo3 describes it. */
    public ColumnMetadata(ColumnInfo3 c) {
        this(c.getOrdinal(), c.getCatalog(), c.getSchema(), c.getTableName(), c.getTableAlias(), c.getName(), c.getAlias(), c.getType(),
                c.getSubType(), c.getLength(), c.getPrecision(), c.getScale(), c.isComputed(), c.isSearchable(), c.isHidden(),
                c.isNullable(), c.isReadOnly(), c.isKey(), c.isAutoIncrement(), c.getDescription(), c.getExtraInfo(), c.getAttributes());
    }

    /** STORAGE_STREAM or STORAGE_TEXT. */
    public int getStorageType() {
        return OsUtils.parseInt(getAttribute("StorageType"), STORAGE_TEXT);
    }
}
