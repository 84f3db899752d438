package ValvoTo;

/**
 * Optional trailing part of an RSAPrivateKey (otherPrimeInfos), kept raw.
 */
class OptionalElement extends Element {
    OptionalElement() {
        present = false;
    }
}
