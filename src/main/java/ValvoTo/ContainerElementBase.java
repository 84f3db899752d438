package ValvoTo;

import java.util.Vector;

/**
 * SEQUENCE OF / SET OF: the items are read one after another into elements until the content
 * ends. Subclasses name the item type in createItem or newElement.
 */
class ContainerElementBase extends Element {
    Vector elements = new Vector();
    private Element current;

    public int size() {
        return elements.size();
    }

    public Element get(int i) {
        return (Element) elements.get(i);
    }


    protected Element createItem() {
        return newElement();
    }

    protected Element newElement() {
        return new Element();
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        while (true) {
            if (current == null) {
                if (size < 0 && atEnd(data, off)) return finishDecode(data, off);
                if (size >= 0 && atEnd(data, off) || off + 2 > data.length) return off;
                current = createItem();
                elements.add(current);
            }
            off = current.parse(data, off);
            if (!current.parsed) return off;
            current = null;
        }
    }

    @Override
    public void encode(AsnReader out) {
        writeAll(out, (Element[]) elements.toArray(new Element[0]));
    }
}
