package ValvoTo;

/** A name resolved to a value of one type (a bit of the allowed-types mask). */
class ResolvedValue {
    public final String name;
    public final int type;
    public final Object value;

    ResolvedValue(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
