package ValvoTo;

import java.security.cert.X509Certificate;
import java.util.Vector;

/** The names of the JDK's trusted CAs, which a TLS server sends in its CertificateRequest. */
class TrustedCaList {
    /** The DER encoded subject names. */
    Vector getSubjectNames() throws Exception {
        Vector names = new Vector();
        for (X509Certificate ca : CertUtil.defaultTrust()) names.add(ca.getSubjectX500Principal().getEncoded());
        return names;
    }
}
