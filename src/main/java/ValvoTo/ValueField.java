package ValvoTo;

/**
 * SubjectPublicKeyInfo of a certificate, kept raw; getEncoded() gives the X.509 key encoding.
 */
class ValueField extends Element {
    ValueField() {
        tag = 0x30;
    }
}
