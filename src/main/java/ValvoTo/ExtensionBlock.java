package ValvoTo;

/**
 * The encrypted content-encryption key of a recipient (OCTET STRING), in bytes.
 */
class ExtensionBlock extends Element {
    ExtensionBlock() {
        tag = 4;
    }
}
