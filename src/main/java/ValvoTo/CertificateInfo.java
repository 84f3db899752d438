/*
 * Holds the details a certificate store reports about one certificate or key as plain properties.
 * Callers fill it through the setters and read back the encoded bytes, key algorithm, expiration
 * date, subject, SHA-256 thumbprint and private-key flag through the getters.
 */
package ValvoTo;

import java.util.Vector;

/** What a certificate store reports of the certificate (or key) it found. */
class CertificateInfo {
    /**
     * Starts as an empty array rather than null, so getEncoded returns a zero-length array until
     * setEncoded stores something else.
     */
    private byte[] encoded = new byte[0];
    /**
     * Every text field starts as the empty string; each setter stores whatever it is given, null
     * included, without checking.
     */
    private String keyAlgorithm = "", effectiveDate = "", expirationDate = "", issuer = "", issuerRfc = "",
            subject = "", subjectRfc = "", serialNumber = "", signatureAlgorithm = "", alias = "", version = "",
            friendlyName = "", thumbprintMD5 = "", thumbprintSHA1 = "", thumbprintSHA256 = "";
    private int keySize;
    private boolean privateKeyAvailable;
    /**
     * A raw Vector; setSubjectAltNames replaces the reference with the caller's object instead of
     * adding to or copying it.
     */
    private Vector subjectAltNames = new Vector();

    public byte[] getEncoded() { return encoded; }
    public void setEncoded(byte[] v) { encoded = v; }
    public String getKeyAlgorithm() { return keyAlgorithm; }
    public void setKeyAlgorithm(String v) { keyAlgorithm = v; }
    public void setEffectiveDate(String v) { effectiveDate = v; }
    public String getExpirationDate() { return expirationDate; }
    public void setExpirationDate(String v) { expirationDate = v; }
    public void setSubjectAltNames(Vector v) { subjectAltNames = v; }
    public void setIssuer(String v) { issuer = v; }
    public void setIssuerRfc(String v) { issuerRfc = v; }
    public String getSubject() { return subject; }
    public void setSubject(String v) { subject = v; }
    public void setSubjectRfc(String v) { subjectRfc = v; }
    public void setKeySize(int v) { keySize = v; }
    public void setSerialNumber(String v) { serialNumber = v; }
    public void setSignatureAlgorithm(String v) { signatureAlgorithm = v; }
    public void setAlias(String v) { alias = v; }
    public void setVersion(String v) { version = v; }
    public void setFriendlyName(String v) { friendlyName = v; }
    public String getThumbprintSHA256() { return thumbprintSHA256; }
    public void setThumbprintMD5(String v) { thumbprintMD5 = v; }
    public void setThumbprintSHA1(String v) { thumbprintSHA1 = v; }
    public void setThumbprintSHA256(String v) { thumbprintSHA256 = v; }
    public boolean isPrivateKeyAvailable() { return privateKeyAvailable; }
    public void setPrivateKeyAvailable(boolean v) { privateKeyAvailable = v; }
}
