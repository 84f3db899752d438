package ValvoTo;

import java.util.Vector;

/**
 * Name: a CHOICE whose only form is the sequence of relative distinguished names in issuer.
 */
class TypeField extends Element {
    Names issuer = new Names();

    @Override
    public int parse(byte[] data, int off) {
        if (parsed || !present) return off;
        off = issuer.parse(data, off);
        if (issuer.parsed) {
            tag = issuer.tag;
            markDone();
        }
        return off;
    }

    @Override
    public void encode(AsnReader out) {
        issuer.encode(out);
    }

    /** RDNSequence; entries holds its RecipientInfo (RDN) items. */
    static class Names extends ContainerElementBase {
        Vector entries = elements;

        Names() {
            tag = 0x30;
        }

        @Override
        protected Element newElement() {
            return new RecipientInfo();
        }
    }
}
