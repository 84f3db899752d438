package ValvoTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Read-only store holding at most one key pair and any number of certificates, parsed from the
 * content given to storeSecret. The write methods throw error 702, and save does nothing.
 */
public class CertificateStore extends StoreBase implements SecureStore
{
   /**
    * The private key.
    */
   protected AsymmetricKey keyPair = null;
   /**
    * The private key passphrase.
    */
   protected String passphrase = "";
   /**
    * The certificates.
    */
   protected Vector certificates = new Vector(); // <CertificateEntry>
   /**
    * The key alias.
    */
   protected String alias = "";
   /**
    * The key type.
    */
   protected int keyType = 0;
   /**
    * The encoded certificate store data
    */
   protected byte[] encodedData = EMPTY_BYTES;
   /**
    * The saved store password
    */
   protected String password = "";
   /**
    * The saved public key data
    */
   protected byte[] publicKeyBytes = EMPTY_BYTES;
   /**
    * The saved certificate data
    */
   protected byte[] certificateBytes = EMPTY_BYTES;
   /**
    * The key attributes;
    */
   protected Hashtable attributes = new Hashtable();
   /**
    * The BCFKS store.
    */
   private CertificateStore2 bcfksStore = null;
   /**
    * Initializes a new instance of the CertificateStore class.
    */
   protected CertificateStore()
   {
      super(new Object());
   }

////////////////////////////////////////////////////////////////////////////////////////////////////
// SecureStore interface
////////////////////////////////////////////////////////////////////////////////////////////////////
   /**
    * Sets the encoded content and password to be saved to the secure store.
    * 
    * @param keyType The key type.
    * @param content The encoded content.
    * @param password The store password.
    */
   @Override
   public void storeSecret(int keyType, byte[] content, String password)
   {
      // This must be set before loadData runs. loadData reads this field, not a parameter, to
      // infer a block's key kind and to decrypt keys.
      this.password = password;
      this.keyType = keyType;
      // encodedData keeps its own copy, while loadData parses the caller's array.
      encodedData = StringUtil.cloneBytes(content);
      loadData(keyType, content);
   }
   /**
    * Saves changes to the key store (not supported).
    */
   @Override
   public void save() {}

   /** Loads the data from the string.
    * @param keyType The type of the data.
    * @param data The input data.
    */
   private void loadData(int keyType, byte[] data)
   {
      // The certificate list is never cleared here, so each call to storeSecret appends to the
      // certificates already loaded.
      String encoded = StringUtil.decodeText(data);
      // These type codes carry an extra layer that decodeStoreData removes before the common
      // parsing. All other codes are parsed from the bytes as given.
      if ((keyType == 6) || (keyType == 8) || (keyType == 13) || (keyType == 14) || (keyType == 16) || (keyType == 18) || (keyType == 20))
      {
         // Decode the encoded store data.
         data = CertUtil.decodeStoreData(encoded);
         // Convert the decoded data to a string.
         encoded = StringUtil.bytesToString(data);
      }

      // The input may be empty
      if (StringUtil.isNullOrEmpty(encoded))
         return;
      // These key types are never read as PEM blocks
      boolean noPemBlocks = ((keyType == 18) || (keyType == 19) || (keyType == 16) || (keyType == 17) || (keyType == 14) || (keyType == 15) || (keyType == 20) || (keyType == 21));

      // If the data could be PEM and does not contain newlines, restore the line breaks
      if (!noPemBlocks && !encoded.contains("\n"))
      {
         // This runs only for types that may hold PEM and only when the text has no '\n'. An empty
         // result keeps the text unchanged.
         String original = CertUtil.restoreNewlines(encoded);
         if (original.length() > 0)
            encoded = original;
      }

      // Get the number of certificates
      int numCerts = certificates.size();
      // Create a PEM reader
      RegexMatch pemReader = noPemBlocks ? new RegexMatch("", null) : CertUtil.PEM_PATTERN.match(encoded);
      // If the data is PEM
      if (pemReader.found() == true)
      {
         // numCerts, taken above, lets the end of this method tell whether this load added any
         // certificate.
         do
         {
            // Get the next PEM block
            String encodedData = pemReader.group(0);
            // Group 0 is the whole block and group 3 its type label. An empty label means a bare
            // block whose kind is inferred below.
            String type = pemReader.group(3);
            String keyAlgo = pemReader.group(5);
            String keyKind = pemReader.group(7);
            String encryptInfo = pemReader.group(8);
            String content = pemReader.group(9);
            // If the block has no type label
            if ((type == null) || (type.length() == 0))
            {
               // Types 6 to 9 need a labelled block. Types 10 and 13 treat an unlabelled block as
               // SSH2 key material.
               switch (keyType)
               {
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     throw new SftpException(271, "Cannot open certificate store: public key encoding method is unknown.");
                  case 10:
                  case 13:
                     // keyKind still holds the group 7 value here. The next statement overwrites
                     // it, so this line must stay first.
                     keyAlgo = "SSH2 " + keyKind;
                     break;
               }
               // If there is a password then the type is PRIVATE, otherwise PUBLIC
               keyKind = ((password != null) && (password.length() > 0)) ? "PRIVATE" : "PUBLIC";
            }
            // If the PEM block is a certificate
            if ((type != null) && (type.equalsIgnoreCase("CERTIFICATE")))
            {
               // Create a CertificateEntry
               CertificateEntry e = new CertificateEntry();
               // Import the X.509 certificate from the byte array
               e.certificate = certificateFromBytes(CertUtil.decodeBase64(StringUtil.toBytes(content)));
               // Every CERTIFICATE block is added. The blocks are kept in input order.
               e.subject = getSubjectName(e.certificate);
               // Add the certificate to the list
               certificates.add(e);
            }
            // If the PEM block is a key
            else
            {
               // For a public key the whole PEM block is kept, and findCertificate later hashes
               // its DER body for thumbprints. Each key block replaces keyPair, so with several
               // key blocks the last one wins.
               if (StringUtil.equalsIgnoreCase(keyKind, "PUBLIC"))
                  publicKeyBytes = StringUtil.toBytes(encodedData);
               // Import the key, using the specified password to decrypt the key data.
               keyPair = parseKey(content, password, encryptInfo, keyKind, keyAlgo, passphrase);
            }
         }
         // Try to find another block
         while (pemReader.findNext() == true);
      }
      else if ((keyType != 8) && (keyType != 9))
      {
         // SSH2 public key
         if ((keyType == 13) || (keyType == 10))
         {
            // For types 10 and 13 the SSH2 public key wrapper is optional. Without a match the
            // bytes are used as they are, which for type 13 means after the store decoding.
            RegexMatch pemReader2 = CertUtil.SSH2_PUBLIC_KEY_PATTERN.match(encoded);
            if (pemReader2.found())
            {
               data = StringUtil.base64ToBytes(pemReader2.group(6));
            }
            publicKeyBytes = data;
            keyPair = decodeKey(data, "", "", "PUBLIC", "SSH2 PUBLIC", passphrase);
         }
         else if ((keyType == 14) || (keyType == 15))
         {
            // Types 14 and 15 hold protected key text that is parsed with the store password.
            KeyEntry keyData = new KeyEntry();
            CertUtil.parseProtectedKey(keyData, encoded, password);
            keyPair = CertUtil.createKey(keyData, passphrase);
         }
         // XML encoded keys and certificates
         else if ((keyType == 16) || (keyType == 17))
         {
            // A quick substring test rejects XML with none of the known elements before parsing.
            // The check after collection rejects documents where none of them held usable data.
            if ((encoded.indexOf("DSAKeyValue") < 0) && (encoded.indexOf("RSAKeyValue") < 0) && (encoded.indexOf("X509Data") < 0))
               throw new SftpException(271, "Cannot open certificate store: XML encoding method is unknown.");
            XmlParser parser = new XmlParser(null, new Object());
            parser.setLenient(true);
            parser.parse(encoded);
            Vector keys = new Vector();
            collectXmlKeys(parser.root, passphrase, certificates, keys);
            if ((certificates.size() <= 0) && (keys.size() <= 0))
               throw new SftpException(271, "Cannot open certificate store: XML encoding method is unknown.");
            // Every certificate found is kept, but only the first key becomes the store key.
            if (keys.size() > 0)
               keyPair = (AsymmetricKey) keys.get(0);
         }
         else if ((keyType == 19) || (keyType == 18))
         {
            KeyEntry keyData = new KeyEntry();
            CertUtil.parseKeyText(keyData, encoded);
            // The attributes parsed from the key text replace the current table returned by
            // getAttributes.
            attributes = keyData.attributes;
            // With no private part, the public key is kept as a PEM PUBLIC KEY block, so
            // findCertificate reports the key rather than a certificate.
            if (!keyData.hasPrivateKey())
               publicKeyBytes = StringUtil.wrapPem(StringUtil.encodeBase64(CertUtil.encodePublicKey(keyData)), "PUBLIC KEY");
            keyPair = CertUtil.createKey(keyData, passphrase);
         }
         // DER encoded certificate
         else if ((keyType == 7) || (keyType == 6))
         {
            try
            {
               // Any failure while reading the certificate is reported with one generic message
               // and the cause is dropped.
               CertificateEntry ce = new CertificateEntry();
               ce.certificate = certificateFromBytes(CertUtil.decodeBase64(data));
               ce.subject = getSubjectName(ce.certificate);
               certificates.add(ce);
            }
            catch (SftpException ioe)
            {
               throw new SftpException(271, "Cannot open certificate store: could not read store data.");
            }
         }
         // PKCS#11 is not supported
         else if (keyType == 22)
         {
            throw new SftpException(702, "PKCS#11 store type is not supported in Java");
         }
         // BCFKS keystore
         else if ((keyType == 21) || (keyType == 20))
         {
            try
            {
               // The nested store is kept so findCertificate can later select its key by subject.
               // A store without a selected key is rejected. Every failure here, including that
               // one, is reported with the same message.
               bcfksStore = new CertificateStore2();
               bcfksStore.loadWithSubject(data, password);
               CertificateEntry ce;
               if (bcfksStore.getKeyObject() != null)
               {
                  Vector subjects = bcfksStore.getCertificates();
                  for (int i = 0; i < subjects.size(); i++)
                  {
                     StoreCertificate c = (StoreCertificate) subjects.get(i);
                     ce = new CertificateEntry();
                     ce.certificate = c.certificate;
                     ce.subject = getSubjectName(c.certificate);
                     certificates.add(ce);
                  }
               }
               else
                  throw new SftpException("Invalid BCFKS certificate data");
            }
            catch (SftpException ioe2)
            {
               throw new SftpException(271, "Cannot open certificate store: Invalid BCFKS certificate data.");
            }
         }
         else
            throw new SftpException(271, "Cannot open certificate store: could not read store data.");
      }
      // Otherwise the data is a DER encoded certificate
      else
      {
         // Types 8 and 9 without PEM blocks end here and are read as one certificate.
         try
         {
            // Create a CertificateEntry
            CertificateEntry e = new CertificateEntry();
            // Import the X.509 certificate from the byte array
            e.certificate = certificateFromBytes(CertUtil.decodeBase64(data));
            e.subject = getSubjectName(e.certificate);
            // Add the certificate to the list
            certificates.add(e);
         }
         catch (SftpException ex)
         {
            throw new SftpException(ex, 271, "Invalid certificate.");
         }
      }

      // If no new certificates were added and a private key exists
      // Move the private key to a new entry in the certificate list
      if ((certificates.size() == numCerts) && (keyPair != null) && (keyPair.getPrivateKey() != null))
      {
         // Create a CertificateEntry
         CertificateEntry e = new CertificateEntry();
         // Get the X.509 certificate for the private key
         e.certificate = wrapKey(keyPair);
         // A key loaded without any certificate is wrapped in a generated certificate flagged as
         // holding the private key. This lets lookups by subject, getColumns and execute return
         // it.
         StringUtil.toHex(getCertBytes(e.certificate));
         e.subject = getSubjectName(e.certificate);
         e.hasPrivateKey = true;
         certificates.add(e);
      }
   }

   /**
    * Gets an X509Certificate for the specified private key.
    */
   private static CertificateHolder wrapKey(AsymmetricKey key)
   {
      // The subject gets a fresh id from newId, so two wrapped keys never share a subject. A
      // CommandException from certificate creation is rethrown as SftpException.
      CertificateHolder cert = new CertificateHolder();
      KeyEntry entry = new KeyEntry();
      CertUtil.loadKey(entry, key);
      try
      {
         cert.x509 = CertUtil.createCertificate(entry, "CN=pem_key_" + StringUtil.newId(), 1, 0, 365, null, null, "SHA1");
         return cert;
      }
      catch (CommandException e)
      {
         throw new SftpException(e);
      }
   }

   private static CertificateHolder certificateFromBytes(byte[] data)
   {
      CertificateHolder cert = new CertificateHolder();
      cert.load(data);
      return cert;
   }

   /**
    * Decode the XML certificate and private key data
    * 
    * @param xml The input XML
    * @param passphrase The private key passphrase.
    * @param certs A collection of certificates to be found in the input data
    * @param keys A collection of keys to be found in the input data
    */
   private static void collectXmlKeys(XmlElement xml, String passphrase, Vector certs, Vector keys)
   {
      // Silently ignore 'xml' being null
      if (xml == null)
         return;
      // Check if the node is an X509Data element
      if (xml.isNamed("X509Data"))
      {
         // A matching element ends the descent, while any other element is searched recursively.
         // Certificates and keys are therefore collected in document order. Only one
         // X509Certificate child is read per X509Data element.
         XmlElement x509Cert = xml.findChild("X509Certificate");
         if (x509Cert != null)
         {
            CertificateEntry entry = new CertificateEntry();
            entry.certificate = certificateFromBytes(StringUtil.fromBase64(x509Cert.getText()));
            entry.subject = getSubjectName(entry.certificate);
            certs.add(entry);
         }
      }
      // If the node is an RSA key
      else if (xml.isNamed("RSAKeyValue"))
      {
         // Key type 1 is RSA, as in the key type checks elsewhere in this class. Missing children
         // leave their fields unset, and unknown children are ignored.
         KeyEntry keyParams = new KeyEntry();
         keyParams.keyType = 1;
         // For each parameter of the RSA key
         XmlElement param;
         for (int i = 0; i < xml.childCount(); ++i)
         {
            param = xml.getChild(i);
            // Get the modulus.
            if (param.isNamed("Modulus"))
               keyParams.rsa.modulus = StringUtil.fromBase64(param.getText());
            // Get the public exponent.
            else if (param.isNamed("Exponent"))
               keyParams.rsa.exponent = StringUtil.fromBase64(param.getText());
            // Get the private exponent.
            else if (param.isNamed("D"))
               keyParams.rsa.privateExponent = StringUtil.fromBase64(param.getText());
            // Get prime P.
            else if (param.isNamed("P"))
               keyParams.rsa.primeP = StringUtil.fromBase64(param.getText());
            // Get prime Q.
            else if (param.isNamed("Q"))
               keyParams.rsa.primeQ = StringUtil.fromBase64(param.getText());
            // Get coefficient.
            else if (param.isNamed("InverseQ"))
               keyParams.rsa.inverseQ = StringUtil.fromBase64(param.getText());
         }
         keys.add(CertUtil.createKey(keyParams, passphrase));
      }
      // If the node is a DSA key
      else if (xml.isNamed("DSAKeyValue"))
      {
         KeyEntry keyParams = new KeyEntry();
         // Key type 2 is DSA. Missing children leave their fields unset, and unknown children are
         // ignored.
         keyParams.keyType = 2;
         XmlElement param;
         // For each parameter of the DSA key
         for (int i = 0; i < xml.childCount(); ++i)
         {
            param = xml.getChild(i);
            // Get prime P.
            if (param.isNamed("P"))
               keyParams.dsa.prime = StringUtil.fromBase64(param.getText());
            // Get subprime Q.
            else if (param.isNamed("Q"))
               keyParams.dsa.subgroupOrder = StringUtil.fromBase64(param.getText());
            // Get base G.
            else if (param.isNamed("G"))
               keyParams.dsa.generator = StringUtil.fromBase64(param.getText());
            // Get public Y.
            else if (param.isNamed("Y"))
               keyParams.dsa.publicValue = StringUtil.fromBase64(param.getText());
            // Get private X.
            else if (param.isNamed("X"))
               keyParams.dsa.privateValue = StringUtil.fromBase64(param.getText());
         }
         keys.add(CertUtil.createKey(keyParams, passphrase));
      }
      else
      {
         // Search the child nodes
         for (int i = 0; i < xml.childCount(); ++i)
            collectXmlKeys(xml.getChild(i), passphrase, certs, keys);
      }
   }

   private static AsymmetricKey parseKey(String key, String password, String encryptionInfo, String keyKind, String keyLabel, String passphrase)
   {
      // Decode the key content.
      byte[] keyBytes = StringUtil.toBytes(key);
      // Only text to bytes happens here. decodeKey does the base64 decoding.
      return decodeKey(keyBytes, password, encryptionInfo, keyKind, keyLabel, passphrase);
   }

   /**
    * Decodes the specified key data.
    * 
    * @param key The input key data.
    * @param password The key password.
    * @param encryptionInfo The key encryption headers.
    * @param keyKind "PRIVATE" or "PUBLIC".
    * @param keyLabel The key label.
    * @param passphrase The private key passphrase.
    */
   private static AsymmetricKey decodeKey(byte[] key, String password, String encryptionInfo, String keyKind, String keyLabel, String passphrase)
   {
      // The label picks the format. The two SSH2 labels are checked first, then keyKind decides
      // between the private and public branches.
      String algorithm = null;
      byte[] iv = null;
      boolean isPrivate = (keyKind != null) && keyKind.equalsIgnoreCase("PRIVATE");
      KeyEntry keyAttributes = null;
      KeyEntry keyData = new KeyEntry();

      // Split the encryption info into its subparts
      // Look for the IV setting.
      if ((encryptionInfo != null) && (encryptionInfo.length() > 0))
      {
         // An example of the encryption info:
         // Proc-Type: 4,ENCRYPTED
         // DEK-Info: DES-EDE3-CBC,3F47ECCC3208D6B1
         int offset = 0;
         // Header lines have the form "Name: value". Only DEK-Info is used, and other headers such
         // as Proc-Type are read and skipped. Parsing stops once no colon is left after offset.
         while (encryptionInfo.indexOf(':', offset) > 0)
         {
            String key_name = "";
            String key_value = "";
            while (encryptionInfo.charAt(offset) != ':')
               key_name = key_name + encryptionInfo.charAt(offset++);
            // This skips the colon and the spaces that separate the name from its value.
            while ((encryptionInfo.charAt(offset) == ':') || (encryptionInfo.charAt(offset) == ' '))
               offset++;
            // A backslash directly before a line break continues the value on the next line.
            while ((encryptionInfo.charAt(offset) != '\r') && (encryptionInfo.charAt(offset) != '\n'))
            {
               // Handle a line continuation
               if (encryptionInfo.charAt(offset) == '\\')
               {
                  // Jump to newline
                  if ((encryptionInfo.length() > (offset + 1)) && ((encryptionInfo.charAt(offset + 1) == '\n') || (encryptionInfo.charAt(offset + 1) == '\r')))
                  {
                     // Skip to the end of line
                     while (encryptionInfo.charAt(offset) != '\n')
                        offset++;
                     // Skip the newline
                     offset++;
                  }
               }
               key_value += encryptionInfo.charAt(offset++);
            }
            // Skip to the end of the line
            while ((encryptionInfo.charAt(offset) == ' ') || (encryptionInfo.charAt(offset) == '\r') || (encryptionInfo.charAt(offset) != '\n'))
               offset++;
            // Skip the newline
            offset++;
            key_name.trim();
            key_value.trim();
            // If the key is DEK-Info
            if (key_name.equalsIgnoreCase("DEK-Info"))
            {
               // Split the DEK Info into its algorithm and IV.
               String[] dekInfo = StringUtil.split(key_value, ",", true);
               // For "DES-EDE3-CBC,3F47ECCC3208D6B1" the algorithm is DES-EDE3-CBC, and the 16 hex
               // characters give an 8-byte IV.
               algorithm = dekInfo[0];
               iv = StringUtil.fromHex(dekInfo[1].trim().length() / 2, StringUtil.toBytes(dekInfo[1].trim()));
            }
         }
      }

      AsymmetricKey result;
      // The SSH2 labels are handled whatever keyKind says.
      if (keyLabel.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
      {
         // Parse SSH2 encrypted private key content.
         CertUtil.parseSsh2PrivateKey(keyData, key, password);
         result = CertUtil.createKey(keyData, passphrase);
      }
      else if (keyLabel.equalsIgnoreCase("SSH2 PUBLIC"))
      {
         // Parse SSH2 public key content.
         CertUtil.parseSsh2PublicKey(keyData, key);
         result = CertUtil.createKey(keyData, passphrase);
      }
      else if (isPrivate)
      {
         // Decode the base64 encoded key data content
         byte[] keyBytes = CertUtil.decodeBase64(key);
         // PKCS#8 is used only when no DEK-Info header was present. The "ENCRYPTED PRIVATE" label
         // tells parsePkcs8Key that the body is encrypted under the password.
         if ((algorithm == null) && (iv == null) && (keyLabel.equalsIgnoreCase("ENCRYPTED PRIVATE") || keyLabel.equalsIgnoreCase("PRIVATE")))
         {
            // Parse the private key info
            CertUtil.parsePkcs8Key(keyData, keyBytes, false, keyLabel.equalsIgnoreCase("ENCRYPTED PRIVATE"), password);
            result = CertUtil.createKey(keyData, passphrase);
         }
         // If this is an OpenSSH format key
         else if (keyLabel.equalsIgnoreCase("OPENSSH PRIVATE"))
         {
            result = readOpenSshKey(keyBytes, password, passphrase);
         }
         else
         {
            // Decrypt the encoded data.
            byte[] derKey = CertUtil.decryptKeyData(keyBytes, password, algorithm, iv, false);
            // If DSA, RSA, ECC
            int keyType = 0;
            // The label gives the DER layout. An unknown label leaves type 0.
            if (keyLabel.equalsIgnoreCase("RSA PRIVATE"))
               keyType = 1;
            else if (keyLabel.equalsIgnoreCase("DSA PRIVATE"))
               keyType = 2;
            else if (keyLabel.equalsIgnoreCase("EC PRIVATE"))
               keyType = 3;
            // If parsing the key data fails, the password probably was incorrect.
            try
            {
               // Parse the decrypted key data.
               CertUtil.parseDerKey(keyData, keyType, derKey);
            }
            catch (SftpException ie)
            {
               // Decrypting with a wrong password yields invalid DER, so any parse failure is
               // reported as a wrong password. The original exception is not kept.
               throw new SftpException(280, "Error decoding key: Password was incorrect.");
            }
            result = CertUtil.createKey(keyData, passphrase);
         }
      }
      else
      {
         // Encode the public key bits as PEM, depending on the key type
         String type = "";
         // The label picks the PEM header rewrapped around the body. An unknown label passes an
         // empty string to parsePublicKey.
         if (keyLabel.equalsIgnoreCase("RSA PUBLIC"))
         {
            type = StringUtil.bytesToString(StringUtil.toPem(key, "RSA PUBLIC KEY"));
         }
         else if (keyLabel.equalsIgnoreCase("DSA PUBLIC"))
         {
            type = StringUtil.bytesToString(StringUtil.toPem(key, "DSA PUBLIC KEY"));
         }
         else if (keyLabel.equalsIgnoreCase("EC PUBLIC"))
         {
            type = StringUtil.bytesToString(StringUtil.toPem(key, "EC PUBLIC KEY"));
         }
         else if (keyLabel.equalsIgnoreCase("PUBLIC"))
         {
            type = StringUtil.bytesToString(StringUtil.toPem(key, "PUBLIC KEY"));
         }
         // Decode the public key
         CertUtil.parsePublicKey(keyData, type);
         result = CertUtil.createKey(keyData, passphrase);
      }

      //  unknown key
      if (result == null)
         throw new SftpException(271, "Cannot open certificate store: the private key format is unknown.");
      return result;
   }
   /**
    * Gets the table attributes of the key store.
    */
   @Override
   public Hashtable getAttributes()
   {
      return attributes;
   }

   /**
    * Derives key and IV bytes from the password and salt in the OpenSSH bcrypt style. The output
    * is 48 bytes: the first 32 go to key and the next 16 go to iv.
    */
   static void deriveBcryptKey(String password, String kdf, byte[] salt, int rounds, byte[] key, byte[] iv) throws CommandException
   {

      // FIPS mode is rejected before any hashing is done.
      if (fipsMode)
      {
         throw new CommandException("OpenSSH formatted keys are not supported in FIPS compliance mode.");
      }

      // Any kdf other than "bcrypt" returns without writing to key or iv.
      if (StringUtil.equalsIgnoreCase(kdf, "bcrypt"))
      {

         byte[] lib_keyiv = new byte[48]; // Key and IV output
         byte[] lib_hashSalt = new byte[32]; // Bcrypt hash size
         byte[] lib_hashBlock = new byte[32]; // Bcrypt hash size

         int lib_rounds;
         int lib_i;
         int lib_j;
         int lib_k;
         int lib_block_i;
         int lib_stride;
         int lib_chunk;
         int lib_cnt;
         int lib_offset;
         int lib_copied;

         lib_rounds = rounds;

         // With 48 output bytes and 32-byte blocks, stride is (48+31)/32 = 2 and chunk is (48+1)/2
         // = 24. Two blocks are needed, and each contributes 24 of its 32 bytes.
         lib_stride = (lib_keyiv.length + lib_hashBlock.length - 1) / lib_hashBlock.length;
         lib_chunk = (lib_keyiv.length + lib_stride - 1) / lib_stride;
         lib_cnt = lib_keyiv.length;

         // The password is hashed once with SHA-512. Each block hashes the salt plus its counter,
         // and both digests feed BcryptHash.
         HashAlgorithm hash = CryptoUtils.createHash("sha512");

         // Now we can make our first digest of the password
         hash.reset();
         byte[] parts = StringUtil.toBytes(password);
         hash.digestPart(
            parts, 0, parts.length);
         byte[] lib_digest = CryptoUtils.digest(hash);

         // The salt followed by a 32 bit block counter
         byte[] lib_count = new byte[salt.length + 4];
         CollectionUtil.copy(salt, 0, lib_count, 0, salt.length);

         // The block counter starts at 1 and is written big-endian into the last 4 bytes of
         // lib_count.
         for (lib_block_i = 1; lib_cnt > 0; ++lib_block_i)
         {
            // lib_count is the least significant 32 bits loaded with the big endian value of block_i
            lib_count[salt.length] = ((byte) ((lib_block_i & 0xff000000) >> 24));
            lib_count[salt.length + 1] = ((byte) ((lib_block_i & 0x00ff0000) >> 16));
            lib_count[salt.length + 2] = ((byte) ((lib_block_i & 0x0000ff00) >> 8));
            lib_count[salt.length + 3] = ((byte) (lib_block_i & 0x000000ff));
            // Now we can make our second digest of salt+block
            hash.reset();

            hash.digestPart(
               lib_count, 0, lib_count.length);
            byte[] lib_saltHash = CryptoUtils.digest(hash);

            //first round, salt the salt hash (outside the loop)
            BcryptHash.hash(lib_digest, lib_saltHash, lib_hashSalt);
            // We start the running hash with the salted salt
            System.arraycopy(lib_hashSalt, 0, lib_hashBlock, 0, lib_hashBlock.length);

            // Rounds beyond the first rehash the running hash and XOR it into the block output.
            // With rounds of 1 or less, only the first hash is used.
            for (lib_j = 1; lib_j < lib_rounds; ++lib_j)
            {
               hash.reset();
               hash.digestPart(lib_hashBlock, 0, lib_hashBlock.length);
               byte[] lib_oldHash = CryptoUtils.digest(hash);

               // Hash the running hash, then xor it into the result.
               BcryptHash.hash(lib_digest, lib_oldHash, lib_hashBlock);

               for (lib_k = 0; lib_k < lib_hashBlock.length; ++lib_k)
                  lib_hashSalt[lib_k] ^= lib_hashBlock[lib_k];
            }

            // lib_copied drops below chunk only if an offset runs past the end of the output.
            lib_copied = lib_chunk;
            // The amount to copy might be an overrun so we truncate it
            lib_chunk = (lib_chunk > lib_cnt) ? lib_cnt : lib_chunk;
            for (lib_i = 0; lib_i < lib_chunk; ++lib_i)
            {
               // Blocks interleave. Block 1 fills the even offsets 0 to 46 and block 2 the odd
               // offsets 1 to 47; for example block 2 with i = 23 writes offset 47.
               lib_offset = lib_i * lib_stride + (lib_block_i - 1);
               if (lib_offset >= lib_keyiv.length)
               {
                  lib_copied = lib_i;
                  break;
               }
               lib_keyiv[lib_offset] = lib_hashSalt[lib_i];
            }
            lib_cnt -= lib_copied;
         }

         // Copy the output
         System.arraycopy(lib_keyiv, 0, key, 0, key.length);
         // key must be at most 48 bytes and iv at most 16, or the copies throw
         // IndexOutOfBoundsException. toOpenSshWithCipher passes 32 and 16.
         System.arraycopy(lib_keyiv, 32, iv, 0, iv.length);
      }
   }
   /**
    * Reads the OpenSSH formatted private key.
    * 
    * @param key The encoded key bytes.
    * @param encryptionKey The key for encrypting the key data.
    * @param alias The key alias.
    * @returns The key pair.
    */
   private static AsymmetricKey readOpenSshKey(byte[] key, String encryptionKey, String alias)
   {
      // The password decrypts the key data, and passphrase is passed on to createKey.
      KeyEntry keyData = new KeyEntry();
      CertUtil.parseOpenSshKey(keyData, key, encryptionKey);
      return CertUtil.createKey(keyData, alias);
   }

   /**
    * Converts a key pair to the OpenSSH private key format.
    * 
    * @param keyPair The key pair.
    * @param password The password.
    * @param description The key description.
    * @returns The formatted key.
    */
   public static byte[] toOpenSsh(AsymmetricKey keyPair, String password, String description)
   {
      // The defaults are aes256-cbc and 16 bcrypt rounds.
      return toOpenSshWithCipher(keyPair, password, description, "aes256-cbc", 16);
   }
   /**
    * Converts a key pair to the OpenSSH private key format.
    * 
    * @param keyPair The key pair.
    * @param password The password.
    * @param description The key description.
    * @param cipherName The cipher name.
    * @param encryptionRounds The number of key derivation rounds.
    * @returns The formatted key.
    */
   public static byte[] toOpenSshWithCipher(AsymmetricKey keyPair, String password, String description, String cipherName, int encryptionRounds)
   {
      String kdfName = "bcrypt";
      // A non-positive round count falls back to 16.
      if (encryptionRounds <= 0)
         encryptionRounds = 16;

      // Without a password the key is written unencrypted, and any cipherName given is ignored.
      if (StringUtil.isNullOrEmpty(password))
      {
         cipherName = "none";
         kdfName = "none";
      }
      else
      {
         // Only aes256-cbc is accepted. An empty name selects it, and any other name fails with
         // error 283.
         if (StringUtil.isNullOrEmpty(cipherName))
            cipherName = "aes256-cbc";
         else if (!StringUtil.equalsIgnoreCase(cipherName, "aes256-cbc"))
            throw new SftpException(283, "Cannot encode certificate: unsupported encryption algorithm " + cipherName);
      }

      // 32 key bytes and 16 IV bytes match AES-256-CBC and the 48-byte split done by
      // deriveBcryptKey.
      byte[] secretKey = new byte[32];
      byte[] initVector = new byte[16];
      int blockSize = 16;

      NtlmWriter keyBuffer = new NtlmWriter();
      keyBuffer.writeMagic("openssh-key-v1");

      keyBuffer.writeString(cipherName);
      keyBuffer.writeString(kdfName);

      try
      {
         if (StringUtil.equalsIgnoreCase(kdfName, "bcrypt"))
         {
            // The salt is 16 random bytes. The salt and the round count are stored so a reader can
            // repeat the derivation.
            byte[] salt = new byte[16];
            CryptoUtils.randomBytes(salt);
            deriveBcryptKey(password, kdfName, salt, encryptionRounds, secretKey, initVector);
            // Store the salt and rounds into a separate data block
            NtlmWriter kdfData = new NtlmWriter();
            kdfData.writeBytes(salt);
            kdfData.writeInt(encryptionRounds);
            keyBuffer.writeBytes(kdfData.toByteArray());
         }
         else if (StringUtil.equalsIgnoreCase(kdfName, "none"))
         {
            // With kdf "none" the options field is an empty string.
            keyBuffer.writeString("");
         }
         // Append the key info
         // Only one key
         keyBuffer.writeInt(1);

         // The two equal check ints open the private section. A reader compares them after
         // decryption to detect a wrong password.
         int check1 = new Random().nextInt();
         int check2 = check1;

         // The check ints should be the same (used for detecting decryption
         // errors)
         NtlmWriter pubKey = new NtlmWriter();

         NtlmWriter privateKey = new NtlmWriter();
         privateKey.writeInt(check1);
         privateKey.writeInt(check2);

         // Add public and private key data
         int keyType = keyPair.getKeyType();
         // The public blob holds e then n. The private section holds n, e, d, coefficient, p and
         // q. BigInteger.toByteArray is two's complement, so a value with its top bit set gains a
         // leading zero byte.
         if (keyType == 1)
         {
            RsaKey rsa = (RsaKey) keyPair;
            pubKey.writeString("ssh-rsa");
            pubKey.writeBytes(rsa.publicExponent.toByteArray());
            pubKey.writeBytes(rsa.modulus.toByteArray());
            keyBuffer.writeBytes(pubKey.toByteArray());
            privateKey.writeString("ssh-rsa");
            privateKey.writeBytes(rsa.modulus.toByteArray());
            privateKey.writeBytes(rsa.publicExponent.toByteArray());
            privateKey.writeBytes(rsa.privateExponent.toByteArray());
            privateKey.writeBytes(rsa.coefficient.toByteArray());
            privateKey.writeBytes(rsa.primeP.toByteArray());
            privateKey.writeBytes(rsa.primeQ.toByteArray());
         }
         else if (keyType == 2)
         {
            // The public blob holds p, q, g and y. The private section repeats these and adds x.
            pubKey.writeString("ssh-dss");
            DsaKey dsa = (DsaKey) keyPair;
            pubKey.writeBytes(dsa.primeP.toByteArray());
            pubKey.writeBytes(dsa.subprimeQ.toByteArray());
            pubKey.writeBytes(dsa.baseG.toByteArray());
            pubKey.writeBytes(dsa.publicY.toByteArray());
            keyBuffer.writeBytes(pubKey.toByteArray());
            privateKey.writeString("ssh-dss");
            privateKey.writeBytes(dsa.primeP.toByteArray());
            privateKey.writeBytes(dsa.subprimeQ.toByteArray());
            privateKey.writeBytes(dsa.baseG.toByteArray());
            privateKey.writeBytes(dsa.publicY.toByteArray());
            privateKey.writeBytes(dsa.privateX.toByteArray());
         }
         else if (keyType == 3)
         {
            EcKey ecc = (EcKey) keyPair;
            int curve = ecc.curve;
            String sshCurve;
            // Curve codes 0, 1 and 2 map to nistp256, nistp384 and nistp521. Other codes fail
            // before anything is written to keyBuffer.
            if (curve == 0)
            {
               pubKey.writeString("ecdsa-sha2-nistp256");
               privateKey.writeString("ecdsa-sha2-nistp256");
               sshCurve = "nistp256";
            }
            else if (curve == 1)
            {
               pubKey.writeString("ecdsa-sha2-nistp384");
               privateKey.writeString("ecdsa-sha2-nistp384");
               sshCurve = "nistp384";
            }
            else if (curve == 2)
            {
               pubKey.writeString("ecdsa-sha2-nistp521");
               privateKey.writeString("ecdsa-sha2-nistp521");
               sshCurve = "nistp521";
            }
            else
            {
               throw new SftpException(283, "Unsupported algorithm.");
            }
            // Build the encoded public point Q
            EcKeyPair eccKey = new EcKeyPair();
            eccKey.curve = curve;
            // Both coordinates are padded to the field length before the point is encoded
            // uncompressed.
            eccKey.pointX = EcKeyPair.toFixedLength(ecc.affineX.toByteArray(), eccKey.fieldLength());
            eccKey.pointY = EcKeyPair.toFixedLength(ecc.affineY.toByteArray(), eccKey.fieldLength());
            byte[] Q = eccKey.encodePoint(false);
            pubKey.writeString(sshCurve);
            pubKey.writeBytes(Q);
            keyBuffer.writeBytes(pubKey.toByteArray());
            privateKey.writeString(sshCurve);
            privateKey.writeBytes(Q);
            privateKey.writeBytes(ecc.privateValue.toByteArray());
         }
         else if (keyType == 4)
         {
            EdKey ec = (EdKey) keyPair;
            byte[] pk = ((EdPublicKey) ec.getPublicKey()).getRaw();
            String sshCurve = "";
            // Algorithm 3 is written as ssh-ed25519, and any other algorithm as ssh-ed448.
            if (ec.algorithm == 3)
            {
               sshCurve = "ssh-ed25519";
            }
            else
            {
               sshCurve = "ssh-ed448";
            }
            pubKey.writeString(sshCurve);
            pubKey.writeBytes(pk);
            keyBuffer.writeBytes(pubKey.toByteArray());

            byte[] pvk = ((EdPrivateKey) ec.getPrivateKey()).getRaw();
            NtlmWriter privKeyData = new NtlmWriter();
            privKeyData.writeString(sshCurve);
            privKeyData.writeBytes(pk);
            // The private field is the raw private key followed by the raw public key.
            byte[] combined = new byte[pvk.length + pk.length];
            System.arraycopy(pvk, 0, combined, 0, pvk.length);
            System.arraycopy(pk, 0, combined, pvk.length, pk.length);
            privKeyData.writeBytes(combined);
            // writeRaw is used because privKeyData already holds its own length-prefixed fields.
            privateKey.writeRaw(privKeyData.toByteArray());
         }
         else
            throw new SftpException("Unsupported key algorithm.");

         // The description is written into the private section, so it is encrypted along with the
         // key.
         privateKey.writeString(description);

         // Pad the key data with 0x01, 0x02, 0x03, etc bytes so that a
         // multiple of the block size
         int padding = (blockSize - (privateKey.size() % blockSize));
         byte[] padBytes = new byte[padding];
         for (int i = 0; i < padBytes.length; i++)
            padBytes[i] = (byte) (i + 1);

         privateKey.writeRaw(padBytes);
         // The unencrypted key
         byte[] rawKey = privateKey.toByteArray();

         // Encrypt the key if a cipher was selected
         if (StringUtil.equalsIgnoreCase(cipherName, "aes256-cbc"))
         {
            CipherProvider aesEncrypt = CryptoUtils.createCipher("aes");
            CryptoUtils.setKeySize(aesEncrypt, 1);
            CryptoUtils.setMode(aesEncrypt, 1);
            Rc4Cipher2 cbcEncrypt = aesEncrypt.createEncryptor(secretKey, initVector);
            try
            {
               // Finally the key is encrypted
               rawKey = cbcEncrypt.process(rawKey, 0, rawKey.length);
            }
            catch (Exception e)
            {
               throw new SftpException(283, SftpException.describe(e));
            }
         }

         // The private section, encrypted or not, is written as one length-prefixed field.
         keyBuffer.writeBytes(rawKey);

      }
      catch (CommandException e)
      {
         // Failures from key derivation are reported as error 271.
         throw new SftpException(271, "Failed to encode OpenSSH private key: " + SftpException.describe(e));
      }

      return keyBuffer.toByteArray();
   }

   /**
    * Gets certificate information given the certificate thumbprint.
    * 
    * @param thumbprint The certificate thumbprint.
    * @returns A CertificateInfo describing the certificate.
    */
   @Override
   public CertificateInfo getTableInfo(String thumbprint)
   {
      // An empty thumbprint falls through to a subject search for an empty name.
      return findCertificate("", "", "", null, thumbprint);
   }

   /**
    * Gets certificate information given the issuer name and serial number.
    * 
    * @param issuer The certificate issuer name
    * @param serialNumber The certificate serial number.
    * @returns A CertificateInfo describing the certificate.
    */
   @Override
   public CertificateInfo getTableByName(String issuer, String serialNumber)
   {
      return findCertificate(issuer, serialNumber, "", null, null);
   }

   /**
    * Getes cetificate information given the certificate subject name and public key data.
    * 
    * @param subject The subject name of an X.509 certificate.
    * @param publicKey The encoded public key bytes.
    * @returns A CertificateInfo describing the certificate.
    */
   @Override
   public CertificateInfo getEntryWithKey(String subject, byte[] publicKey)
   {
      return findCertificate("", "", subject, publicKey, null);
   }

   /**
    * Finds the specified certificate.
    * 
    * @param issuer The certificate issuer name.
    * @param serialNumber The certificate serial number.
    * @param targetSubject The certificate subject name.
    * @param keyBytes The encoded certificate bytes.
    * @param thumbprint The certificate thumbprint.
    * @returns A CertificateInfo describing the certificate.
    */
   protected CertificateInfo findCertificate(String issuer, String serialNumber, String targetSubject, byte[] keyBytes, String thumbprint)
   {
      CertificateEntry foundCert = null;
      // Matching uses exact equals after lower-casing the query, so the entry's thumbprint strings
      // must be lower-case hex.
      if (thumbprint != null)
         thumbprint = thumbprint.toLowerCase();
      // Search for matching entries
      CertificateEntry e;
      for (int i = 0; i < certificates.size(); i++)
      {
         // Get the next certificate
         e = (CertificateEntry) certificates.get(i);
         // If the target is a thumbprint
         if ((thumbprint != null) && (thumbprint.length() > 0))
         {
            String certThumbprint = "";
            // If the thumbprint is an MD5 thumbprint
            if (thumbprint.length() == 32)
               certThumbprint = e.md5Thumbprint();
            // If the thumbprint is a SHA1 thumbprint
            else if (thumbprint.length() == 40)
               certThumbprint = e.sha1Thumbprint();
            // If the thumbprint is a SHA256 thumbprint
            else if (thumbprint.length() == 64)
               certThumbprint = e.sha256Thumbprint();
            else
               throw new SftpException(272, "Unsupported thumbprint hash algorithm.");
            if (certThumbprint.equals(thumbprint))
            {
               foundCert = e;
               break;
            }
         }
         else
         {
            // If the target is the issuer & serial pair
            if ((issuer.length() > 0) && (serialNumber.length() > 0))
            {
               // The issuer must match exactly and the serial number case-insensitively. There is
               // no break, so the last matching entry wins.
               String issuerName = getIssuerName(e.certificate);
               String certSerial = getSerialNumber(e.certificate);
               if (issuerName.equals(issuer) && certSerial.toUpperCase().equals(serialNumber.toUpperCase()))
                  foundCert = e;
            }
            // Otherwise, the search parameter is the subject name
            else
            {
               // "*" takes the first entry. An exact or normalized subject match takes that entry
               // and stops the search. Failing that, the first substring match is kept. Equal
               // certificate bytes replace any earlier pick.
               String certSubject = getSubjectName(e.certificate);
               // If the search target is the '*' cert
               if (targetSubject.equals("*"))
               {
                  foundCert = e;
                  break;
               }
               else if (StringUtil.equalsIgnoreCase(certSubject, targetSubject) || StringUtil.equalsIgnoreCase(CertUtil.normalizeName(certSubject), CertUtil.normalizeName(targetSubject)))
               {
                  foundCert = e;
                  break;
               }
               else if ((foundCert == null) && ((certSubject.toLowerCase().indexOf(targetSubject.toLowerCase()) > -1) || (CertUtil.normalizeName(certSubject).toLowerCase().indexOf(CertUtil.normalizeName(targetSubject.toLowerCase())) > -1)))
               {
                  foundCert = e;
               }
               // If the certificate bytes match, it refers to the same certificate
               if (StringUtil.bytesEqual(keyBytes, getCertBytes(e.certificate)))
                  foundCert = e;
            }
         }
      }
      // If the public key data is present
      CertificateInfo info = new CertificateInfo();
      // A loaded public key takes precedence over any certificate found. info then describes the
      // key, with thumbprints taken over its DER encoding.
      if ((publicKeyBytes != null) && (publicKeyBytes.length > 0))
      {
         info.setEncoded(publicKeyBytes);
         // Set the key type
         if (keyPair.getKeyType() == 1)
            info.setKeyAlgorithm("RSA");
         else if (keyPair.getKeyType() == 2)
            info.setKeyAlgorithm("DSA");
         else if (keyPair.getKeyType() == 3)
            info.setKeyAlgorithm("ECC");
         else if (keyPair.getKeyType() == 4)
            info.setKeyAlgorithm("EdDSA");
         byte[] pubBytes = EMPTY_BYTES;
         // publicKeyBytes is either a PEM block or base64. Both are reduced to DER before hashing.
         if (!CertUtil.PEM_PATTERN.match(StringUtil.asString(publicKeyBytes)).found())
         {
            pubBytes = CertUtil.decodeBase64(publicKeyBytes);
         }
         else
         {
            pubBytes = CertUtil.pemToDer(publicKeyBytes);
         }
         info.setThumbprintMD5(CertUtil.hashHex("MD5", pubBytes));
         info.setThumbprintSHA1(CertUtil.hashHex("SHA1", pubBytes));
         info.setThumbprintSHA256(CertUtil.hashHex("SHA256", pubBytes));
         if (keyPair != null)
            info.setPrivateKeyAvailable(keyPair.hasPrivateKey());
      }
      else if (foundCert != null)
      {
         // alias becomes the subject of the certificate found. For a BCFKS store, the matching key
         // and its attributes are selected and replace keyPair.
         alias = getSubjectName(foundCert.certificate);
         // If this is a BCFKS store
         if (bcfksStore != null)
         {
            bcfksStore.selectSubject(alias);
            keyPair = CertUtil.createKey(bcfksStore.getKeyObject(), passphrase);
            attributes = bcfksStore.getKeyObject().attributes;
         }

         byte[] certBytes = getCertBytes(foundCert.certificate);
         info.setEncoded(certBytes);
         info.setEffectiveDate(getNotBefore(foundCert.certificate));
         info.setExpirationDate(getNotAfter(foundCert.certificate));
         info.setSubjectAltNames(getAltNames(foundCert.certificate));
         info.setIssuer(getIssuerName(foundCert.certificate));
         info.setIssuerRfc(getIssuerNameRfc(foundCert.certificate));
         info.setSubject(foundCert.subject);
         info.setKeyAlgorithm(getKeyFormat(foundCert.certificate));
         info.setKeySize(getKeySize(foundCert.certificate));
         info.setSerialNumber(getSerialNumber(foundCert.certificate));
         info.setSignatureAlgorithm(getSignatureAlgorithm(foundCert.certificate));
         info.setAlias(alias);
         info.setSubjectRfc(getSubjectNameRfc(foundCert.certificate));
         info.setThumbprintMD5(CertUtil.hashHex("MD5", certBytes));
         info.setThumbprintSHA1(CertUtil.hashHex("SHA1", certBytes));
         info.setThumbprintSHA256(CertUtil.hashHex("SHA256", certBytes));
         info.setVersion(getVersionName(foundCert.certificate));
         info.setFriendlyName(foundCert.friendlyName);
         info.setPrivateKeyAvailable(foundCert.hasPrivateKey);
      }
      else if (keyPair == null)
        throw new SftpException(272, "Cannot find specified certificate.");

      // The search throws only when nothing matched and no key exists; a key with no certificate
      // and no public bytes yields an empty info. The encoding is cached for getCertificate.
      certificateBytes = info.getEncoded();
      return info;
   }

   /**
    * Removes the certificate from the certificate store.
    * 
    * @param thumbprint The certificate thumbprint.
    */
   @Override
   public void removeEntry(String thumbprint)
   {
      throw new SftpException(702, "Not implemented.");
   }

   /**
    * Gets the bytes of the certificate.
    * @param cert The certificate.
    * @returns The encoded bytes.
    */
   protected byte[] getCertBytes(CertificateHolder cert)
   {
      // This returns a copy, so callers cannot change the certificate's own bytes.
      return StringUtil.cloneBytes(cert.getEncoded());
   }
   /**
    * Gets the certificate information.
    * @param cert The certificate.
    * @returns A string containing the start date time
    */
   protected String getNotBefore(CertificateHolder cert)
   {
      return DateFormatter.format(CertUtil.toDate(
         cert.x509.tbs.validity.notBefore.kind,
         cert.x509.tbs.validity.notBefore.value), "dd-MMM-yyyy HH:mm:ss");
   }
   /**
    * Gets the certificate information.
    * @param cert The certificate.
    * @returns A string containing the end date time
    */
   protected String getNotAfter(CertificateHolder cert)
   {
      return DateFormatter.format(CertUtil.toDate(
         cert.x509.tbs.validity.notAfter.kind,
         cert.x509.tbs.validity.notAfter.value), "dd-MMM-yyyy HH:mm:ss");
   }
   /**
    * Gets the alternative names.
    * @param cert The certificate.
    * @returns A collection contained the alternative names in the certificate
    */
   protected Vector getAltNames(CertificateHolder cert)
   {
      // Without an extensions field the result is an empty Vector, never null.
      if (cert.x509.tbs.extensions.present)
      {
         ExtensionList extensions = new ExtensionList();
         extensions.decode(cert.x509.tbs.extensions.content);
         return CertUtil.getAltNames(extensions);
      }
      return new Vector();
   }
   /**
    * Gets the issuer name
    * @param cert The certificate.
    * @returns A string containing the issuer name
    */
   protected String getIssuerName(CertificateHolder cert)
   {
      return CertUtil.nameToString(cert.x509.tbs.issuer.name);
   }
   /**
    * Gets the issuer name.
    * @param cert The certificate.
    * @returns A string containing the issuer name
    */
   protected String getIssuerNameRfc(CertificateHolder cert)
   {
      return CertUtil.nameToRfcString(cert.x509.tbs.issuer.name, true);
   }
   /**
    * Gets the type of the certificate key algorithm
    */
   protected static String getKeyAlgorithmName(CertificateHolder cert)
   {
      return CertUtil.keyAlgorithmName(cert.x509.tbs.subjectPublicKeyInfo);
   }
   /**
    * Gets the certificate key format
    * @param cert The certificate.
    * @returns A string containing the key format
    */
   protected String getKeyFormat(CertificateHolder cert)
   {
      return CertUtil.keyFormat(cert.x509.tbs.subjectPublicKeyInfo);
   }
   /**
    * Gets the certificate key size
    * @param cert The certificate.
    * @returns The number of bits in the certificate key
    */
   protected int getKeySize(CertificateHolder cert)
   {
      return CertUtil.keySize(cert.x509.tbs.subjectPublicKeyInfo);
   }
   /**
    * Gets the serial number.
    * @param cert The certificate.
    * @returns A string containing the serial number
    */
   protected String getSerialNumber(CertificateHolder cert)
   {
      byte[] serialNum = cert.x509.tbs.serialNumber.bytes;
      // BigInteger drops leading zero bytes, and the loop restores them to two hex digits per
      // byte. For example, bytes 00 1A give "1A", then "001A".
      String stringNum = new BigInteger(1, serialNum).toString(16).toUpperCase();
      // Pad the number with leading zeroes
      for (int i = stringNum.length(); i < (serialNum.length * 2); i++)
         stringNum = "0" + stringNum;
      return stringNum;
   }
   /**
    * Gets the signature algorithm name.
    * @param cert The certificate.
    * @returns The signature algorithm name.
    */
   protected String getSignatureAlgorithm(CertificateHolder cert)
   {
      return CertUtil.signatureAlgorithmName(cert.x509.signatureAlgorithm.algorithm.value);
   }
   /**
    * Gets the subject name
    * @param cert The certificate.
    * @returns A string containing the subject name
    */
   protected static String getSubjectName(CertificateHolder cert)
   {
      return CertUtil.nameToString(cert.x509.tbs.subject.name);
   }
   /**
    * Gets the subject name
    * @param cert The certificate.
    * @returns A string containing the subject name
    */
   protected static String getSubjectNameRfc(CertificateHolder cert)
   {
      return CertUtil.nameToRfcString(cert.x509.tbs.subject.name, true);
   }
   /**
    * Gets the certificate version name
    */
   protected String getVersionName(CertificateHolder cert)
   {
      // The X.509 version field counts from zero, so 2 means V3. Unknown values give an empty
      // string.
      switch (((AsnInteger) cert.x509.tbs.version.value).value)
      {
         case 0:
            return "V1";
         case 1:
            return "V2";
         case 2:
            return "V3";
         default:
            return "";
      }
   }
   /**
    * Gets the private key.
    * @param alias The key alias name.
    * @returns The private key, or null if it doesn't exist.
    */
   @Override
   public PrivateKey getPrivateKey(String alias)
   {
      if (keyPair != null)
         return keyPair.getPrivateKey();
      return null;
   }
   /**
    * Gets the public key.
    * @param alias The key alias.
    * @param publicKey The certificate bytes.
    * @returns The public key, or null if it doesn't exist.
    */
   @Override
   public PublicKey getPublicKey(String alias, byte[] publicKey)
   {
      // A loaded key is returned before any certificate is searched. alias must not be null when
      // the store holds certificates.
      if (keyPair != null)
         return keyPair.getPublicKey();
      CertificateEntry foundCert = null;
      // Search for matching entries
      CertificateEntry e;
      for (int i = 0; i < certificates.size(); i++)
      {
         // Get the next certificate
         e = (CertificateEntry) certificates.get(i);
         // "*" keeps the last entry. An exact subject wins, otherwise the first substring match is
         // kept. Equal certificate bytes override both.
         if (alias.equals("*"))
            foundCert = e;
         else if (getSubjectName(e.certificate).equals(alias))
            foundCert = e;
         else if ((foundCert == null) && (getSubjectName(e.certificate).indexOf(alias) > -1))
            foundCert = e;
         // If the certificate bytes match, it refers to the same certificate
         if (StringUtil.bytesEqual(publicKey, getCertBytes(e.certificate)))
            foundCert = e;
      }
      return toPublicKey(foundCert != null ? foundCert.certificate : null);
   }
   /**
    * Converts the certificate to a public key
    */
   protected PublicKey toPublicKey(CertificateHolder cert)
   {
      if (cert == null)
         return null;
      return CertUtil.toPublicKey(cert.x509.tbs.subjectPublicKeyInfo);
   }
   /**
    * Encodes the public key
    * @param alias The key alias.
    * @param certBytes The certificate bytes.
    * @returns The encoded key data.
    */
   @Override
   public String encodeWithKey(String alias, byte[] certBytes)
   {
      CertificateEntry foundCert = null;
      // Search for matching entries
      CertificateEntry e;
      for (int i = 0; i < certificates.size(); i++)
      {
         // Get the next certificate
         e = (CertificateEntry) certificates.get(i);
         // The matching rules are the same as in getPublicKey.
         if (alias.equals("*"))
            foundCert = e;
         else if (getSubjectName(e.certificate).equals(alias))
            foundCert = e;
         else if ((foundCert == null) && (getSubjectName(e.certificate).indexOf(alias) > -1))
            foundCert = e;
         // If the certificate bytes match, it refers to the same certificate
         if (StringUtil.bytesEqual(certBytes, getCertBytes(e.certificate)))
            foundCert = e;
      }
      byte[] keyData = EMPTY_BYTES;
      PublicKey publicKey = null;
      String keyType = "";
      // Here a matching certificate takes precedence over the loaded key.
      if ((foundCert != null) && (foundCert.certificate != null))
      {
         publicKey = toPublicKey(foundCert.certificate);
         keyType = getKeyFormat(foundCert.certificate);
      }
      else if (keyPair != null)
      {
         publicKey = keyPair.getPublicKey();
         if (keyPair.getKeyType() == 1)
            keyType = "RSA";
         else if (keyPair.getKeyType() == 2)
            keyType = "DSA";
         else if (keyPair.getKeyType() == 3)
            keyType = "ECC";
         else if (keyPair.getKeyType() == 4)
            keyType = "EdDSA";
      }
      // When neither is found, an empty body is still wrapped as a PUBLIC KEY block.
      if (publicKey != null)
         keyData = publicKey.getEncoded();
      // Encode the content
      return StringUtil.bytesToString(StringUtil.toPem(keyData, "PUBLIC KEY"));
   }
   /**
    * Gets the encoded private key.
    * @param alias The key alias.
    * @returns The PEM encoded key data.
    */
   @Override
   public String getAlias(String alias)
   {
      try
      {
         // The alias is ignored because the store holds at most one key. Any exception is turned
         // into null.
         if (keyPair == null)
            return null;
         PrivateKey privateKey = keyPair.getPrivateKey();
         byte[] keyBytes = EMPTY_BYTES;
         if (privateKey != null)
            keyBytes = privateKey.getEncoded();
         return StringUtil.bytesToString(StringUtil.toPem(keyBytes, "PRIVATE KEY"));
      }
      catch (Exception e)
      {
         return null;
      }
   }
   /**
    * Determines if a private key is available.
    * @param alias The alias.
    * @returns true if the certificate store contains a private key, otherwise false.
    */
   @Override
   public boolean containsAlias(String alias)
   {
      try
      {
         if (keyPair == null)
            return false;
         return keyPair.getPrivateKey() != null;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   /**
    * Gets a secret stored in the certificate store.
    * @param alias The secret id
    * @returns The secret data.
    */
   @Override
   public String getSecret(String alias)
   {
      return "";
   }
   /**
    * Gets the key type
    * @returns The key format
    */
   @Override
   public int getVersion()
   {
      // If only certificates have been loaded, the key type is unknown
      if (keyPair == null)
      {
         // -1 means only certificates were loaded, and 0 means nothing was loaded.
         if (certificates.size() > 0)
            return -1;
         else
            return 0;
      }
      int v = keyPair.getKeyType();
      return v;
   }
   /**
    * Gets the certificate chain for the specified certificate.
    * @param subject The certificate subject name.
    * @returns An list of elements containing the PEM encoded issuer chain
    */
   @Override
   public HostKey[] getColumns(String subject)
   {
      Vector vcert = new Vector();
      CertificateHolder foundCert = null;
      // With several entries of the same subject the last one wins. If none matches, the first
      // certificate is used.
      for (int i = 0; i < certificates.size(); i++)
      {
         CertificateEntry e = (CertificateEntry) certificates.get(i);
         // Search for the specified certificate
         if (e.subject.equals(subject))
            foundCert = e.certificate;
      }
      // If the certificate was not found, return the first certificate
      if ((foundCert == null) && (certificates.size() > 0))
         foundCert = ((CertificateEntry) certificates.get(0)).certificate;
      // If the certificate was found
      if (foundCert != null)
      {
         // Add to the list of certificates
         vcert.add(new HostKey(StringUtil.toPem(getCertBytes(foundCert), "CERTIFICATE")));
         // Check for other certificates
         addIssuerChain(foundCert, vcert);
      }
      HostKey[] certList = (HostKey[]) vcert.toArray(new HostKey[0]);
      return certList;
   }
   /**
    * Add the issuer chain of a certificate to the specified list of certificates.
    * @param cert The specified certificate.
    * @param list The specified list of certificates.
    */
   private void addIssuerChain(CertificateHolder cert, Vector list)
   {
      // Subject equal to issuer is taken as self-signed and ends the chain.
      String subjectName = getSubjectName(cert);
      String issuerName = getIssuerName(cert);
      // If the certificate is self-signed, then it does not have an issuer
      if (subjectName.equals(issuerName))
         return;
      // Otherwise try and match to another certificate in the store
      CertificateEntry entry;
      for (int i = 0; i < certificates.size(); i++)
      {
         entry = (CertificateEntry) certificates.get(i);
         // If the issuer name in the certificate matches the subject name of a certificate in the certificate store
         String subjName = getSubjectName(entry.certificate);
         // The name match must be confirmed by a signature check. The first issuer that verifies
         // is added and its own chain followed, and a failed verification skips to the next
         // candidate.
         if (issuerName.equals(subjName))
         {
            // Then the signer is in the store
            // Create an issuer certificate wrapper
            HostKey issuerCert = new HostKey(StringUtil.toPem(getCertBytes(entry.certificate), "CERTIFICATE"));
            try
            {
               // Attempt to validate the certificate signature (not certificate chain)
               if (CertUtil.verifySignature(cert.x509, issuerCert))
               {
                  // Add the chain
                  list.add(issuerCert);
                  // And recursively add the issuing certificate to the chain, if any
                  addIssuerChain(entry.certificate, list);
                  break;
               }
            }
            catch (CommandException e)
            {
               // The signature did not validate
            }
         }
      }
   }
   /**
    * Passes all certificates in the store to the callback.
    */
   @Override
   public void execute(CertificateCallback callback) throws Exception
   {
      // The last argument is always false for entries passed to the callback.
      for (int i = 0; i < certificates.size(); i++)
      {
         CertificateEntry ce = (CertificateEntry) certificates.get(i);
         CertificateHolder cert = ce.certificate;
         callback.onCertificate(
            StringUtil.toPem(getCertBytes(cert), "CERTIFICATE"),
            getSubjectName(cert),
            getIssuerName(cert),
            getSerialNumber(cert), false);
      }
   }
   /**
    * Gets all of the certificates for the current private key.
    * @param info The certificate subject name.
    * @returns An array containing all of the certificates for the current private key.
    */
   @Override
   public Certificate[] getCertificateChain(String info)
   {
      Certificate[] certArray;
      // Get all of the certificates associated with the current private key
      HostKey[] certs = getColumns(info);
      // Put the certificates in a list
      certArray = new Certificate[certs.length];
      // Element 0 is the selected certificate, followed by its issuers in chain order.
      for (int i = 0; i < certs.length; i++)
         certArray[i] = CertUtil.toX509Certificate(certs[i].getData());
      return certArray;
   }
   /**
    * Not implemented.
    */
   @Override
   public void storeKeyEntry(String alias, Certificate publicKey, PrivateKey privateKey, String password, Certificate[] certChain)
   {
      throw new SftpException(702, "Functionality not available");
   }
   /**
    * Not implemented.
    */
   @Override
   public void defineTable(String subjectName, int keySize, int keyAlgorithm, int keyUsage, HostKey authorityKeyIdentifier, CertificateInfo publicKeyInfo, Vector subjectAltNames, String encPrivateKeyData, int encPrivateKeyInfo, String hashAlgorithm, String destinationName)
   {
      throw new SftpException(702, "Functionality not available");
   }
   /**
    * Gets the certificate bound to the cached certificate store.
    */
   @Override
   public X509Certificate getCertificate()
   {
      // This is empty until findCertificate has found something to encode.
      if ((certificateBytes != null) && (certificateBytes.length > 0))
         return CertUtil.toX509Certificate(certificateBytes);
      return null;
   }
   /**
    * Sets the certificate bound to the cached certificate store.
    */
   @Override
   public void setCertificate(X509Certificate cert)
   {
      throw new SftpException(702, "Functionality not available");
   }
}
