package ValvoTo;

/**
 * INTEGER field of an RSAPrivateKey, kept raw in bytes.
 */
class ValueElement extends Element {
    ValueElement() {
        tag = 2;
    }
}
