package ValvoTo;

/**
 * CMS EnvelopedData: version, optional originator info, the recipients (RdnSequence), the
 * encrypted content info and optional unprotected attributes.
 */
class EnvelopedData extends Element {
    SignedIntValue version = new SignedIntValue();
    Element originatorInfo = new Element();
    RdnSequence recipients = new RdnSequence();
    EncryptedContentInfo contentEncryption = new EncryptedContentInfo();
    Element unprotectedAttrs = new Element();

    EnvelopedData() {
        tag = 0x30;
        originatorInfo.optional = 0xA0;
        unprotectedAttrs.optional = 0xA1;
        originatorInfo.present = unprotectedAttrs.present = false;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        off = readAll(data, off, version, originatorInfo, recipients, contentEncryption, unprotectedAttrs);
        // Readers of the recipients (CmsDecryptor) also need the content type and algorithm that
        // follow them, so the set counts as complete once those are read as well.
        recipients.complete = recipients.parsed && contentEncryption.algorithm.parsed;
        return off;
    }

    @Override
    public void encode(AsnReader out) {
        writeAll(out, version, originatorInfo, recipients, contentEncryption, unprotectedAttrs);
    }

    /** Content type, content-encryption algorithm and the encrypted content ([0] IMPLICIT). */
    static class EncryptedContentInfo extends Element {
        Oid contentType = new Oid();
        TrailerBlock algorithm = new TrailerBlock();
        Element encryptedContent = new Element();

        EncryptedContentInfo() {
            tag = 0x30;
            encryptedContent.optional = -1;
            encryptedContent.present = false;
        }

        @Override
        protected int decodeContent(byte[] data, int off) {
            return readAll(data, off, contentType, algorithm, encryptedContent);
        }

        @Override
        public void encode(AsnReader out) {
            writeAll(out, contentType, algorithm, encryptedContent);
        }
    }
}
