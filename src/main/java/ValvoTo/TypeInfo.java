package ValvoTo;

/**
 * One data type of a destination database, as its dialect lists it in getTypeInfo / createTypeSet.
 * The dialects fill it under different field names; the accessors resolve those aliases.
 */
public class TypeInfo {

    // the type's own name
    public String name, typeName, systemTypeName, localTypeName, nativeTypeName;
    // the generic (standard) name it maps to
    public String genericName, genericType, genericTypeName, jdbcTypeName, baseTypeName;
    public String[] aliases;
    public Integer sqlType, dataType;
    public int precision, maxPrecision, columnSize, size;
    public String defaultPrecision, defaultScale;
    public String createFormat, createParams, literalPrefix, literalSuffix;
    public boolean preferred, bestMatch, primaryMapping, directMapping;
    public boolean fixedLength, fixedSize, simpleType, autoSized, lengthOptional;
    public boolean standard, creatable = true, mappable = true, comparable = true;
    public boolean caseSensitive, unsigned;

    private static String first(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    public String getName() { return first(name, typeName, systemTypeName, localTypeName, nativeTypeName); }

    public String getGenericName() { return first(genericName, genericType, genericTypeName, jdbcTypeName, baseTypeName, getName()); }

    public int getSqlType() { return sqlType != null ? sqlType : dataType != null ? dataType : java.sql.Types.OTHER; }

    public int getPrecision() { return Math.max(Math.max(precision, maxPrecision), Math.max(columnSize, size)); }

    public boolean isPreferred() { return preferred || bestMatch || primaryMapping || directMapping; }

    public boolean isFixed() { return fixedLength || fixedSize || simpleType; }

    /** Whether name is this type's name or one of its aliases, ignoring case. */
    public boolean matches(String typeName) {
        if (typeName == null) return false;
        if (typeName.equalsIgnoreCase(getName())) return true;
        if (aliases != null) for (String a : aliases) if (typeName.equalsIgnoreCase(a)) return true;
        return false;
    }

    /** The column type for a CREATE TABLE: createFormat with {0} and {1} as precision and scale. */
    public String format(Integer precision, Integer scale) {
        String f = createFormat != null ? createFormat : getName();
        if (f.contains("{0}")) {
            String p = precision != null && precision > 0 ? precision.toString() : defaultPrecision;
            if (p == null) return f.replaceAll("\\(\\{0\\}.*\\)", "");
            String s = scale != null ? scale.toString() : defaultScale != null ? defaultScale : "0";
            f = f.replace("{0}", p).replace("{1}", s);
        }
        return f;
    }

    @Override
    public String toString() { return getName(); }
}
