/*
 * Generates DSA domain parameters and key pairs, signs hash values and checks signatures using
 * BigInteger arithmetic. p, q, g, the public value y and the private value x are kept in instance
 * fields. generateParameters fills them when createExchange finds no generator.
 * generateFipsParameters fills them when exportOrGenerateParams is called with useFips and no
 * generator. importParams loads them from a DsaKey, and reset clears them. sign needs g and x, and
 * verifySignature needs g and y. signatureFormat chooses between raw r-then-s output and
 * CryptoUtils.encodeSignature, while verifySignature accepts either a DER-style sequence or raw
 * concatenation.
 */
package ValvoTo;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSignature extends KeyExchange {
   private static BigInteger two = BigInteger.valueOf(2L);
   /**
    * 2^160, the modulus for all seed arithmetic in generateFipsParameters, so seed + 1 and seed +
    * offset wrap within 160 bits.
    */
   private static BigInteger twoTo160 = two.pow(160);
   /**
    * Number of prime candidates tried for the current seed in generateFipsParameters, which stops
    * at 4096; reset sets it back to 0.
    */
   private int counter = 0;
   private HashAlgorithm digest = new DefaultHashAlgorithm();
   private BigInteger prime = null;
   private BigInteger subgroupOrder = null;
   private BigInteger generator = null;
   private BigInteger publicKey = null;
   private BigInteger privateKey = null;
   /**
    * Last 160-bit seed drawn by generateFipsParameters; both q and every hash input for p are
    * derived from it.
    */
   private BigInteger seed = null;
   /**
    * When true, importParams checks the imported prime's bit length against allowedSizes.
    */
   private boolean checkSizes = false;
   /**
    * 0 gives raw r followed by s, and 1 gives CryptoUtils.encodeSignature output; any other value
    * makes sign throw only after a signature has been computed.
    */
   private int signatureFormat = 0;

   public DsaSignature() {
      this(false);
   }

   public DsaSignature(boolean checkSizes) {
      this.checkSizes = checkSizes;
      // Prime sizes from 512 to 4096 bits in steps of 64; keySize defaults to 1024 and is
      // overwritten by importParams.
      this.allowedSizes = new PrimeSizeRange[]{new PrimeSizeRange(512, 4096, 64)};
      this.keySize = 1024;
   }

   public void setSignatureFormat(int format) {
      this.signatureFormat = format;
   }

   public byte[] sign(byte[] hash) throws CommandException {
      if (hash == null) {
         throw new ArgumentException("rgbHash");
      } else if (this.generator == null) {
         throw new CommandException("DSA parameters not set.");
      } else if (this.privateKey == null) {
         throw new CommandException("Cannot sign without a private key.");
      } else {
         // Byte width of r and s, taken from q: a 160-bit q gives 20 and a 256-bit q gives 32.
         int length = this.subgroupOrder.bitLength() / 8;

         // retry until the nonce is in range and r and s both fill the fixed width
         while(true) {
            byte[] nonceBytes = CryptoUtils.randomBytes(length);
            BigInteger nonce = new BigInteger(1, nonceBytes);
            // A nonce built from length random bytes can reach 2^(8*length) - 1, which may be at
            // or above q, so zero and out-of-range draws are discarded and redrawn rather than
            // reduced.
            if (!nonce.equals(BigInteger.ZERO) && nonce.compareTo(this.subgroupOrder) < 0) {
               BigInteger message = new BigInteger(1, hash);
               // r = (g^k mod p) mod q and s = k^-1 (H + x r) mod q, with H the whole hash read as
               // an unsigned integer.
               BigInteger r = this.generator.modPow(nonce, this.prime).mod(this.subgroupOrder);
               BigInteger s = nonce.modInverse(this.subgroupOrder).multiply(message.add(this.privateKey.multiply(r))).mod(this.subgroupOrder);
               byte[] rBytes = CryptoUtils.toUnsignedBytes(r);
               byte[] sBytes = CryptoUtils.toUnsignedBytes(s);
               // When either value encodes to fewer bytes than length, a new nonce is drawn, so
               // raw output is always exactly 2 * length bytes (40 for a 160-bit q), which
               // verifySignature splits at length.
               if (rBytes.length == length && sBytes.length == length) {
                  byte[] signature = null;
                  if (this.signatureFormat == 0) {
                     signature = new byte[rBytes.length + sBytes.length];
                     System.arraycopy(rBytes, 0, signature, 0, rBytes.length);
                     System.arraycopy(sBytes, 0, signature, rBytes.length, sBytes.length);
                  } else {
                     if (this.signatureFormat != 1) {
                        throw new CommandException("Unknown signature format");
                     }

                     signature = CryptoUtils.encodeSignature(rBytes, sBytes);
                  }

                  return signature;
               }
            }
         }
      }
   }

   /**
    * Random parameters: q has subgroupBits bits and p has keySize bits, and the outer loop draws a
    * new q whenever generatePrime returns null for p.
    */
   private void generateParameters() throws CommandException {
      int subgroupBits = 0;
      Random random = new SecureRandom();
      if (this.keySize >= 512 && this.keySize <= 4096 && this.keySize % 64 == 0) {
         // q is 160 bits for keys below 2048 bits and 256 bits from 2048 up; a keySize outside the
         // allowed range leaves subgroupBits at 0, and two.pow(-1) below then throws
         // ArithmeticException.
         subgroupBits = this.keySize < 2048 ? 160 : 256;
      }

      // Each lower bound sets the top bit, so q has exactly subgroupBits bits and p exactly
      // keySize bits.
      BigInteger subgroupMin = two.pow(subgroupBits - 1);
      BigInteger subgroupMax = two.pow(subgroupBits).subtract(BigInteger.ONE);
      BigInteger primeMin = two.pow(this.keySize - 1);
      BigInteger primeMax = two.pow(this.keySize).subtract(BigInteger.ONE);

      while(true) {
         this.subgroupOrder = CryptoUtils.generatePrime(subgroupMin, subgroupMax, BigInteger.ZERO, BigInteger.ONE, random);
         this.prime = CryptoUtils.generatePrime(primeMin, primeMax, BigInteger.ONE, this.subgroupOrder, random);
         if (this.prime != null) {
            BigInteger base = two;

            // g = h^((p-1)/q) mod p for h = 2, 3, and so on, taking the first result above 1; for
            // example, p = 23 and q = 11 give exponent 2, and h = 2 yields g = 4.
            for(BigInteger exponent = this.prime.subtract(BigInteger.ONE).divide(this.subgroupOrder); base.compareTo(this.prime.subtract(BigInteger.ONE)) < 0; base = base.add(BigInteger.ONE)) {
               this.generator = base.modPow(exponent, this.prime);
               if (this.generator.compareTo(BigInteger.ONE) > 0) {
                  break;
               }
            }

            this.privateKey = new BigInteger(subgroupBits, random);

            // x is redrawn until 0 < x < q, so it is uniform over that range rather than reduced
            // mod q.
            while(this.privateKey.compareTo(BigInteger.ZERO) <= 0 || this.privateKey.compareTo(this.subgroupOrder) >= 0) {
               this.privateKey = new BigInteger(subgroupBits, random);
            }

            this.publicKey = this.generator.modPow(this.privateKey, this.prime);
            return;
         }
      }
   }

   /**
    * Seeded search in which q is always 160 bits, whatever keySize is, and p is built from hashes
    * of successive seed offsets, so seed and counter record how this p and q were reached.
    */
   private void generateFipsParameters() throws CommandException {
      Random random = new SecureRandom();
      byte[] seedBytes = new byte[20];
      boolean found = false;

      while(!found) {
         do {
            random.nextBytes(seedBytes);
            this.seed = new BigInteger(1, seedBytes);
            byte[] nextSeedBytes = CryptoUtils.toUnsignedBytes(this.seed.add(BigInteger.ONE).mod(twoTo160));
            // q comes from the XOR of the digests of seed and seed + 1; the loop reads 20 bytes of
            // each, so the digest must return at least 20.
            byte[] seedDigest = this.digest.digest(seedBytes);
            byte[] nextSeedDigest = this.digest.digest(nextSeedBytes);
            byte[] candidate = new byte[20];

            for(int index = 0; index < candidate.length; ++index) {
               candidate[index] = (byte)(seedDigest[index] ^ nextSeedDigest[index]);
            }

            // set the top and bottom bits so q is an odd 160-bit number
            candidate[0] |= 128;
            candidate[19] = (byte)(candidate[19] | 1);
            this.subgroupOrder = new BigInteger(1, candidate);
         } while(!this.subgroupOrder.isProbablePrime(20));

         // Seed offsets 0 and 1 were spent on q, so hashing for p starts at seed + 2; for keySize
         // 1024, blockCount is 6 and remainderBits is 143.
         int offset = 2;
         int blockCount = (this.keySize - 1) / 160;
         int remainderBits = (this.keySize - 1) % 160;
         this.counter = 0;
         BigInteger sum = null;

         // At most 4096 prime candidates per q; when all fail, the outer loop starts over with a
         // new seed and q.
         while(this.counter < 4096) {
            for(int block = 0; block <= blockCount; ++block) {
               byte[] blockSeed = CryptoUtils.toUnsignedBytes(this.seed.add(BigInteger.valueOf((long)offset)).add(BigInteger.valueOf((long)block)).mod(twoTo160));
               BigInteger value = new BigInteger(1, this.digest.digest(blockSeed));
               // Block j's digest value is shifted left by 160 * j bits, and the last block keeps
               // only its low remainderBits bits, so with 160-bit digests the sum stays below
               // 2^(keySize-1).
               if (block == 0) {
                  sum = value;
               } else if (block == blockCount) {
                  sum = sum.add(value.mod(two.pow(remainderBits)).multiply(two.pow(block * 160)));
               } else {
                  sum = sum.add(value.multiply(two.pow(block * 160)));
               }
            }

            // Adding 2^(keySize-1) sets the top bit, making the candidate a keySize-bit number.
            BigInteger candidatePrime = sum.add(two.pow(this.keySize - 1));
            // p = X - (X mod 2q - 1) makes p equal 1 modulo 2q, so q divides p - 1; for example, X
            // = 100 and q = 11 give 100 mod 22 = 12 and p = 100 - 11 = 89, and 89 mod 22 = 1.
            this.prime = candidatePrime.subtract(candidatePrime.mod(two.multiply(this.subgroupOrder)).subtract(BigInteger.ONE));
            // The subtraction can drop p below 2^(keySize-1), so that case is rejected along with
            // a composite p.
            if (this.prime.compareTo(two.pow(this.keySize - 1)) >= 0 && this.prime.isProbablePrime(10)) {
               found = true;
               break;
            }

            // Moves past the blockCount + 1 seed values just hashed, so the next candidate uses
            // fresh inputs.
            offset += blockCount + 1;
            ++this.counter;
         }
      }

      BigInteger base = two;

      for(BigInteger exponent = this.prime.subtract(BigInteger.ONE).divide(this.subgroupOrder); base.compareTo(this.prime.subtract(BigInteger.ONE)) < 0; base = base.add(BigInteger.ONE)) {
         this.generator = base.modPow(exponent, this.prime);
         if (this.generator.compareTo(BigInteger.ONE) > 0) {
            break;
         }
      }

      // x takes 160 random bits to match the 160-bit q and is redrawn until 0 < x < q.
      this.privateKey = new BigInteger(160, random);

      while(this.privateKey.compareTo(BigInteger.ZERO) <= 0 || this.privateKey.compareTo(this.subgroupOrder) >= 0) {
         this.privateKey = new BigInteger(160, random);
      }

      this.publicKey = this.generator.modPow(this.privateKey, this.prime);
   }

   @Override
   public DsaKey createExchange(boolean includePrivate) throws CommandException {
      if (this.generator == null) {
         this.generateParameters();
      }

      DsaKey key = new DsaKey();
      key.prime = CryptoUtils.toUnsignedBytes(this.prime);
      key.subgroupOrder = CryptoUtils.toUnsignedBytes(this.subgroupOrder);
      key.generator = CryptoUtils.toUnsignedBytes(this.generator);
      if (this.publicKey != null) {
         key.publicKey = CryptoUtils.toUnsignedBytes(this.publicKey);
      }

      if (includePrivate) {
         key.privateKey = CryptoUtils.toUnsignedBytes(this.privateKey);
      }

      return key;
   }

   public DsaKey exportOrGenerateParams(boolean includePrivate, boolean useFips) throws CommandException {
      // The FIPS search runs only when nothing is loaded; otherwise createExchange exports what is
      // there, or runs generateParameters if nothing is.
      if (this.generator == null && useFips) {
         this.generateFipsParameters();
      }

      return this.createExchange(includePrivate);
   }

   public void importParams(DsaKey key) throws CommandException {
      BigInteger primeValue = null;
      BigInteger subgroupValue = null;
      // Requires nonzero p and q, a generator, and at least one of the public or private values;
      // anything else throws.
      if (key.prime != null && (primeValue = new BigInteger(1, key.prime)).intValue() != 0 && key.subgroupOrder != null && (subgroupValue = new BigInteger(1, key.subgroupOrder)).intValue() != 0 && key.generator != null && (key.publicKey != null || key.privateKey != null)) {
         if (this.checkSizes && !CryptoUtils.isSupportedSize(this.allowedSizes, primeValue.bitLength())) {
            CryptoUtils.validateSizes(this.allowedSizes);
         }

         // keySize follows the imported prime, so a 2048-bit p sets it to 2048.
         this.keySize = primeValue.bitLength();
         this.prime = primeValue;
         this.subgroupOrder = subgroupValue;
         this.generator = new BigInteger(1, key.generator);
         // Clears any earlier x so that a public-only import cannot keep the private key of the
         // last parameter set; y is always replaced, either from key.publicKey or by the
         // derivation below.
         this.privateKey = null;
         if (key.publicKey != null) {
            this.publicKey = new BigInteger(1, key.publicKey);
         }

         if (key.privateKey != null) {
            this.privateKey = new BigInteger(1, key.privateKey);
            if (key.publicKey == null) {
               // With only x supplied, y is recomputed as g^x mod p.
               this.publicKey = this.generator.modPow(this.privateKey, this.prime);
            }
         }

      } else {
         throw new CommandException("Specified DSA parameters are invalid.");
      }
   }

   public byte[] signHash(byte[] hash, String hashAlgorithm) throws CommandException {
      if (hash == null) {
         throw new ArgumentException("rgbHash");
      } else if (hashAlgorithm != null && (hashAlgorithm.equals("SHA1") || hashAlgorithm.equals("1.3.14.3.2.26") || hashAlgorithm.equals("SHA256") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.1") || hashAlgorithm.equals("SHA384") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.2") || hashAlgorithm.equals("SHA512") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.3") || hashAlgorithm.equals("SHA224") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.4") || hashAlgorithm.equals("RIPEMD160"))) {
         return this.sign(hash);
      } else {
         throw new CommandException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
      }
   }

   public boolean verifyHash(byte[] hash, String hashAlgorithm, byte[] signature) throws CommandException {
      if (hash == null) {
         throw new ArgumentException("rgbHash");
      } else if (hashAlgorithm != null && (hashAlgorithm.equals("SHA1") || hashAlgorithm.equals("1.3.14.3.2.26") || hashAlgorithm.equals("SHA256") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.1") || hashAlgorithm.equals("SHA384") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.2") || hashAlgorithm.equals("SHA512") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.3") || hashAlgorithm.equals("SHA224") || hashAlgorithm.equals("2.16.840.1.101.3.4.2.4") || hashAlgorithm.equals("RIPEMD160"))) {
         // Same name and OID gate as signHash, followed by plain verification.
         return this.verifySignature(hash, signature);
      } else {
         throw new CommandException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
      }
   }

   public boolean verifySignature(byte[] hash, byte[] signature) throws CommandException {
      if (hash == null) {
         throw new ArgumentException("rgbHash");
      } else if (signature == null) {
         throw new ArgumentException("rgbSignature");
      } else if (this.generator == null) {
         throw new CommandException("DSA parameters not set.");
      } else {
         byte[] sBytes = null;
         byte[] rBytes = null;
         if (isDerSequence(signature)) {
            // SEQUENCE { INTEGER r, INTEGER s }
            byte totalLength = signature[1];
            int offset = 3;
            rBytes = new byte[signature[offset++] & 255];
            System.arraycopy(signature, offset, rBytes, 0, rBytes.length);
            int sOffset = offset + (rBytes.length + 1);
            byte sLength = signature[sOffset++];
            // An s length byte of 128 or more reads as negative and is rejected along with zero.
            if (sLength <= 0) {
               return false;
            }

            sBytes = new byte[sLength];
            System.arraycopy(signature, sOffset, sBytes, 0, sBytes.length);
            // The body length must equal both contents plus two tags and two length bytes; for
            // example, a 20-byte r and a 20-byte s need 44.
            if (totalLength != sBytes.length + rBytes.length + 4) {
               return false;
            }
         } else {
            // r and s concatenated, r as wide as q
            int rLength = this.subgroupOrder.bitLength() / 8;
            // Everything after r is s, so a 40-byte signature with a 160-bit q splits into 20 and
            // 20, and a signature no longer than r fails.
            int sLength = signature.length - rLength;
            if (sLength <= 0) {
               return false;
            }

            rBytes = new byte[rLength];
            System.arraycopy(signature, 0, rBytes, 0, rLength);
            sBytes = new byte[sLength];
            System.arraycopy(signature, rLength, sBytes, 0, sLength);
         }

         BigInteger r = new BigInteger(1, rBytes);
         BigInteger s = new BigInteger(1, sBytes);
         // Both r and s must lie in 1..q-1 before the modular inverse is taken.
         if (BigInteger.ZERO.compareTo(r) >= 0 || this.subgroupOrder.compareTo(r) <= 0) {
            return false;
         } else if (BigInteger.ZERO.compareTo(s) >= 0 || this.subgroupOrder.compareTo(s) <= 0) {
            return false;
         } else {
            BigInteger message = new BigInteger(1, hash);
            // w = s^-1 mod q, u1 = H w and u2 = r w, and the signature holds when (g^u1 y^u2 mod
            // p) mod q equals r.
            BigInteger sInverse = s.modInverse(this.subgroupOrder);
            BigInteger u1 = message.multiply(sInverse).mod(this.subgroupOrder);
            BigInteger u2 = r.multiply(sInverse).mod(this.subgroupOrder);
            return this.generator.modPow(u1, this.prime).multiply(this.publicKey.modPow(u2, this.prime)).mod(this.prime).mod(this.subgroupOrder).equals(r);
         }
      }
   }

   /**
    * Clears parameters, keys and seed so the next createExchange generates afresh; keySize,
    * checkSizes and signatureFormat keep their values.
    */
   public void reset() {
      this.counter = 0;
      this.digest = new DefaultHashAlgorithm();
      this.prime = null;
      this.subgroupOrder = null;
      this.generator = null;
      this.publicKey = null;
      this.privateKey = null;
      this.seed = null;
   }

   /**
    * Shape check for a SEQUENCE (tag 48) holding two INTEGERs (tag 2), read with single-byte
    * lengths; 6 bytes is the least that fits the outer header and two tag-length pairs.
    */
   private static boolean isDerSequence(byte[] data) {
      if (data != null && data.length >= 6) {
         int offset = 0;
         if (data[offset++] != 48) {
            return false;
         } else if (offset + (data[offset++] & 255) > data.length) {
            return false;
         } else if (data[offset++] != 2) {
            return false;
         } else {
            // Jumps over r's length byte and content to the tag of the second element; an r length
            // of 20 puts it at index 24.
            int secondOffset = offset + ((data[offset] & 255) + 1);
            if (secondOffset >= data.length) {
               return false;
            } else if (data[secondOffset++] != 2) {
               return false;
            } else {
               // secondOffset now points at s's length byte, and s's content must end inside the
               // array.
               return secondOffset + (data[secondOffset] & 255) < data.length;
            }
         }
      } else {
         return false;
      }
   }
}
