/*
 * Holds a list of loaded store entries, each a CommandState whose non-null handle decides how its
 * certificate and key are reached: RSA, DSA, CRL, key-only, secret-key or trusted list.
 * loadWithSubject hands this object and the shared LoadState to CertStoreUtil.load and keeps the
 * resulting bytes and key size. selectSubject either picks a certificate inside a single entry or
 * sets currentIndex to one of several entries. Each accessor goes through currentEntry, so results
 * depend on the last selection, and clear resets the selection and the loaded data.
 */
package ValvoTo;

import java.util.Vector;

class CertificateStore2 {
    /**
     * CommandState objects in load order; currentIndex and the positions searched by selectSubject
     * refer into this list.
     */
    private Vector entries = new Vector();
    private String alias = "";
    private byte[] encodedData = Bytes.EMPTY;
    private String encodedText = "";
    private LoadState store = new LoadState();
    /**
     * -1 means no entry was chosen among several, in which case currentEntry falls back to the
     * first entry.
     */
    private int currentIndex = -1;
    /**
     * Stays -1 until loadWithSubject stores the size reported by the load.
     */
    private int keySize = -1;

    /**
     * Returns the entry at currentIndex when it is in range, otherwise the first entry, and null
     * only when the list is empty; for example with 3 entries, index -1 gives entry 0 and index 2
     * gives entry 2.
     */
    private CommandState currentEntry() {
        if (this.currentIndex >= 0 && this.currentIndex < this.entries.size()) {
            return (CommandState) this.entries.get(this.currentIndex);
        }
        return this.entries.size() > 0 ? (CommandState) this.entries.get(0) : null;
    }

    /**
     * Handles are tried in the fixed order RSA list, DSA list, secret-key, trusted list, then CRL,
     * and the first non-null one supplies the certificate.
     */
    public CertWrapper getCertificate() {
        CommandState entry = currentEntry();
        if (entry == null) {
            return null;
        }
        if (entry.cursorHandle != null) {
            return entry.cursorHandle.selected;
        } else if (entry.statementHandle != null) {
            return entry.statementHandle.selected;
        } else if (entry.resultHandle != null) {
            return entry.resultHandle.certificate;
        } else if (entry.tokenHandle != null) {
            return entry.tokenHandle.selected;
        } else {
            return entry.secondaryHandle;
        }
    }

    /**
     * Resets currentIndex first, so a null, empty or "*" subject, or an empty store, leaves the
     * accessors on the first entry.
     */
    public void selectSubject(String subject) {
        this.currentIndex = -1;
        this.alias = subject;
        if (subject == null || subject.length() == 0 || subject.equals("*")) {
            return;
        }
        if (this.entries.size() == 0) {
            return;
        }
        // With one entry the choice is made inside that entry's certificate list, and currentIndex
        // stays -1.
        if (this.entries.size() == 1) {
            if (((CommandState) this.entries.get(0)).cursorHandle != null) {
                RsaEntry rsa = ((CommandState) this.entries.get(0)).cursorHandle;
                int index = CertStoreUtil.indexOfSubject(rsa.certificates, subject);
                if (index < 0) {
                    throw new SftpException(271, "No certificate in the store matches the given subject.");
                }
                rsa.selected = new CertWrapper((StoredCertificate) rsa.certificates.get(index));
                // keyTexts is read at the same index as certificates, so the key loaded into the
                // RSA key entry is the one that belongs to the chosen certificate; an empty key
                // text leaves the key entry unchanged.
                if (!TextUtil.isEmpty((String) rsa.keyTexts.get(index))) {
                    CertStoreUtil.loadKey(rsa.keyEntry, rsa.convertKey((String) rsa.keyTexts.get(index)));
                }
            }
            if (((CommandState) this.entries.get(0)).statementHandle != null) {
                DsaEntry dsa = ((CommandState) this.entries.get(0)).statementHandle;
                int index = CertStoreUtil.indexOfSubject(dsa.certificates, subject);
                if (index < 0) {
                    throw new SftpException(271, "No certificate in the store matches the given subject.");
                }
                // For DSA only the selected certificate changes; no key text is loaded here.
                dsa.selected = new CertWrapper((StoredCertificate) dsa.certificates.get(index));
            }
            if (((CommandState) this.entries.get(0)).tokenHandle != null) {
                BcfksKeyStore bcfks = ((CommandState) this.entries.get(0)).tokenHandle;
                int index = CertStoreUtil.indexOfSubject(bcfks.certificates, subject);
                if (index < 0) {
                    // A miss in the trusted list returns quietly instead of throwing 271 like the
                    // RSA and DSA branches.
                    return;
                }
                bcfks.selected = new CertWrapper((StoredCertificate) bcfks.certificates.get(index));
                // Unlike the RSA branch, the key text is passed to loadKey without conversion.
                CertStoreUtil.loadKey(bcfks.keyEntry, (String) bcfks.keyTexts.get(index));
            }
            return;
        }
        // Multiple entries -- search across all candidate certificate lists
        Vector certs = new Vector();
        for (int i = 0; i < this.entries.size(); i++) {
            CommandState entry = (CommandState) this.entries.get(i);
            if (entry.cursorHandle != null) {
                certs.add(entry.cursorHandle.selected.source);
            } else if (entry.statementHandle != null) {
                certs.add(entry.statementHandle.selected.source);
            } else if (entry.secondaryHandle != null) {
                certs.add(entry.secondaryHandle.source);
            } else if (entry.resultHandle != null) {
                certs.add(entry.resultHandle.certificate);
            } else if (entry.tokenHandle != null) {
                certs.add(entry.tokenHandle.selected);
            } else if (entry.primaryHandle != null) {
                certs.add(null);
            }
        }
        // The match position becomes the current entry; a negative result means no match and
        // raises error 271.
        this.currentIndex = CertStoreUtil.indexOfSubject(certs, subject);
        if (this.currentIndex < 0) {
            throw new SftpException(271, "No certificate in the store matches the given subject.");
        }
    }

    public byte[] getCertificateBytes() {
        // Returns an empty array when no current certificate exists rather than null.
        return getCertificate() == null ? Bytes.EMPTY : getCertificate().getEncoded();
    }

    public byte[] getEncodedBytes() {
        return this.encodedData;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public boolean isEmpty() {
        return this.entries.size() == 0;
    }

    public boolean hasRsaCertificate() {
        return currentEntry() != null && currentEntry().cursorHandle != null;
    }

    public boolean hasDsaCertificate() {
        return currentEntry() != null && currentEntry().statementHandle != null;
    }

    public boolean hasCrlEntry() {
        return currentEntry() != null && currentEntry().secondaryHandle != null;
    }

    public boolean hasKeyEntry() {
        return currentEntry() != null && currentEntry().primaryHandle != null;
    }

    public boolean hasSecretKeyEntry() {
        return currentEntry() != null && currentEntry().resultHandle != null;
    }

    public boolean hasTrustedEntry() {
        return currentEntry() != null && currentEntry().tokenHandle != null;
    }

    /**
     * These checks, and the export methods below, depend on getKeyObject's choice of key entry for
     * the current entry.
     */
    public boolean hasRsaPrivateKey() {
        return getKeyObject() != null && getKeyObject().hasRsaKey();
    }

    public boolean hasDsaPrivateKey() {
        return getKeyObject() != null && getKeyObject().hasDsaKey();
    }

    public boolean hasExportableKey() {
        return getKeyObject() != null && getKeyObject().isExportable();
    }

    /**
     * Each export method throws error 288 when the current key object lacks a key of the requested
     * algorithm.
     */
    public RsaPublicKey getRsaPublicKey() {
        if (!hasRsaPrivateKey()) {
            throw new SftpException(288, "Cannot export RSA key.");
        }
        return getKeyObject().getRsaPublicKey();
    }

    public RsaPublicKey getRsaPrivateKey() {
        if (!hasRsaPrivateKey()) {
            throw new SftpException(288, "Cannot export RSA key.");
        }
        return getKeyObject().getRsaPrivateKey();
    }

    public DsaKey getDsaPublicKey() {
        if (!hasDsaPrivateKey()) {
            throw new SftpException(288, "Cannot export DSA key.");
        }
        return getKeyObject().getDsaPublicKey();
    }

    public DsaKey getDsaPrivateKey() {
        if (!hasDsaPrivateKey()) {
            throw new SftpException(288, "Cannot export DSA key.");
        }
        return getKeyObject().getDsaPrivateKey();
    }

    /**
     * A key-only entry wins first, then the RSA, DSA, CRL, secret-key and trusted handles; the DSA
     * key is read through the selected certificate rather than the list itself.
     */
    public KeyEntry getKeyObject() {
        if (hasKeyEntry()) {
            return currentEntry().primaryHandle;
        } else if (hasRsaCertificate()) {
            return currentEntry().cursorHandle.keyEntry;
        } else if (hasDsaCertificate()) {
            return currentEntry().statementHandle.selected.keyEntry;
        } else if (hasCrlEntry()) {
            return currentEntry().secondaryHandle.keyEntry;
        } else if (hasSecretKeyEntry()) {
            return currentEntry().resultHandle.keyEntry;
        } else if (hasTrustedEntry()) {
            return currentEntry().tokenHandle.keyEntry;
        } else {
            return null;
        }
    }

    /**
     * keySize is left as it was, so getKeySize still reports the last load after clearing.
     */
    public void clear() {
        this.entries.clear();
        this.alias = "";
        this.encodedData = Bytes.EMPTY;
        this.encodedText = "";
        this.store.reset();
        this.currentIndex = -1;
    }

    /**
     * The subject text is normalized by TextUtil before the usual selection rules apply.
     */
    public void selectSubjectText(String s) {
        selectSubject(TextUtil.normalize(s));
    }

    public void loadBytes(byte[] bytes) {
        loadWithSubject(bytes, "");
    }

    /**
     * The one-element arrays act as out-parameters that load fills in. When the flag comes back
     * true, the input is converted to text, which is kept, and the decodeText result becomes
     * encodedData; otherwise the input array itself is stored.
     */
    public void loadWithSubject(byte[] encoded, String subject) {
        int[] size = { 0 };
        boolean[] flag = { false };
        CertStoreUtil.load(this, encoded, subject, this.store, flag, size);
        this.keySize = size[0];
        if (flag[0]) {
            this.encodedText = TextUtil.toText(encoded);
            this.encodedData = CertStoreUtil.decodeText(this.encodedText);
        } else {
            this.encodedData = encoded;
        }
    }

    public void addEntry(CommandState entry) {
        this.entries.add(entry);
    }

    /**
     * Wraps the key in a new entry whose only handle is primaryHandle, so it counts as a key-only
     * entry everywhere else.
     */
    public void addKeyEntry(KeyEntry key) {
        CommandState entry = new CommandState();
        entry.primaryHandle = key;
        this.entries.add(entry);
    }

    /**
     * Removes only the first key-only entry whose name equals s and does nothing when none
     * matches; currentIndex is not changed.
     */
    public void removeKey(String s) {
        for (int i = 0; i < this.entries.size(); i++) {
            CommandState entry = (CommandState) this.entries.get(i);
            if (entry.primaryHandle != null && entry.primaryHandle.getName().equals(s)) {
                this.entries.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Returns the first key-only entry with that name, or null.
     */
    public KeyEntry findKey(String s) {
        for (int i = 0; i < this.entries.size(); i++) {
            CommandState entry = (CommandState) this.entries.get(i);
            if (entry.primaryHandle != null && entry.primaryHandle.getName().equals(s)) {
                return entry.primaryHandle;
            }
        }
        return null;
    }

    /**
     * RSA, DSA and trusted lists are expanded into a new wrapper per stored certificate, while CRL
     * and secret-key entries add one existing object each and key-only entries add nothing.
     */
    public Vector getCertificates() {
        Vector result = new Vector();
        for (int i = 0; i < this.entries.size(); i++) {
            CommandState entry = (CommandState) this.entries.get(i);
            if (entry.cursorHandle != null) {
                for (int j = 0; j < entry.cursorHandle.certificates.size(); j++) {
                    result.add(new CertWrapper((StoredCertificate) entry.cursorHandle.certificates.get(j)));
                }
            } else if (entry.statementHandle != null) {
                for (int j = 0; j < entry.statementHandle.certificates.size(); j++) {
                    result.add(new CertWrapper((StoredCertificate) entry.statementHandle.certificates.get(j)));
                }
            } else if (entry.secondaryHandle != null) {
                result.add(entry.secondaryHandle);
            } else if (entry.resultHandle != null && entry.resultHandle.certificate != null) {
                result.add(entry.resultHandle.certificate);
            } else if (entry.tokenHandle != null) {
                for (int j = 0; j < entry.tokenHandle.certificates.size(); j++) {
                    result.add(new CertWrapper((StoredCertificate) entry.tokenHandle.certificates.get(j)));
                }
            }
        }
        return result;
    }

    /**
     * Only an RSA current entry is refreshed; any other kind is left alone.
     */
    public void refreshEntry() {
        if (hasRsaCertificate()) {
            currentEntry().cursorHandle.refresh();
        }
    }
}
