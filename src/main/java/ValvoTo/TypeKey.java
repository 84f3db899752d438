/*
 * Pairs a type name with a java.sql.Types code as a key for custom type mappings, with equals and
 * hashCode written to agree.
 */
package ValvoTo;

/**
 * Key of a custom type mapping: a type name (ignoring case) and its java.sql.Types code.
 */
public final class TypeKey {

    private final String name;
    private final int sqlType;

    public TypeKey(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeKey && sqlType == ((TypeKey) o).sqlType && OsUtils.equalsIgnoreCase(name, ((TypeKey) o).name);
    }

    @Override
    public int hashCode() {
        // Upper-casing the name makes INT and int with the same code hash alike; a null name adds
        // 0.
        return 31 * sqlType + (name == null ? 0 : name.toUpperCase().hashCode());
    }

    @Override
    public String toString() {
        return name + "(" + sqlType + ")";
    }
}
