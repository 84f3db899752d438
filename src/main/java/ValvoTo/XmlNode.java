package ValvoTo;

/**
 * Base of the small XML model objects (namespace declarations); they can be copied with clone.
 */
public abstract class XmlNode implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
