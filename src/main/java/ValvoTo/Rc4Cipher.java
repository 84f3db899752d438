/*
 * Encrypts and decrypts byte arrays with the JCE RC4 cipher under a raw key, and rejects both
 * directions with SftpException whenever Bytes.isFipsEnabled is set. Each call builds a fresh
 * Cipher, so no keystream state carries over between calls.
 */
package ValvoTo;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher {
	 public static byte[] encrypt(byte[] cleartext, byte[] key) throws Exception {

		 if ( Bytes.isFipsEnabled == true) throw new SftpException(
				 "Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode."
				 );
		 
	        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
	        Cipher cipher = Cipher.getInstance("RC4");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        return cipher.doFinal(cleartext);
	    }

	    public static byte[] decrypt(byte[] ciphertext, byte[] key) throws Exception {
	    	
	    	if ( Bytes.isFipsEnabled == true) throw new SftpException(
					 "Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode."
					 );
	    	
	        // RC4 takes no IV, so decrypt with the same key reverses encrypt.
	        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
	        Cipher cipher = Cipher.getInstance("RC4");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        return cipher.doFinal(ciphertext);
	    }
}
