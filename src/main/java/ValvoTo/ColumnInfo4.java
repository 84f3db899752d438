package ValvoTo;

/** A destination column as the replication dialects report it: a ColumnInfo3 read from the destination's metadata. */
public class ColumnInfo4 extends ColumnInfo3 {

    public ColumnInfo4(ColumnInfo3 c) {
        super(c.getOrdinal(), c.getCatalog(), c.getSchema(), c.getTable(), c.getTableAlias(), c.getName(), c.getLabel(),
                c.getType(), c.getSubType(), c.getLength(), c.getPrecision(), c.getScale(), c.isComputed(), c.isSearchable(),
                c.isHidden(), c.isNullable(), c.isReadOnly(), c.isKey(), c.isAutoIncrement(), c.getDescription(),
                c.getExtraInfo(), c.getAttributes());
    }
}
