/*
 * Mutable holder of per-command handles, all starting null, plus a packet buffer that starts as
 * the shared empty byte array.
 */
package ValvoTo;

class CommandState {
   public KeyEntry primaryHandle = null;
   public CertWrapper secondaryHandle = null;
   public RsaEntry cursorHandle = null;
   public DsaEntry statementHandle = null;
   public KeyMaterial resultHandle = null;
   public BcfksKeyStore tokenHandle = null;
   public byte[] packetBuffer = Bytes.EMPTY;
}
