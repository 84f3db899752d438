package ValvoTo;

/** A certificate handed out by a store, as the certificate stores hold it. */
public class StoreCertificate {
    CertificateHolder certificate;
}
