package ValvoTo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * A parameter of a SOAP call: the element name, the value (kept as UTF-8 bytes, written into the
 * body in chunks) and the attributes of the element, e.g. xsi:type="xsd:int".
 */
public class SoapParameter {
    private final String name;
    private final byte[] value;
    private final String attributes;

    public SoapParameter(String name, String value) {
        this(name, value, "");
    }

    public SoapParameter(String name, String value, String attributes) {
        this.name = name;
        this.value = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        this.attributes = attributes == null ? "" : attributes;
    }

    /** A binary value: data from offset on, sent as base64 text. */
    public SoapParameter(String name, byte[] data, int offset) {
        this.name = name;
        this.value = Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, data.length));
        this.attributes = "";
    }

    /** The element name. */
    public String getName() {
        return name;
    }

    /** The value as text. */
    public String getValue() {
        return new String(value, StandardCharsets.UTF_8);
    }

    /** The length of the value in bytes. */
    public int getValueLength() {
        return value.length;
    }

    /** The attributes of the element, as written inside its start tag. */
    public String getAttributes() {
        return attributes;
    }

    /** length bytes of the value from offset. */
    public byte[] getValueBytes(int offset, int length) {
        return Arrays.copyOfRange(value, offset, offset + length);
    }
}
