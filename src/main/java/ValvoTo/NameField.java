package ValvoTo;

import java.math.BigInteger;

/**
 * Serial number of a certificate: an INTEGER of any size, kept in bytes.
 */
class NameField extends Element {
    NameField() {
        tag = 2;
    }

    public BigInteger getValue() {
        return new BigInteger(bytes);
    }
}
