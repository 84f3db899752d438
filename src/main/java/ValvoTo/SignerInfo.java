package ValvoTo;

/**
 * One SignerInfo of a CMS SignedData, kept raw.
 */
class SignerInfo extends Element {
    SignerInfo() {
        tag = 0x30;
    }
}
