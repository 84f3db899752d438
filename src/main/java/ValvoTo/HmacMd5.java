package ValvoTo;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-MD5 (RFC 2104) under one key. */
class HmacMd5 {
    private final Mac mac;

    public HmacMd5(byte[] key) throws CommandException {
        try {
            mac = Mac.getInstance("HmacMD5");
            // An empty key is legal for HMAC but not for SecretKeySpec, so it becomes one zero byte
            // (HMAC pads keys with zeros, so the result is the same).
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacMD5"));
        } catch (Exception e) {
            throw new CommandException("Could not create HMAC-MD5: " + e.getMessage());
        }
    }

    public byte[] compute(byte[] message) throws CommandException {
        return mac.doFinal(message);
    }
}
