package ValvoTo;

/**
 * One SafeBag of a PKCS#12 SafeContents, kept raw.
 */
class SafeBag extends Element {
    SafeBag() {
        tag = 0x30;
    }
}
