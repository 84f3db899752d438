/*
 * Defines two access-mode constants, read and write, as the separate bit values 1 and 2.
 */
package ValvoTo;

public class AccessModes {
   public static final int MODE_READ = 1;
   public static final int MODE_WRITE = 2;
}
