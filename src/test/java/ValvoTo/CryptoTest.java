package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** The crypto classes on published test vectors. */
class CryptoTest {
    private static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    private static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @Test
    void sha256OfAbcThroughKeyDerivation() throws Exception {
        // one iteration over an empty salt is the plain hash of the password
        byte[] h = KeyDerivation.derive(1, "SHA256", "", ascii("abc"), 32, false);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(h));
    }

    @Test
    void hmacVectors() throws Exception {
        // RFC 4231 case 2 through HmacBase, RFC 2202 case 2 through HmacUtil
        Prf mac = new Prf("HMACSHA256", ascii("Jefe"));
        byte[] data = ascii("what do ya want for nothing?");
        mac.update(data, 0, data.length);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(mac.doFinal()));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                hex(HmacUtil.hmac(sha1, HmacUtil.normalizeKey(sha1, ascii("Jefe")), data)));
        assertThrows(CommandException.class, () -> new Prf("HMACWHIRLPOOL"));
    }

    @Test
    void pbkdf2Rfc6070() throws Exception {
        Pbkdf2KeyGenerator g = new Pbkdf2KeyGenerator();
        byte[] key = g.deriveKeyBytes(new Prf("HMACSHA1"), ascii("password"), ascii("salt"), 2, 160);
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", hex(key));
    }

    @Test
    void aesGcmVectorAndTagCheck() throws Exception {
        // GCM specification, test case 2
        AesCipherFactory aes = new AesCipherFactory();
        byte[] key = new byte[16], iv = new byte[12];
        AeadCipher enc = aes.createEncryptor(key, iv, null);
        byte[] c = enc.doFinal(new byte[16], 0, 16);
        assertEquals("0388dace60b6a392f328c2b971b2fe78", hex(c));
        assertEquals("ab6e47d42cec13bdf53a67b21257bddf", hex(enc.getTag()));
        AeadCipher dec = aes.createDecryptor(key, iv, null, enc.getTag());
        assertArrayEquals(new byte[16], dec.doFinal(c, 0, c.length));
        byte[] bad = enc.getTag().clone();
        bad[0] ^= 1;
        assertThrows(SftpException.class, () -> aes.createDecryptor(key, iv, null, bad).doFinal(c, 0, c.length));
    }

    @Test
    void rc4Vector() throws Exception {
        byte[] c = Rc4Cipher.encrypt(ascii("Attack at dawn"), ascii("Secret"));
        assertEquals("45a01f645fc35b383552544b9bf5", hex(c));
        assertArrayEquals(ascii("Attack at dawn"), Rc4Cipher.decrypt(c, ascii("Secret")));
    }

    @Test
    void xteaBlockVector() throws Exception {
        KeyedBlockCipher x = new KeyedBlockCipher(hex("000102030405060708090a0b0c0d0e0f"), new byte[8], 2, 0, 32, 64);
        x.operation = 3;
        assertEquals("497df3d072612cb5", hex(x.transformToArray(hex("4142434445464748"), 0, 8)));
    }

    @Test
    void dsaSignAndVerify() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) kp.getPublic();
        DsaKey k = new DsaKey();
        k.prime = pub.getParams().getP().toByteArray();
        k.subgroupOrder = pub.getParams().getQ().toByteArray();
        k.generator = pub.getParams().getG().toByteArray();
        k.publicKey = pub.getY().toByteArray();
        k.privateKey = ((DSAPrivateKey) kp.getPrivate()).getX().toByteArray();
        DsaSignature dsa = new DsaSignature();
        dsa.importParams(k);

        byte[] msg = ascii("signed message");
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(msg);
        byte[] sig = dsa.signHash(hash, "SHA1");
        assertEquals(40, sig.length);
        assertTrue(dsa.verifyHash(hash, "SHA1", sig));
        hash[0] ^= 1;
        assertFalse(dsa.verifyHash(hash, "SHA1", sig));
        assertThrows(CommandException.class, () -> dsa.signHash(new byte[20], "MD5"));

        // a DER signature made by the JDK verifies too
        Signature jdk = Signature.getInstance("SHA1withDSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(msg);
        assertTrue(dsa.verifyHash(MessageDigest.getInstance("SHA-1").digest(msg), "SHA1", jdk.sign()));
    }

    @Test
    void ntlmWriterFormats() {
        NtlmWriter w = new NtlmWriter();
        w.writeString("ssh-rsa");
        w.writeBytes(BigInteger.valueOf(0x80).toByteArray());
        w.a((byte) 22);
        w.k(0);
        w.a(18, 0x10203);
        assertEquals("000000077373682d727361" + "000000020080" + "16" + "010203", hex(w.toByteArray()));
        NtlmWriter r = new NtlmWriter(w.toByteArray());
        assertEquals("ssh-rsa", r.readString());
        assertArrayEquals(hex("0080"), r.readBytes());
        assertEquals(22, r.l());
        assertEquals(0x10203, r.n());
        assertEquals(0, r.remaining());
        assertThrows(SftpException.class, r::readInt);
    }
}
