package ValvoTo;

/** Base of the certificate stores: the shared empty array and the FIPS switch. */
abstract class StoreBase {
    static final byte[] EMPTY_BYTES = new byte[0];
    /** When set, formats whose key derivation is not FIPS approved (OpenSSH bcrypt) are refused. */
    static boolean fipsMode = false;
    /** The object the store was made for (its lock). */
    protected final Object owner;

    protected StoreBase(Object owner) {
        this.owner = owner;
    }
}
