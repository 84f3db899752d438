package ValvoTo;

import java.util.function.Function;

/**
 * A column that a system table shows after its own columns: its metadata and how its value is
 * read from the object that a row is made of (e.g. a ProcedureInfo).
 */
class ExtraColumn {
    final ColumnInfo3 column;
    private final Function<Object, Object> value;

    ExtraColumn(ColumnInfo3 column, Function<Object, Object> value) {
        this.column = column;
        this.value = value;
    }

    Object valueOf(Object source) {
        return value.apply(source);
    }
}
