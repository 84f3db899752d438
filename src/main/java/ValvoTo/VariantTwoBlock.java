package ValvoTo;

/**
 * Subject key identifier of a recipient ([0] IMPLICIT OCTET STRING), in bytes.
 */
class VariantTwoBlock extends Element {
    VariantTwoBlock() {
        tag = 0x80;
    }
}
