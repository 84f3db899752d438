package ValvoTo;

import java.math.BigInteger;

/** A DER INTEGER element whose value fits an int. */
class AsnInteger extends Element {
    int value;

    AsnInteger(byte[] content) {
        tag = 2;
        bytes = content;
        value = content.length == 0 ? 0 : new BigInteger(content).intValue();
    }
}
