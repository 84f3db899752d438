package ValvoTo;

/**
 * One component of a composite EDI element.
 */
class ComponentData {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}
