/*
 * Package-private SftpException subtype that passes a status code, a message and an optional cause
 * straight to its parent.
 */
package ValvoTo;

class ParseFailure extends SftpException {
   ParseFailure(int s, String m) {
      super(s, m);
   }

   ParseFailure(Throwable t, int s, String m) {
      super(t, s, m);
   }
}
