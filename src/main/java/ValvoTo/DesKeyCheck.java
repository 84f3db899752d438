/*
 * Checks a key against fixed tables: matches packs the first eight key bytes into a long and
 * compares it with each table entry, with the low bit of every byte cleared on both sides. The two
 * public tests differ only in the table they pass.
 */
package ValvoTo;

/** The DES weak and semi-weak keys (FIPS 74), compared without the parity bits. */
final class DesKeyCheck {
    private static final long[] WEAK = {
        0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL};
    private static final long[] SEMI_WEAK = {
        0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
        0x01E001E001F101F1L, 0xE001E001F101F101L, 0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
        0x011F011F010E010EL, 0x1F011F010E010E01L, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L};

    private DesKeyCheck() {
    }

    public static boolean isWeakKey(byte[] key) {
        return matches(key, WEAK);
    }

    public static boolean isSemiWeakKey(byte[] key) {
        return matches(key, SEMI_WEAK);
    }

    private static boolean matches(byte[] key, long[] table) {
        // A null key or one under eight bytes gives false, and bytes past the eighth are ignored.
        if (key == null || key.length < 8) return false;
        long k = 0;
        // Packs big-endian, so bytes 0x01 and 0x00 both mask to 0x00.
        for (int i = 0; i < 8; i++) k = (k << 8) | (key[i] & 0xfe);
        for (long t : table) {
            if (k == (t & 0xFEFEFEFEFEFEFEFEL)) return true;
        }
        return false;
    }
}
