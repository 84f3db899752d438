/*
 * Exposes elements of the inherited value list as boolean flags by unboxing them.
 */
package ValvoTo;

class BooleanList extends ValueList {
    public boolean isSet(int index) {
        return (Boolean) values.get(index);
    }
}
