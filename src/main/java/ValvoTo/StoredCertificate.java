/*
 * Parses DER bytes into an X.509 certificate once, then serves its encoding, subject name and
 * SHA-1 thumbprint from that parse.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** An X.509 certificate of a store, from its DER bytes. */
public class StoredCertificate {
    private final byte[] encoded;
    private final X509Certificate certificate;

    public StoredCertificate(byte[] der) {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            // The kept bytes are the certificate's own encoding as parsed, rather than the
            // caller's array.
            encoded = certificate.getEncoded();
        } catch (Exception e) {
            // Any failure, including the cast when the factory returns another certificate type,
            // is wrapped with code 271.
            throw new SftpException(e, 271, "Cannot read certificate: " + SftpException.describe(e));
        }
    }

    public byte[] getEncoded() { return encoded.clone(); }
    public X509Certificate getCertificate() { return certificate; }
    public String getSubject() { return certificate.getSubjectX500Principal().getName(); }

    /** The SHA-1 thumbprint in hex. */
    public String getThumbprint() {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(encoded);
            StringBuilder sb = new StringBuilder();
            // Two lower-case hex digits per byte, so the 20-byte digest gives 40 characters.
            for (byte x : h) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }
}
