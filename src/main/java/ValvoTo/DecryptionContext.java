package ValvoTo;

import java.security.Key;
import java.security.PrivateKey;

/**
 * The keys a decryption may use: the private key that unwraps EncryptedKey elements, and
 * symmetric keys known by name (KeyName).
 */
public class DecryptionContext {
    private PrivateKey privateKey;
    private final KeyCollection namedKeys = new KeyCollection();

    public DecryptionContext(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public DecryptionContext() {
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void addKey(String name, Key key) {
        namedKeys.add(name, key);
    }

    public Key getKey(String name) {
        return namedKeys.get(name);
    }
}
