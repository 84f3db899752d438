/*
 * Reads an enveloped message from a stream only as far as needed to report its recipients.
 * decryptStream reads in blocks of up to 4096 bytes and may pass them through a ChunkBuffer and a
 * Decrypter. It feeds the result to a CmsParser through consumeBuffered, which keeps unparsed
 * bytes in pending between reads. Once the parsed EnvelopedData has a complete recipient list,
 * processRecipients reports each recipient to the callback and reading stops. The pending bytes,
 * chunk buffer and parser state live in the instance and are never reset.
 */
package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class CmsDecryptor {
   private DecryptCallback callback = null;
   private CmsParser decoder = null;
   /**
    * Bytes handed to the parser but not yet consumed; they are put in front of the next chunk.
    */
   private byte[] pending = new byte[0];
   /**
    * Maps attribute-type OIDs to the short labels used when building a recipient's issuer name; an
    * OID with no entry appears as the raw OID string.
    */
   protected Hashtable oidNames = new Hashtable();
   private ChunkBuffer streamDecoder = new ChunkBuffer();
   /**
    * When true, the content-encryption algorithm is reported as its raw OID instead of the name
    * from Algorithms.mapName.
    */
   private boolean plainAlgorithmNames = false;

   CmsDecryptor(DecryptCallback callback) {
      this.callback = callback;
      this.decoder = new CmsParser();
      CollectionUtil.put(this.oidNames, "1.2.840.113549.1.9.1", "E");
      CollectionUtil.put(this.oidNames, "2.5.4.3", "CN");
      CollectionUtil.put(this.oidNames, "2.5.4.6", "C");
      CollectionUtil.put(this.oidNames, "2.5.4.7", "L");
      CollectionUtil.put(this.oidNames, "2.5.4.8", "S");
      CollectionUtil.put(this.oidNames, "2.5.4.9", "STREET");
      CollectionUtil.put(this.oidNames, "2.5.4.10", "O");
      CollectionUtil.put(this.oidNames, "2.5.4.11", "OU");
      CollectionUtil.put(this.oidNames, "2.5.4.12", "T");
      CollectionUtil.put(this.oidNames, "2.5.4.17", "PostalCode");
   }

   public void setPlainAlgorithmNames(boolean v) {
      this.plainAlgorithmNames = v;
   }

   public void decryptStream(String id, InputStream stream) {
      Decrypter shell = null;
      boolean firstChunk = true;
      int n = 0;
      int offset = 0;
      byte[] buffer = new byte[4096];

      try {
         // recipients are reported once they are fully parsed; an earlier end of stream reports nothing
         while((n = stream.read(buffer)) > 0) {
            offset = 0;
            // When the ChunkBuffer reports a decoded chunk, processing continues on its buffer,
            // offset and length instead of the raw read. An envelope found there starts a
            // Decrypter and skips the first-chunk check.
            if (this.streamDecoder.fill(buffer, 0, n)) {
               buffer = this.streamDecoder.getBytes();
               offset = this.streamDecoder.getOffset();
               n = this.streamDecoder.getLength();
               if (shell == null && this.streamDecoder.isEnvelope()) {
                  shell = new Decrypter();
                  firstChunk = false;
               }
            }

            // Only the first chunk is checked for a leading sequence, which decides whether
            // Decrypter runs on this chunk and on every later one.
            if (firstChunk) {
               if (Algorithms.startsWithSequence(buffer, offset, n)) {
                  shell = new Decrypter();
               }

               firstChunk = false;
            }

            byte[] chunk = buffer;
            // Decrypted output replaces the chunk and starts at offset 0.
            if (shell != null) {
               chunk = shell.decrypt(buffer, offset, n);
               n = chunk.length;
               offset = 0;
            }

            this.consumeBuffered(chunk, offset, n);
            // Returns as soon as the recipient list is complete, leaving the rest of the stream
            // unread.
            if (this.decoder.state.content instanceof EnvelopedData && ((EnvelopedData)this.decoder.state.content).recipients.complete) {
               this.processRecipients();
               return;
            }
         }
      } catch (IOException e) {
         throw new SftpException(e);
      }
   }

   /**
    * Checks the content type and the recipient count, then reports each recipient's issuer name,
    * its identifier and encrypted key in upper-case hex, and the algorithm. Any failure, including
    * these checks, is rethrown as a DecryptException with the NO_RECIPIENTS code; when the failure
    * is an SftpException, its code is added to the message.
    */
   private void processRecipients() {
      try {
         EnvelopedData enveloped = (EnvelopedData)this.decoder.state.content;
         if (!enveloped.contentEncryption.contentType.oid.equals("1.2.840.113549.1.7.1")) {
            throw new SftpException(ErrorCodes.UNSUPPORTED_CONTENT, "Unrecognized encrypted content type.");
         }

         if (enveloped.recipients.size() == 0) {
            throw new SftpException(ErrorCodes.NO_RECIPIENTS, "No RecipientInfos specified!");
         }

         for(int i = 0; i < enveloped.recipients.size(); ++i) {
            byte[] encryptedKey = ((ExtendedPacket)enveloped.recipients.get(i)).extension.bytes;
            String id = StringUtil.toHex(((ExtendedPacket)enveloped.recipients.get(i)).variantZero.identifier.bytes).toUpperCase();
            Vector issuer = ((ExtendedPacket)enveloped.recipients.get(i)).variantZero.header.issuer.entries;
            String name = "";

            for(int k = 0; k < issuer.size(); ++k) {
               Vector v = ((RecipientInfo)issuer.get(k)).identifiers;

               for(int l = 0; l < v.size(); ++l) {
                  Attribute atv = (Attribute)v.get(l);
                  String oid = atv.type.oid;
                  String value = "";
                  // Values with tag 30 are decoded as UTF-16BE and tag 12 as UTF-8; any other tag
                  // goes through decodeRaw.
                  if (atv.value.tag == 30) {
                     value = StringUtil.decodeText(atv.value.bytes, "UTF-16BE");
                  } else if (atv.value.tag == 12) {
                     value = StringUtil.decodeUtf8(atv.value.bytes);
                  } else {
                     value = StringUtil.decodeRaw(atv.value.bytes);
                  }

                  if (CollectionUtil.get(this.oidNames, oid) != null) {
                     oid = (String)CollectionUtil.get(this.oidNames, oid);
                  }

                  // Each attribute is put in front of the name built so far, with CRLF between, so
                  // the order reverses: C=US followed by CN=Server gives "CN=Server\r\nC=US".
                  name = oid + "=" + value + (name.length() > 0 ? "\r\n" + name : name);
               }
            }

            String algorithm = enveloped.contentEncryption.algorithm.algorithmId.oid;
            if (!this.plainAlgorithmNames) {
               Element params = enveloped.contentEncryption.algorithm.params;
               // Effective bits are passed only for RC2 parameters that are present; otherwise
               // mapName gets 0.
               int bits = 0;
               if (params.hasParameters() && params instanceof RC2Params) {
                  bits = ((RC2Params)params).getEffectiveBits();
               }

               algorithm = Algorithms.mapName(enveloped.contentEncryption.algorithm.algorithmId.oid, bits);
            }

            this.callback.onRecipient(name, id, StringUtil.toHex(encryptedKey).toUpperCase(), algorithm);
         }

      } catch (Exception e) {
         String message = "Unable to decrypt message: get recipient info - " + SftpException.describe(e);
         if (e instanceof SftpException) {
            message = message + " (Code " + ((SftpException)e).getCode() + ")";
         }

         throw new DecryptException(ErrorCodes.NO_RECIPIENTS, message);
      }
   }

   /**
    * Joins pending with the new bytes, lets the parser consume from the start, and keeps the
    * unconsumed tail as the new pending. Example: 3 pending bytes plus n of 5 make 8; if parse
    * consumes 6, the last 2 become pending and 6 is returned.
    */
   private int consumeBuffered(byte[] buffer, int offset, int n) {
      byte[] data = new byte[this.pending.length + n];
      System.arraycopy(this.pending, 0, data, 0, this.pending.length);
      System.arraycopy(buffer, offset, data, this.pending.length, n);
      int consumedCount = this.decoder.parse(data, 0);
      this.pending = new byte[data.length - consumedCount];
      System.arraycopy(data, consumedCount, this.pending, 0, data.length - consumedCount);
      return consumedCount;
   }
}
