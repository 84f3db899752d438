/*
 * Builds AEAD encryptors and decryptors with 128-bit blocks, 128 to 256-bit keys and 8 to 128-bit
 * tags, defaulting to a 256-bit key and a 128-bit tag. Neither inner cipher writes output per
 * block: processBlock only appends input to a DigestCalculator buffer. doFinal hands that whole
 * buffer, with a CipherParams holding key, IV, AAD and tag, to AeadEngine.process, then returns
 * the buffer's bytes. The tag travels in CipherParams.buffer: the encryptor allocates it in
 * doFinal, and the decryptor takes it from its constructor or setTag.
 */
package ValvoTo;

public class AesCipherFactory extends CipherAlgorithm
{
    public AesCipherFactory()
            throws CommandException
    {
        this.blockSizes = new SizeRange[] { new SizeRange(128, 128, 0) };
        // The default keySize of 256 below is the top of this range; generateKey divides it by 8
        // to draw 32 random bytes.
        this.keySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
        this.tagSizes = new SizeRange[] { new SizeRange(8, 128, 8) };
        this.keySize = 256;
        this.blockSize = 128;

        this.feedbackSize = 128;

        // Set through the setter after tagSizes is assigned; getTagSize then feeds this value to
        // every cipher created below.
        setTagSize(128);
    }

    @Override
    public AeadCipher createEncryptor(byte[] key, byte[] iv, byte[] aad)
            throws CommandException
    {
        return new EncryptCipher(key, iv, aad, getTagSize(), this.feedbackSize);
    }

    @Override
    public AeadCipher createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag)
            throws CommandException
    {
        return new DecryptCipher(key, iv, aad, tag, getTagSize(), this.feedbackSize);
    }

    @Override
    public void generateKey()
            throws CommandException
    {
        setKey(CryptoUtils.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateIv()
            throws CommandException
    {
        // The IV is a fixed 11 random bytes, whatever keySize is set to.
        setIv(CryptoUtils.randomBytes(11));
    }

    /**
     * Expects the tag before doFinal, through the constructor or setTag, because doFinal passes
     * params to AeadEngine with no further chance to supply it.
     */
    class DecryptCipher extends BlockDecryptor
            implements AeadCipher
    {
        private DigestCalculator mac;
        private AesCipherFactory.CipherParams params;

        DecryptCipher(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagBits, int feedbackSize)
        {
            super(iv, 16, 16, 1, 1, feedbackSize);
            this.mac = new DigestCalculator();

            this.params = new AesCipherFactory.CipherParams();

            this.bufferInput = true;
            this.skipPadding = true;
            this.authenticated = true;

            this.params.iv = iv;

            this.params.key = key;
            this.params.aad = aad;
            // ivLength carries the tag length in bytes, not an IV length: a 128-bit tag gives 16.
            this.params.ivLength = (tagBits / 8);
            this.params.buffer = tag;
        }

        /**
         * Nothing to prepare, since all cryptographic work waits for doFinal.
         */
        @Override
        protected void initialize()
                throws Exception
        {
        }

        @Override
        public byte[] getTag()
        {
            return this.params.buffer;
        }

        @Override
        public void setTag(byte[] tag)
        {
            this.params.buffer = tag;
        }

        @Override
        protected void processBlock(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws Exception
        {
            // Only buffers; output is left untouched, so every result byte comes back from
            // doFinal.
            this.mac.update(input, offset, length);
        }

        @Override
        public byte[] doFinal(byte[] input, int offset, int length)
                throws Exception
        {
            this.mac.update(input, offset, length);
            // The false flag selects the decrypting direction; EncryptCipher passes true.
            AeadEngine.process(this.params, this.mac.getBuffer(), 0, this.mac.getLength(), false);
            return this.mac.toByteArray();
        }
    }

    /**
     * getTag returns null until doFinal has run, unless setTag was called first.
     */
    class EncryptCipher extends BlockEncryptor
            implements AeadCipher
    {
        private DigestCalculator mac;
        private AesCipherFactory.CipherParams params;

        EncryptCipher(byte[] key, byte[] iv, byte[] aad, int tagBits, int feedbackSize)
        {
            super(iv, 16, 16, 1, 1, feedbackSize);
            this.mac = new DigestCalculator();

            this.params = new AesCipherFactory.CipherParams();

            this.bufferInput = true;
            this.skipPadding = true;
            this.authenticated = true;

            this.params.iv = iv;

            this.params.key = key;
            this.params.aad = aad;
            this.params.ivLength = (tagBits / 8);
        }

        @Override
        protected void initialize()
                throws Exception
        {
        }

        @Override
        public byte[] getTag()
        {
            return this.params.buffer;
        }

        @Override
        public void setTag(byte[] tag)
        {
            this.params.buffer = tag;
        }

        @Override
        protected void processBlock(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws Exception
        {
            this.mac.update(input, offset, length);
        }

        @Override
        public byte[] doFinal(byte[] input, int offset, int length)
                throws Exception
        {
            this.mac.update(input, offset, length);
            // A fresh tag array of ivLength bytes is allocated on every doFinal, for example 16
            // bytes for a 128-bit tag, and is then read back through getTag.
            this.params.buffer = new byte[this.params.ivLength];
            AeadEngine.process(this.params, this.mac.getBuffer(), 0, this.mac.getLength(), true);
            return this.mac.toByteArray();
        }
    }

    /**
     * A mutable holder shared with AeadEngine; the default ivLength of 12 is always replaced by
     * the tag byte count in both cipher constructors.
     */
    class CipherParams
    {
        public byte[] key = null;
        public byte[] iv = null;
        public byte[] aad = null;

        public byte[] buffer = null;

        public int ivLength = 12;

        CipherParams() {  }
    }
}
