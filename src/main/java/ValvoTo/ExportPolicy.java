package ValvoTo;

/** Export rules for the ciphers. */
public class ExportPolicy {
    /** When set, the ciphers accept the short (40-bit) export key sizes. */
    public static boolean limitedKeySizes = false;
}
