package ValvoTo;

/**
 * Validity of a certificate (notBefore and notAfter), kept raw.
 */
class LengthField extends Element {
    LengthField() {
        tag = 0x30;
    }
}
