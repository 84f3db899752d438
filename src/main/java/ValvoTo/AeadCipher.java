package ValvoTo;

/** An authenticated cipher transform: doFinal does the work and makes or checks the tag. */
public interface AeadCipher extends Rc4Cipher2 {
    byte[] getTag();

    void setTag(byte[] tag);

    byte[] doFinal(byte[] input, int offset, int length) throws Exception;
}
