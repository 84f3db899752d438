package ValvoTo;

import java.util.Vector;

/**
 * RelativeDistinguishedName: a SET OF Attribute (type and value), held in identifiers.
 */
class RecipientInfo extends ContainerElementBase {
    Vector identifiers = elements;

    RecipientInfo() {
        tag = 0x31;
    }

    @Override
    protected Element newElement() {
        return new Attribute();
    }
}
