package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * Key state of the traditional zip stream cipher: three 32-bit keys seeded from the password and
 * advanced by every plain byte.
 */
class CipherState {
    private int key0 = 0x12345678;
    private int key1 = 0x23456789;
    private int key2 = 0x34567890;

    CipherState(String password) {
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            update(b);
        }
    }

    /** Advances the keys with one plain byte. */
    void update(byte plain) {
        key0 = CrcCalculator.step(key0, plain);
        key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
        key2 = CrcCalculator.step(key2, key1 >>> 24);
    }

    /** The key byte that the next plain byte is XORed with. */
    byte nextKeyByte() {
        int t = (key2 | 2) & 0xFFFF;
        return (byte) ((t * (t ^ 1)) >>> 8);
    }
}
