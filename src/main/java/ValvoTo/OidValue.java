/*
 * Holds an object identifier in dotted text and builds its DER encoding on demand: getEncoded
 * splits the text, packs the first two arcs into one number, writes every arc in base-128, then
 * prefixes tag 6 and the body length.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** An object identifier, set in dotted form and encoded as DER (tag 6). */
class OidValue {
    private String value = "";

    public void setValue(String dotted) {
        this.value = dotted;
    }

    public String getValue() {
        return value;
    }

    public byte[] getEncoded() {
        String[] parts = value.split("\\.");
        if (parts.length < 2) throw new IllegalArgumentException("Invalid object identifier: " + value);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first two arcs share one value, 40 times the first plus the second, so 1.2 becomes
        // 42.
        base128(body, new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1])));
        for (int i = 2; i < parts.length; i++) base128(body, new BigInteger(parts[i]));
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(6);
        out.write(b.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static void base128(ByteArrayOutputStream out, BigInteger v) {
        // Seven bits per byte and at least one byte even for 0; e.g. 840 has 10 bits, giving two
        // groups.
        int n = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = n - 1; i >= 0; i--) {
            // High groups come first, with the top bit set on all but the last: 840 gives 0x86
            // 0x48.
            out.write(v.shiftRight(7 * i).intValue() & 0x7f | (i > 0 ? 0x80 : 0));
        }
    }
}
