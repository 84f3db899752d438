package ValvoTo;

import java.net.InetAddress;
import java.security.MessageDigest;

/**
 * Machine facts asked for by the licence code.
 */
class LicenseNative {
  /**
   * The id of this machine: the first eight bytes of the SHA-256 of its host name, in hex.
   */
  public static String LIC_GETNODEID() {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(
          InetAddress.getLocalHost().getHostName().getBytes("UTF-8"));
      StringBuilder id = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        id.append(String.format("%02X", hash[i]));
      }
      return id.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
