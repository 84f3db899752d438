/*
 * Encodes every child into a fresh buffer, wraps it with tag 49 and writes the bytes to the
 * output; createItem supplies ExtendedPacket children.
 */
package ValvoTo;

class RdnSequence extends ContainerElementBase {
    public RdnSequence() {
        tag = 49;
    }

    @Override
    public void encode(AsnReader IFR_Response) throws SftpException {
        AsnReader SequenceIR = new AsnReader();
        int i;

        for (i = 0; i < elements.size(); ) {
            // A child of any other type aborts with code 222 before anything reaches the output.
            if (!(elements.get(i) instanceof ExtendedPacket))
                throw new SftpException(222, "Type validation error in RDNSequence.");
            ((ExtendedPacket) elements.get(i)).encode(SequenceIR);
            i++;
        }
        SequenceIR.wrap(tag);
        IFR_Response.write(SequenceIR.toByteArray());
    }

    @Override
    protected Element createItem() {
        return new ExtendedPacket();
    }
}
