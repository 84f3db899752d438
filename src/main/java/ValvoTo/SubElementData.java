package ValvoTo;

/**
 * A named component of an element, as read from a structured (XML or JSON) document.
 */
class SubElementData extends ComponentData {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
