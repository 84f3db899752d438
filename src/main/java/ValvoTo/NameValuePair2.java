/*
 * A configuration entry pairing a name and a value, each held in a ByteBuilder and read or written
 * as a string, plus an integer index. The index defaults to 2 when no index is given. equals and
 * hashCode both use name, value and index.
 */
package ValvoTo;

public class NameValuePair2 extends ConfigBase {
    private ByteBuilder name = new ByteBuilder();
    private ByteBuilder value = new ByteBuilder();
    private int index;

    
    public NameValuePair2() {
        index = 2;
    }
    
    
    public NameValuePair2(final String name, final String value) {
        this.name.setString(name);
        this.value.setString(value);
        this.index = 2;
    }
    
    
    public NameValuePair2(final String name, final String value, final int index) {
        this.name.setString(name);
        this.value.setString(value);
        this.index = index;
    }
    
    
    public String getName() {
        return(name.getString());
    }
    
    
    public void setName(final String value) {
        name.setString(value);
    }
    
    
    public String getValue() {
        return(value.getString());
    }
    
    
    public void setValue(final String value) {
        this.value.setString(value);
    }
    
    
    public int getIndex() {
        return(index);
    }

    
    public void setIndex(final int pos) {
        this.index = pos;
    }
    
    
    /**
     * Fresh ByteBuilders are filled from the string forms, so the copy and this object never share
     * name or value buffers.
     */
    @Override
    public Object clone() 
        throws CloneNotSupportedException {
            NameValuePair2 copy = (NameValuePair2) super.clone();
            copy.name = new ByteBuilder();
            copy.name.setString(name.getString());
            copy.value = new ByteBuilder();
            copy.value.setString(value.getString());
            return(copy);
    }
    
    
    @Override
    public boolean equals(final Object obj) {
        // Two pairs are equal only when name bytes, value bytes and index all match; any other
        // object is judged by ConfigBase's equals.
        if (obj instanceof NameValuePair2) {
            NameValuePair2 pair = (NameValuePair2) obj;
            
            return (  pair.name.contentEquals(name.getBytes()) 
                   && pair.value.contentEquals(value.getBytes())
                   && pair.index == index);
        }

        return(super.equals(obj));
    }
    
    
    @Override
    public int hashCode() {
        // Hashes the string forms, so pairs that equals accepts also get equal hash codes.
        return java.util.Objects.hash(name.getString(), value.getString(), index);
    }
}
