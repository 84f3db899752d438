/*
 * Holds a row value with its SQL type code. Equality and hash use only the value, byte arrays by
 * content, so two cells with equal values but different type codes are equal.
 */
package ValvoTo;

import java.util.Objects;

/** One value of a row with its SQL type. */
public final class Cell {
    private final Object value;
    private final int type;

    public Cell(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() { return value; }

    public int getType() { return type; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cell && Objects.deepEquals(value, ((Cell) o).value);
    }

    @Override
    public int hashCode() {
        return value instanceof byte[] ? java.util.Arrays.hashCode((byte[]) value) : Objects.hashCode(value);
    }
}
