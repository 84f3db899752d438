package ValvoTo;

/**
 * Receives each recipient of a CMS message: issuer name, key id (serial number, hex), encrypted key
 * (hex) and the content-encryption algorithm.
 */
interface DecryptCallback {
    void onRecipient(String issuer, String id, String encryptedKey, String algorithm);
}
