package ValvoTo;

import java.util.Hashtable;

/**
 * This handler collects all named XML-elements into a hashtable,
 * containing also the connected values. Only the first value
 * of each name is stored.
 */
class NamedElementCollector extends XmlHandler {

    private String currentName = null;
    /**
     * Hashtable rejects null keys and values, hence the null checks before put.
     */
    private Hashtable values = new Hashtable();

    /**
     * Get the collected values.
     *
     * @return A hashtable containing all named XML-elements and their values.
     */
    public Hashtable getValues() {
        return this.values;
    }

    @Override
    public void startElement(String nsURI, String localName, String rawName, boolean hasAttributes) {
        // Cleared first so that an element without a name attribute never reuses the previous
        // element's name.
        this.currentName = null;
        super.startElement(nsURI, localName, rawName, hasAttributes);
        if (this.collecting) {
            // Only the first attribute is checked; a "name" attribute in any later position is
            // ignored. The match ignores case.
            if (this.attributes.getLength() > 0) {
                String s = this.attributes.getName(0);
                if (s != null) {
                    if (s.equalsIgnoreCase("name")) {
                        this.currentName = this.attributes.getValue(0);
                    }
                }
            }
        }
        return;
    }

    @Override
    public void endElement(String nsURI, String localName, String rawName, boolean hasAttributes) {
        if (this.collecting) {
            if (this.currentName != null) {
                if (!DriverUtils.isEmpty(this.currentName)) {
                    if (this.text != null) {
                        // The first value for a name is kept; later elements with the same name
                        // are ignored.
                        if (!this.values.containsKey(this.currentName)) {
                            this.values.put(this.currentName, this.text.toString());
                        }
                    }
                }
            }
        } 
        super.endElement(nsURI, localName, rawName, hasAttributes);
        return;
    }

}
