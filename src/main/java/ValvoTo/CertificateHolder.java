package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificate of a CertificateStore, read into its parts (x509): the TBS fields, the signature
 * algorithm and the signature, each part as read from the DER encoding.
 */
class CertificateHolder {
    X509 x509;

    /** Reads the certificate from DER or PEM bytes. */
    void load(byte[] data) {
        try {
            x509 = new X509(CertUtil.toX509Certificate(data).getEncoded());
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid certificate: " + SftpException.describe(e));
        }
    }

    byte[] getEncoded() { return x509.encoded; }

    /** The elements of a constructed element's content. */
    static List<Element> parts(byte[] content) {
        List<Element> out = new ArrayList<>();
        for (int off = 0; off < content.length; ) {
            Element e = new Element();
            off = e.parse(content, off);
            out.add(e);
        }
        return out;
    }

    static class X509 {
        final byte[] encoded;
        final Tbs tbs;
        final AlgorithmId signatureAlgorithm;
        final byte[] signature;

        X509(byte[] der) {
            encoded = der;
            Element cert = new Element();
            cert.parse(der, 0);
            List<Element> p = parts(cert.bytes);
            tbs = new Tbs(p.get(0));
            signatureAlgorithm = new AlgorithmId(p.get(1));
            signature = p.get(2).bytes;
        }
    }

    static class Tbs {
        final byte[] encoded;
        final Tagged version = new Tagged();
        final Element serialNumber;
        final AlgorithmId signature;
        final Name issuer, subject;
        final Validity validity;
        /** The SubjectPublicKeyInfo in DER. */
        final byte[] subjectPublicKeyInfo;
        final Extensions extensions = new Extensions();

        Tbs(Element e) {
            encoded = e.getEncoded();
            List<Element> p = parts(e.bytes);
            int i = 0;
            version.value = new AsnInteger(new byte[] {0});
            if (p.get(0).tag == 0xa0) version.value = new AsnInteger(parts(p.get(i++).bytes).get(0).bytes);
            serialNumber = p.get(i++);
            signature = new AlgorithmId(p.get(i++));
            issuer = new Name(p.get(i++));
            validity = new Validity(p.get(i++));
            subject = new Name(p.get(i++));
            subjectPublicKeyInfo = p.get(i++).getEncoded();
            for (; i < p.size(); i++) {
                if (p.get(i).tag == 0xa3) {
                    extensions.present = true;
                    extensions.content = parts(p.get(i).bytes).get(0).getEncoded();
                }
            }
        }
    }

    /** An explicitly tagged value ([0] version). */
    static class Tagged {
        Element value;
    }

    static class AlgorithmId {
        final Value algorithm = new Value();
        final byte[] parameters;

        AlgorithmId(Element e) {
            List<Element> p = parts(e.bytes);
            algorithm.kind = p.get(0).tag;
            algorithm.value = AsnReader.decodeOid(p.get(0).bytes);
            parameters = p.size() > 1 ? p.get(1).getEncoded() : null;
        }
    }

    /** A primitive value as text: an OID or a time (kind: the tag, 0x17 UTCTime, 0x18 GeneralizedTime). */
    static class Value {
        int kind;
        String value;
    }

    /** A Name in DER. */
    static class Name {
        final byte[] name;

        Name(Element e) {
            name = e.getEncoded();
        }
    }

    static class Validity {
        final Value notBefore = new Value(), notAfter = new Value();

        Validity(Element e) {
            List<Element> p = parts(e.bytes);
            notBefore.kind = p.get(0).tag;
            notBefore.value = new String(p.get(0).bytes, java.nio.charset.StandardCharsets.US_ASCII);
            notAfter.kind = p.get(1).tag;
            notAfter.value = new String(p.get(1).bytes, java.nio.charset.StandardCharsets.US_ASCII);
        }
    }

    /** The extensions ([3]): content is the Extensions SEQUENCE in DER. */
    static class Extensions {
        boolean present;
        byte[] content;
    }
}
