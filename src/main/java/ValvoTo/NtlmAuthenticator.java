/*
 * Builds the client side of an NTLM exchange, parses the server's challenge, derives session keys
 * from it, decrypts sealed data and writes a readable log of every token it sees.
 * getAuthenticationToken is the entry point: with no input token it returns a negotiate message
 * from buildType1Message (or, for "Negotiate", tries NegotiateTokenProvider first), and with an
 * input token it passes it to processChallenge. processChallenge builds the authenticate message
 * from the stored credentials, using the hash, DES, HMAC and RC4 helpers lower in the file, and
 * stores the signing and sealing keys that unwrap later reads. The fields negotiatedFlags,
 * charset, workstation and the credential strings are shared across these calls, so the negotiate
 * round must come before the challenge round. logToken and its helpers only read tokens and append
 * text to a StringBuffer.
 */
package ValvoTo;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Each instance keeps the state of one exchange (credentials, flags, keys and RC4 cipher
 * positions), and none of it is guarded for concurrent use.
 */
class NtlmAuthenticator extends SecurityContext {

    /**
     * Each magic string ends in an explicit \0, so the terminating zero character is part of the
     * string passed to StringUtil.toBytes and then to MD5 in deriveSigningKey and
     * deriveSealingKey.
     */
    private static String clientSigningMagic
    = "session key to client-to-server signing key magic constant\0";
    private static String clientSealingMagic
    = "session key to client-to-server sealing key magic constant\0";
    private static String serverSigningMagic
    = "session key to server-to-client signing key magic constant\0";
    private static String serverSealingMagic
    = "session key to server-to-client sealing key magic constant\0";
    /**
     * These four version fields fill the 8-byte version structure that writeVersion puts into
     * every outgoing message; only the revision byte is nonzero.
     */
    private static byte versionMajor = 0;
    private static byte versionMinor = 0;
    private static int versionBuild = 0;
    private static int ntlmRevision = 15;
    /**
     * Fixed 8-byte plaintext that computeLmHash DES-encrypts once under each 7-byte half of the
     * uppercased password.
     */
    private static final byte[] lmMagic = new byte[]
            {(byte) 0x4b, (byte) 0x47, (byte) 0x53, (byte) 0x21, (byte) 0x40, (byte) 0x23, (byte) 0x24, (byte) 0x25};
    /**
     * Byte pattern that hasKerberosOid looks for inside a decoded token.
     */
    private static final byte[] kerberosOidBytes = new byte[]
            {(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x12, (byte) 0x01, (byte) 0x02, (byte) 0x02};
    /**
     * Set by buildType1Message, then replaced by the server's flags and adjusted in
     * processChallenge; all later response and key derivation branches read this value.
     */
    private int negotiatedFlags = 0;
    /**
     * When true, getAuthenticationToken returns emptyToken, buildType1Message stores the host name
     * as serverName, and unwrap decrypts with the client sealing key.
     */
    private boolean serverSide = false;
    /**
     * Both ciphers are created lazily on the first unwrap and then reused, so the RC4 keystream
     * continues from one unwrapped message to the next instead of restarting.
     */
    private Rc4Cipher2 clientSealCipher = null;
    private Rc4Cipher2 serverSealCipher = null;
    /**
     * Keys are null until processChallenge derives them, and they stay null when the negotiated
     * flags do not ask for signing (0x10) or sealing (0x20).
     */
    private byte[] clientSigningKey = null;
    private byte[] clientSealingKey = null;
    private byte[] serverSigningKey = null;
    private byte[] serverSealingKey = null;
    /**
     * buildType1Message resets this to ASCII, and processChallenge switches it to UTF-16LE when
     * the server sets bit 0x1. It encodes domain, user and workstation in the authenticate message
     * and decodes the target name.
     */
    private String charset = "ASCII";
    /**
     * Credentials stored by getAuthenticationToken and read by buildType1Message, processChallenge
     * and computeLmResponse.
     */
    private String user = "";
    private String domain = "";
    private String password = "";
    private String workstation = "";
    private String serverName = "";
    private boolean useNtlmV2Session = false;
    private boolean useSigning = false;
    /**
     * Only used in the plain NTLMv1 path: when true, the NTLM response is copied into the LM slot,
     * and when false, an LM-hash response is computed from the password.
     */
    private boolean useNtlmResponse = true;
    private int sequenceNumber = 0;
    private boolean useNtlmV2 = false;
    private boolean useKeyExchange = false;
    /**
     * When set, getChannelBindings hashes this certificate, and the result is added to the NTLMv2
     * target information.
     */
    private HostKey serverCertificate = null;
    /**
     * These four settings are passed only to NegotiateTokenProvider for the first "Negotiate"
     * round.
     */
    private String loginContext = "";
    private String kdcAddress = "";
    private String realmName = "";
    private boolean useNativeCredentials = false;
    /**
     * Replaced with a fresh buffer whenever a round starts with no input token, so getLog returns
     * the whole current conversation across rounds.
     */
    private StringBuffer log = new StringBuffer();

    public NtlmAuthenticator(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public NtlmAuthenticator(boolean serverSide, boolean useNtlmV2Session, boolean useSigning) {
        this.serverSide = serverSide;
        this.useNtlmV2Session = useNtlmV2Session;
        this.useSigning = useSigning;
    }

    public void setLoginContext(String value) {
        loginContext = value;
    }

    public void setKdcAddress(String value) {
        kdcAddress = value;
    }

    public void setRealmName(String value) {
        realmName = value;
    }

    public void setUseNativeCredentials(boolean value) {
        useNativeCredentials = value;
    }

    public String getLog() {
        return log.toString();
    }

    public boolean getUseNtlmResponse() {
        return useNtlmResponse;
    }

    public void setUseNtlmResponse(boolean value) {
        useNtlmResponse = value;
    }

    public void setUseNtlmV2Session(boolean value) {
        useNtlmV2Session = value;
    }

    public void setUseSigning(boolean value) {
        useSigning = value;
    }

    public void setWorkstation(String value) {
        workstation = value;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setServerCertificate(HostKey value) {
        serverCertificate = value;
    }

    public HostKey getServerCertificate() {
        return serverCertificate;
    }

    /**
     * Returns false for null or empty input without decoding. Otherwise it decodes the argument
     * and reports whether DigestCalculator.indexOf finds the pattern at a position greater than
     * zero.
     */
    public static boolean hasKerberosOid(String authArg) {
        if (StringUtil.isNullOrEmpty(authArg)) {
            return false;
        }
        byte[] data = StringUtil.decode(authArg);
        return DigestCalculator.indexOf(data, kerberosOidBytes) > 0;
    }

    @Override
    public byte[] getAuthenticationToken(String pkg, String userName, String domain, String password, String serverName, byte[] authData, Object channelBinding) {
        // An empty input token marks the start of a new exchange, so the log from any earlier
        // exchange is dropped here.
        if (authData == null || authData.length == 0) {
            log = new StringBuffer();
        }

        if (domain.length() == 0) {
            int ix = userName.indexOf("\\");
            if (ix > -1) {
                domain = userName.substring(0, ix);
                userName = userName.substring(ix + 1);
            }
        }

        // The message builders read these fields rather than the parameters, so they must hold the
        // current values before buildType1Message or processChallenge runs.
        if (!userName.equals(user) || !domain.equals(this.domain) || !password.equals(this.password) || !serverName.equals(this.serverName)) {
            this.user = userName;
            this.domain = domain;
            this.password = password;
            this.serverName = serverName;
        }

        // Only a client's first "Negotiate" round tries the external provider. If that throws
        // SftpException, the exception is dropped and the code falls through to a plain NTLM
        // negotiate message.
        if (pkg.equalsIgnoreCase("Negotiate") && !serverSide && (authData == null || authData.length == 0)) {
            try {
                byte[] token = NegotiateTokenProvider.getInitialToken(userName, domain, password, serverName, loginContext, kdcAddress, realmName, useNativeCredentials, log);
                return token;
            } catch (SftpException ce) {
            }
        }

        try {
            // Only the password length is written to the log, never its characters.
            log.append("Getting authentication token.").append("\r\n");
            log.append("Parameters:").append("\r\n");
            log.append("\tprotocol=\"").append(pkg).append("\", user=\"").append(userName).append("\"");
            log.append(", domain=\"").append(domain).append("\", password(len)=\"").append(password == null ? "null" : "" + password.length()).append("\"");
            log.append(", server=\"").append(serverName).append("\"");
            log.append(", server side=\"").append(serverSide).append("\r\n");
            if (authData != null && authData.length > 0) {
                log.append("Input token - ");
                logToken(authData, log);
            }

            // A server-side instance produces no token here and returns the inherited emptyToken.
            if (serverSide) {
                return emptyToken;
            }
            byte[] token = null;
            // The message type is chosen by the input alone: no input gives a negotiate message,
            // and any input is parsed as a challenge message.
            if (authData == null || authData.length == 0) {
                log.append("Generating negotiate data.").append("\r\n");
                token = buildType1Message();
            } else {
                log.append("Generating authentication data.").append("\r\n");
                token = processChallenge(authData);
            }

            log.append("Generated token - ");
            logToken(token, log);

            return token;
        } finally {
            log.append("Finished getting authentication token.").append("\r\n");
        }
    }

    @Override
    public byte[] wrap(byte[] data, int startIndex, boolean enableSecurity) {
        return new byte[0];
    }

    /**
     * The cipher is built at most once, and only after processChallenge has derived
     * serverSealingKey. CommandException from cipher setup is rethrown as SftpException.
     */
    private void initServerSealCipher() {
        if (serverSealCipher == null && serverSealingKey != null) {
            try {
                CipherEngine rc4 = CryptoUtils.createCipher("rc4");
                CryptoUtils.setKey(rc4, serverSealingKey);
                serverSealCipher = rc4.createDecryptor();
            } catch (CommandException e) {
                throw new SftpException(e);
            }
        }
    }

    /**
     * Mirror of initServerSealCipher for the client key, used when this instance acts as the
     * server side.
     */
    private void initClientSealCipher() {
        if (clientSealCipher == null && clientSealingKey != null) {
            try {
                CipherEngine rc4 = CryptoUtils.createCipher("rc4");
                CryptoUtils.setKey(rc4, clientSealingKey);
                clientSealCipher = rc4.createDecryptor();
            } catch (CommandException e) {
                throw new SftpException(e);
            }
        }
    }

    /**
     * The first 16 bytes are split off as the MAC, and the remainder is decrypted into a new array
     * 16 bytes shorter: a 48-byte input gives a 32-byte result. If no sealing key was derived,
     * sealCipher is null and the array is returned as allocated.
     */
    @Override
    public byte[] unwrap(byte[] wrappedData, int startIndex, boolean[] wasSecuredArg) {
        byte[] mac = StringUtil.subArray(wrappedData, 0, 16);
        byte[] result = new byte[wrappedData.length - mac.length];
        Rc4Cipher2 sealCipher = null;
        // Each side decrypts with the key of its peer: a server reads what the client sealed, and
        // a client reads what the server sealed.
        if (serverSide) {
            initClientSealCipher();
            sealCipher = clientSealCipher;
        } else {
            initServerSealCipher();
            sealCipher = serverSealCipher;
        }

        try {
            if (sealCipher != null) {
                sealCipher.transform(wrappedData, mac.length, result.length, result, 0);
            }
        } catch (Exception cipherException) {
            throw new SftpException(cipherException);
        }
        return result;
    }

    public void setUseNtlmV2(boolean value) {
        useNtlmV2 = value;
    }

    public boolean getUseNtlmV2() {
        return useNtlmV2;
    }

    public void setUseKeyExchange(boolean value) {
        useKeyExchange = value;
    }

    public boolean getUseKeyExchange() {
        return useKeyExchange;
    }

    /**
     * Writes 8 bytes: major byte, minor byte, 2-byte build, 3 zero bytes, revision byte.
     * logVersion reads back the same layout.
     */
    private static void writeVersion(NtlmWriter out) {
        out.writeByte(versionMajor);
        out.writeByte(versionMinor);
        out.writeShort(versionBuild);
        out.writeBytes(new byte[3]);
        out.writeByteValue(ntlmRevision);
    }

    /**
     * The int array acts as an out parameter: the flag bit is ORed into element 0 only when the
     * encoded string is non-empty, so the caller sees which fields were actually sent.
     */
    private static void writeFlaggedString(NtlmWriter out, String value, String charset, int securityBufferOffset, int[] negotiatedFlagsVar, int flag) {
        byte[] bytes = encodeString(value, charset);
        writeFlaggedBytes(out, bytes, securityBufferOffset, negotiatedFlagsVar, flag);
    }

    private static void writeFlaggedBytes(NtlmWriter out, byte[] bytes, int securityBufferOffset, int[] negotiatedFlagsVar, int flag) {
        if (bytes.length > 0) {
            writeSecurityBuffer(out, bytes, securityBufferOffset);
            negotiatedFlagsVar[0] |= flag;
        }
    }

    /**
     * Unlike writeFlaggedString, this leaves the flags unchanged; an empty value still leaves its
     * descriptor as the zeros the caller wrote earlier.
     */
    private static void writeString(NtlmWriter out, String value, String charset, int securityBufferOffset) {
        byte[] bytes = encodeString(value, charset);
        writeSecurityBuffer(out, bytes, securityBufferOffset);
    }

    /**
     * Patches an 8-byte descriptor at a fixed header offset (2-byte length, 2-byte maximum length,
     * 4-byte offset), then appends the payload. The offset is out.size() taken before the append,
     * so it points at the payload's first byte. Example: 10 bytes written when size is 40 gives
     * 10, 10, 40 and the payload at 40..49. Empty input writes nothing, so the descriptor stays
     * zero.
     */
    private static void writeSecurityBuffer(NtlmWriter out, byte[] bytes, int securityBufferOffset) {
        if (bytes.length > 0) {
            out.writeShortAt(securityBufferOffset + 0, (long) bytes.length);
            out.writeShortAt(securityBufferOffset + 2, (long) bytes.length);
            out.writeIntAt(securityBufferOffset + 4, (long) out.size());
            out.writeBytes(bytes);
        }
    }

    /**
     * The fixed offsets used below (flags at 12, domain descriptor at 16, workstation descriptor
     * at 24) assume the signature takes 8 bytes and the message type 4. That puts the version at
     * 32 and the first payload at 40.
     */
    private byte[] buildType1Message() {
        NtlmWriter out = new NtlmBuffer();
        out.writeCString("NTLMSSP");
        out.writeInt(1);
        out.writeInt(0);
        out.writeLong((long) 0);
        out.writeLong((long) 0);

        // Negotiate messages always encode their strings as ASCII; processChallenge may switch to
        // UTF-16LE afterwards.
        charset = "ASCII";

        // A failed host-name lookup is ignored and leaves the name empty. A client uses the
        // uppercased name only when no workstation was set, and an empty workstation is later left
        // out of the message.
        String tempvar = "";
        try {

            tempvar = CollectionUtil.getLocalHostName();

        } catch (Exception ex) {
        }
        if (serverSide) {
            serverName = tempvar;
        } else if (workstation.length() <= 0) {
            workstation = toUpper(tempvar);
        }

        writeVersion(out);

        // With key exchange enabled, the bits 0x10, 0x20 and 0x40000000 are added. In
        // processChallenge these same bits lead to signing keys, sealing keys and a random session
        // key. negotiatedFlags is saved before the domain (0x1000) and workstation (0x2000) bits
        // are added, so those appear only in the sent flags.
        int[] negotiatedFlagsVar = new int[]{0xa208b207};
        if (getUseKeyExchange()) {
            negotiatedFlagsVar[0] = negotiatedFlagsVar[0] | 0x00000010 | 0x00000020 | 0x40000000;
        }
        negotiatedFlags = negotiatedFlagsVar[0];

        writeFlaggedString(out, domain, charset, 16, negotiatedFlagsVar, 0x00001000);
        writeFlaggedString(out, workstation, charset, 24, negotiatedFlagsVar, 0x00002000);

        // The flags are written last because each writeFlaggedString call may have added a bit
        // after the header was laid out.
        out.writeIntAt(12, (long) negotiatedFlagsVar[0]);

        return out.toByteArray();
    }

    /**
     * Parses a challenge message and returns the matching authenticate message. As side effects it
     * sets negotiatedFlags and charset, and derives the four signing and sealing keys.
     */
    private byte[] processChallenge(byte[] authData) {
        NtlmWriter in = new NtlmBuffer(authData);
        String signature = in.readCString();
        if (!signature.equals("NTLMSSP")) {
            throw new SftpException(0, "Could not process server's NTLM authentication token: invalid signature.");
        }
        // The message type must be 2; negotiate (1) or authenticate (3) tokens are rejected here.
        int messageType = in.readInt();
        if (messageType != 2) {
            throw new SftpException(0, "Could not process server's NTLM authentication token: invalid message type.");
        }
        short targetNameLength = in.readShort();
        short targetNameMaxLength = in.readShort();
        int targetNameOffset = in.readInt();
        String targetName = "";
        // negotiatedFlags starts as the server's flags. Bit 0x1 selects UTF-16LE and clears 0x2 so
        // only one charset is echoed back. Without 0x1, bit 0x2 is required, otherwise the token
        // is rejected.
        int negFlags = in.readInt();
        negotiatedFlags = negFlags;
        if ((negFlags & 0x1) == 1) {
            negotiatedFlags &= ~(0x2);
            charset = "UTF-16LE";
        } else if ((negFlags & 0x2) != 2) {
            throw new SftpException(0, "Could not process server's NTLM authentication token: no charset negotiated.");
        }

        // At least one of bits 0x80000 and 0x200 must be present, or no response type can be
        // chosen.
        if ((negFlags & 0x00080000) != 524288 && (negFlags & 0x200) != 512) {
            throw new SftpException(0, "Could not process server's NTLM authentication token: no NTLM version negotiated.");
        }

        if ((negFlags & 0x00080000) != 524288) {
            negotiatedFlags &= ~(0x80000);
        }

        // With bit 0x4 the target name is read from its own offset. Adding 0x800000 here makes the
        // NTLMv2 branch send an empty LM response whenever a target name was present.
        if ((negFlags & 0x00000004) == 4) {
            byte[] bytes = in.readBytesAt(targetNameOffset, (int) targetNameLength);
            targetName = decodeString(bytes, charset);
            negotiatedFlags |= 0x800000;
        }

        // The 8-byte server challenge and 8 reserved bytes follow the flags directly in the
        // header.
        byte[] serverChallenge = in.readBytes(8);
        byte[] reserved = in.readBytes(8);
        Vector targetInfoEntries = new Vector();

        // Target information is read as entries until one of type 0; that terminator is not
        // stored, and the NTLMv2 branch appends its own terminator later.
        if ((negFlags & 0x800000) == 0x800000) {
            short targetInfoLength = in.readShort();
            short targetInfoMaxLength = in.readShort();
            int targetInfoOffset = in.readInt();

            byte[] targetInfoData = in.readBytesAt(targetInfoOffset, (int) targetInfoLength);
            NtlmBuffer targetInfoReader = new NtlmBuffer(targetInfoData);
            TargetInfoEntry entry = new TargetInfoEntry(targetInfoReader);
            while (entry.type != 0) {
                targetInfoEntries.addElement(entry);
                entry = new TargetInfoEntry(targetInfoReader);
            }
        }

        // The server's version fields are read only to move past them; their values are not used.
        if ((negFlags & 0x02000000) == 0x02000000) {
            int versionMajor = in.readByte();
            int versionMinor = in.readByte();
            int buildNumber = in.readShort();
            in.readBytes(3);
            int revision = in.readByte();
        }

        // Header layout: signature, type 3, then six zeroed 8-byte descriptors (LM at 12, NTLM at
        // 20, domain at 28, user at 36, workstation at 44, session key at 52), flags at 60 and
        // version at 64. The payload starts at 72.
        NtlmWriter out = new NtlmBuffer();
        out.writeCString("NTLMSSP");
        out.writeInt(3);
        out.writeLong((long) 0);
        out.writeLong((long) 0);
        out.writeLong((long) 0);
        out.writeLong((long) 0);
        out.writeLong((long) 0);
        out.writeLong((long) 0);
        // The flags are written before key derivation, but derivation only reads negotiatedFlags,
        // so the sent value matches the one used below.
        out.writeInt(negotiatedFlags);
        writeVersion(out);

        // NTLM hash: MD4 of the UTF-16LE password, used by both the v1 and v2 branches.
        byte[] ntlmHash = computeNtlmHash();
        byte[] lmResponse = null;
        byte[] ntlmResponse = null;
        byte[] clientChallenge = null;
        byte[] blob = null;
        // Defaults to emptyToken so the session key descriptor stays zero unless a random session
        // key is encrypted below.
        byte[] userSessionKey = emptyToken;
        byte[] sessionBaseKey = null;

        // NTLMv2 is chosen only by setUseNtlmV2, not by any bit the server sent.
        if (getUseNtlmV2()) {

            clientChallenge = CryptoUtils.randomBytes(8);
            // HMAC-MD5 keyed by the NTLM hash over UTF-16LE of the uppercased user followed by the
            // domain as given. User "user1" with domain "Dom" hashes "USER1Dom".
            byte[] ntlmV2Hash = hmacMd5(encodeString(user.toUpperCase() + domain, "UTF-16LE"), ntlmHash);
            if ((negotiatedFlags & 0x800000) == 0x800000) {
                lmResponse = new byte[0];
            } else {
                // appendMac gives HMAC(serverChallenge + clientChallenge) followed by the 8-byte
                // client challenge, 24 bytes in all.
                lmResponse = appendMac(ntlmV2Hash, clientChallenge, serverChallenge);
            }

            // The channel binding hash goes in as entry type 10 ahead of the terminator, because
            // the terminator must stay last.
            byte[] channelBindings = getChannelBindings();
            if (channelBindings != null) {
                targetInfoEntries.add(new TargetInfoEntry(10, channelBindings));
            }

            targetInfoEntries.add(new TargetInfoEntry());
            // The NTLMv2 response is a 16-byte HMAC over serverChallenge + blob, followed by the
            // blob itself.
            blob = buildNtlmV2Blob(targetInfoEntries, clientChallenge);
            ntlmResponse = appendMac(ntlmV2Hash, blob, serverChallenge);

            // The inner HMAC equals the first 16 bytes of ntlmResponse, and HMAC of that under
            // ntlmV2Hash gives the 16-byte key exchange key.
            if ((negotiatedFlags & 0x30) != 0) {
                byte[] keyExchangeKey = hmacMd5(hmacMd5(StringUtil.concat(serverChallenge, blob), ntlmV2Hash), ntlmV2Hash);
                sessionBaseKey = keyExchangeKey;
                // With bit 0x40000000, a random 16-byte session key is used, and it is sent
                // RC4-encrypted under the key exchange key. Otherwise the exchange key itself is
                // the session key and nothing is sent.
                if ((negotiatedFlags & 0x40000000) == 0x40000000) {
                    sessionBaseKey = CryptoUtils.randomBytes(16);
                    userSessionKey = rc4Encrypt(keyExchangeKey, sessionBaseKey, 0, sessionBaseKey.length);
                }
            }
        } else {

            // With bit 0x80000, the DES response covers MD5(serverChallenge + clientChallenge).
            // desEncrypt reads only the first 8 bytes, so only half of the 16-byte MD5 is used.
            // The LM slot carries the client challenge followed by 16 zero bytes.
            if ((negotiatedFlags & 0x00080000) == 0x80000) {
                clientChallenge = CryptoUtils.randomBytes(8);
                NtlmWriter md5out = new NtlmBuffer();
                md5out.writeBytes(serverChallenge);
                md5out.writeBytes(clientChallenge);
                byte[] md5hash = md5Hash(md5out.toByteArray());
                ntlmResponse = desResponse(ntlmHash, md5hash);
                lmResponse = new byte[24];
                System.arraycopy(clientChallenge, 0, lmResponse, 0, 8);
                for (int i = 8; i < 24; i++) {
                    lmResponse[i] = (byte) 0;
                }
            } else {

                // The plain v1 response DES-encrypts the server challenge under the NTLM hash.
                ntlmResponse = desResponse(ntlmHash, serverChallenge);
                if (useNtlmResponse) {

                    lmResponse = ntlmResponse;
                } else {
                    byte[] lmHash = computeLmHash(password);
                    lmResponse = desResponse(lmHash, serverChallenge);
                }
            }

            // v1 key exchange starts from MD4 of the NTLM hash.
            if ((negotiatedFlags & 0x30) != 0) {
                byte[] keyExchangeKey = md4Hash(ntlmHash);

                if ((negotiatedFlags & 0x00080000) == 0x80000) {
                    // The first 8 bytes of lmResponse are the client challenge set above, so the
                    // seed is serverChallenge + clientChallenge, 16 bytes.
                    byte[] seed = StringUtil.concat(serverChallenge, StringUtil.subArray(lmResponse, 0, 8));
                    keyExchangeKey = hmacMd5(seed, keyExchangeKey);
                    sessionBaseKey = CryptoUtils.randomBytes(16);
                    userSessionKey = rc4Encrypt(keyExchangeKey, sessionBaseKey, 0, sessionBaseKey.length);
                } else {
                    // Without 0x80000, the session base key comes from computeLmResponse, whose
                    // result depends on bits 0x80 and 0x400000.
                    sessionBaseKey = computeLmResponse(keyExchangeKey, lmResponse, serverChallenge);
                }
            }
        }

        // Both sides' keys are derived here, so one instance can sign and seal in either
        // direction; with a null sessionBaseKey they stay null.
        if ((negotiatedFlags & 0x10) == 0x10) {
            clientSigningKey = deriveSigningKey(sessionBaseKey, "Client");
            serverSigningKey = deriveSigningKey(sessionBaseKey, "Server");
        }

        if ((negotiatedFlags & 0x20) == 0x20) {
            clientSealingKey = deriveSealingKey(sessionBaseKey, "Client");
            serverSealingKey = deriveSealingKey(sessionBaseKey, "Server");
        }

        // The payload order (domain, user, workstation, LM, NTLM, session key) sets the offsets
        // written into each descriptor. Empty values, such as the empty LMv2 response, leave their
        // descriptor at zero.
        writeString(out, domain, charset, 28);
        writeString(out, user, charset, 36);
        writeString(out, workstation, charset, 44);
        writeSecurityBuffer(out, lmResponse, 12);
        writeSecurityBuffer(out, ntlmResponse, 20);
        writeSecurityBuffer(out, userSessionKey, 52);

        return out.toByteArray();
    }

    /**
     * Returns null without a certificate, so no channel binding entry is added.
     */
    private byte[] getChannelBindings() {
        if (serverCertificate == null) {
            return null;
        }

        byte[] certHash = null;
        try {
            HashAlgorithm hasher = null;
            hasher = CryptoUtils.createHash("sha256");
            hasher.reset();
            // The SHA-256 of the encoded certificate is 32 bytes; the 21-byte ASCII prefix makes a
            // 53-byte application data field.
            certHash = hasher.digest(serverCertificate.getEncoded());
        } catch (CommandException cex) {
            throw new SftpException(cex);
        }

        byte[] challengePrefix = StringUtil.toAsciiBytes("tls-server-end-point:");
        byte[] hashData = new byte[challengePrefix.length + certHash.length];
        System.arraycopy(challengePrefix, 0, hashData, 0, challengePrefix.length);
        System.arraycopy(certHash, 0, hashData, challengePrefix.length, certHash.length);

        ChannelBindings bindingToken = new ChannelBindings();
        bindingToken.applicationData = hashData;
        // The encoded binding structure is hashed with MD5, so the target info entry is always 16
        // bytes.
        byte[] bindingHash = md5Hash(bindingToken.encode());
        return bindingHash;
    }

    /**
     * Blob layout: bytes 1, 1, 0, 0, four zero bytes, an 8-byte timestamp, the 8-byte client
     * challenge, four zero bytes, the encoded target info entries, and four closing zero bytes.
     * The header before the entries is 28 bytes.
     */
    private static byte[] buildNtlmV2Blob(Vector targetInfoEntries, byte[] clientChallenge) {
        NtlmBuffer out = new NtlmBuffer();

        out.writeByteValue(1);
        out.writeByteValue(1);
        out.writeByteValue(0);
        out.writeByteValue(0);
        out.writeInt(0);

        // Windows FILETIME: 100-nanosecond intervals since 1601-01-01
        long currentTime = System.currentTimeMillis() + 11644473600000L;
        // Worked example: currentTimeMillis() of 0 gives 11644473600000 * 10000 =
        // 116444736000000000 intervals.
        currentTime *= 10000L;

        out.writeLong(currentTime);
        out.writeBytes(clientChallenge);
        out.writeInt(0);

        // A null entry list writes only the fixed header and the closing zero int.
        if (targetInfoEntries != null) {
            for (int i = 0; i < targetInfoEntries.size(); i++) {
                TargetInfoEntry tie = (TargetInfoEntry) targetInfoEntries.get(i);
                out.writeBytes(tie.encode());
            }
        }

        out.writeInt(0);

        return out.getBuffer();
    }

    /**
     * Starts from the LM hash of the stored password. With 0x80, two 8-byte DES blocks of the
     * first 8 challenge bytes are built: the first keyed by the first 7 hash bytes, the second by
     * those 7 plus four 0xbd bytes. With 0x400000 it returns the first 7 hash bytes followed by 8
     * zero bytes. Otherwise it returns its first argument unchanged.
     */
    private byte[] computeLmResponse(byte[] ntlmResponse, byte[] serverChallenge, byte[] ntlmHash) {
        byte[] lmHash = null;
        byte[] lmResponse = null;

        lmHash = computeLmHash(password);

        if ((negotiatedFlags & 0x00000080) == 0x00000080) {
            byte[] lmHash7 = StringUtil.subArray(lmHash, 0, 7);
            byte[] challengeSlice = StringUtil.subArray(serverChallenge, 0, 8);
            byte[] part1 = new byte[8];
            desEncrypt(lmHash7, challengeSlice, part1, 0);

            byte[] additionalBytes = new byte[]{(byte) 0xbd, (byte) 0xbd, (byte) 0xbd, (byte) 0xbd};
            lmHash7 = StringUtil.concat(lmHash7, additionalBytes);
            byte[] part2 = new byte[8];
            desEncrypt(lmHash7, challengeSlice, part2, 0);

            lmResponse = StringUtil.concat(part1, part2);
        } else if ((negotiatedFlags & 0x00400000) == 0x00400000) {
            byte[] password7Bytes = StringUtil.subArray(lmHash, 0, 7);
            byte[] zeroBytes = new byte[8];
            lmResponse = StringUtil.concat(password7Bytes, zeroBytes);
        } else {
            lmResponse = ntlmResponse;
        }

        return lmResponse;
    }

    /**
     * With bit 0x80000, the key is MD5(sessionKey + magic), 16 bytes. Without that bit, or with a
     * null session key, the result is null. Any entity other than "client" in any case gets the
     * server constant.
     */
    private byte[] deriveSigningKey(byte[] sessionKey, String entity) {
        byte[] key = null;
        if (sessionKey == null) {
            return null;
        }

        if ((negotiatedFlags & 0x80000) == 0x80000) {
            if (entity.toUpperCase().equals("CLIENT")) {
                key = StringUtil.concat(sessionKey, StringUtil.toBytes(clientSigningMagic));

                key = md5Hash(key);
            } else {
                key = StringUtil.concat(sessionKey, StringUtil.toBytes(serverSigningMagic));

                key = md5Hash(key);
            }
        }

        return key;
    }

    /**
     * With bit 0x80000, the key length is chosen first (all bytes with 0x20000000, 7 with
     * 0x80000000, else 5) and then hashed with the side's magic. Without 0x80000, both sides get
     * the same 8-byte key, with its tail bytes overwritten by fixed values.
     */
    private byte[] deriveSealingKey(byte[] sessionKey, String entity) {
        byte[] key = null;
        if (sessionKey == null) {
            return null;
        }

        if ((negotiatedFlags & 0x80000) == 0x80000) {
            if ((negotiatedFlags & 0x20000000) == 0x20000000) {
                key = sessionKey;
            } else if ((negotiatedFlags & 0x80000000) == 0x80000000) {
                key = StringUtil.subArray(sessionKey, 0, 7);
            } else {
                key = StringUtil.subArray(sessionKey, 0, 5);
            }

            if (entity.toUpperCase().equals("CLIENT")) {
                key = StringUtil.concat(key, StringUtil.toBytes(clientSealingMagic));
                key = md5Hash(key);
            } else {
                key = StringUtil.concat(key, StringUtil.toBytes(serverSealingMagic));
                key = md5Hash(key);
            }
        } else if ((negotiatedFlags & 0x80000000) == 0x80000000) {
            key = StringUtil.subArray(sessionKey, 0, 8);
            // Only the last of the 8 copied bytes is replaced.
            key[key.length - 1] = (byte) 0xa0;
        } else {
            key = StringUtil.subArray(sessionKey, 0, 8);
            // Bytes 5 to 7 are replaced, so only the first 5 session key bytes survive.
            key[5] = (byte) 0xe5;
            key[6] = (byte) 0x38;
            key[7] = (byte) 0xb0;
        }

        return key;
    }

    /**
     * Charset names are resolved by String.getBytes; an unknown name becomes an SftpException that
     * names the charset.
     */
    private static byte[] encodeString(String value, String charsetName) {
        try {
            return value.getBytes(charsetName);
        } catch (UnsupportedEncodingException uee) {
            throw new SftpException(uee, 0, "Could not get bytes for charset \"" + charsetName + "\".");
        }
    }

    private static String decodeString(byte[] data, String charsetName) {
        try {
            return new String(data, charsetName);
        } catch (UnsupportedEncodingException uee) {
            throw new SftpException(uee, 0, "Could not get string for charset \"" + charsetName + "\".");
        }

    }

    private static byte[] md4Hash(byte[] data) {
        try {
            return CryptoUtils.digest("md4", data);
        } catch (CommandException ce) {
            throw new SftpException(ce, 0, "Could not create MD4 hash.");
        }
    }

    private static byte[] md5Hash(byte[] data) {
        try {
            return CryptoUtils.digest("md5", data);
        } catch (CommandException ce) {
            throw new SftpException(ce, 0, "Could not create MD5 hash.");
        }
    }

    /**
     * A new cipher is created on every call, so each encryption starts at the beginning of the RC4
     * keystream, unlike the reused seal ciphers.
     */
    private byte[] rc4Encrypt(byte[] key, byte[] data, int startIndex, int length) {
        try {
            CipherEngine rc4 = CryptoUtils.createCipher("rc4");
            CryptoUtils.setKey(rc4, key);
            byte[] result = rc4.createEncryptor().transformToArray(data, startIndex, length);
            return result;
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    // Spreads 7 key bytes over 8 bytes and sets odd parity on each byte
    private static byte[] expandDesKey(byte[] key) {
        // Each output byte takes 7 consecutive key bits in bits 7..1 and leaves bit 0 for parity:
        // byte 1 gets bit 0 of key[0] as its top bit, then the upper 6 bits of key[1].
        byte[] normalizedBytes = new byte[8];
        normalizedBytes[0] = (byte) (key[0] & 0xfe);
        normalizedBytes[1] = (byte) (((key[0] << 7) | ((key[1] & 0xff) >> 1)) & 0xfe);
        normalizedBytes[2] = (byte) (((key[1] << 6) | ((key[2] & 0xff) >> 2)) & 0xfe);
        normalizedBytes[3] = (byte) (((key[2] << 5) | ((key[3] & 0xff) >> 3)) & 0xfe);
        normalizedBytes[4] = (byte) (((key[3] << 4) | ((key[4] & 0xff) >> 4)) & 0xfe);
        normalizedBytes[5] = (byte) (((key[4] << 3) | ((key[5] & 0xff) >> 5)) & 0xfe);
        normalizedBytes[6] = (byte) (((key[5] << 2) | ((key[6] & 0xff) >> 6)) & 0xfe);
        normalizedBytes[7] = (byte) ((key[6] << 1) & 0xfe);
        for (int i = 0; i < normalizedBytes.length; i++) {
            byte b = normalizedBytes[i];

            // Bit 0 is set when bits 7..1 hold an even number of ones, so every byte has an odd
            // count. 0x00 becomes 0x01, while 0xfe already has seven ones and stays 0xfe.
            boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5)
                    ^ (b >>> 4) ^ (b >>> 3) ^ (b >>> 2)
                    ^ (b >>> 1)) & 0x01) == 0;
            if (needsParity) {
                normalizedBytes[i] |= 1;
            }
        }
        return normalizedBytes;
    }

    /**
     * Weak and semi-weak keys skip encryption and write 8 zero bytes instead. Otherwise exactly
     * the first 8 bytes of data are encrypted into result[resultOffset..resultOffset+7].
     */
    private static void desEncrypt(byte[] key, byte[] data, byte[] result, int resultOffset) {
        if (DesKeyCheck.isWeakKey(key) || DesKeyCheck.isSemiWeakKey(key)) {

            for (int i = resultOffset; i < (resultOffset + 8); i++) {
                result[i] = (byte) 0;
            }
            return;
        }
        try {
            CipherEngine des = CryptoUtils.createCipher("des");
            CryptoUtils.setMode(des, 1);
            CryptoUtils.setPadding(des, 2);
            CryptoUtils.setKey(des, key);

            des.createEncryptor().transform(data, 0, 8, result, resultOffset);
        } catch (Exception e) {
            throw new SftpException(e, 0, "Could not DES-encrypt data.");
        }
    }

    /**
     * Splits a 16-byte hash into three 7-byte DES keys: bytes 0..6, bytes 7..13, and bytes 14..15
     * followed by five zero bytes. Each key encrypts the same challenge, giving a 24-byte
     * response. The hash must be at least 16 bytes long.
     */
    private static byte[] desResponse(byte[] hash, byte[] challenge) {
        byte[] resultArr = new byte[24];

        byte[] key1 = StringUtil.subArray(hash, 0, 7);
        byte[] key2 = StringUtil.subArray(hash, 7, 7);

        byte[] lowShort = new byte[]{hash[14], hash[15], 0, 0, 0, 0, 0};

        byte[] finalKey = expandDesKey(key1);
        desEncrypt(finalKey, challenge, resultArr, 0);

        finalKey = expandDesKey(key2);
        desEncrypt(finalKey, challenge, resultArr, 8);

        finalKey = expandDesKey(lowShort);
        desEncrypt(finalKey, challenge, resultArr, 16);
        return resultArr;
    }

    /**
     * String.toUpperCase() uses the default locale, so the result can vary with the platform
     * settings.
     */
    private static String toUpper(String value) {
        return value.toUpperCase();
    }

    private byte[] computeNtlmHash() {
        return md4Hash(encodeString(password, "UTF-16LE"));
    }

    /**
     * The password is uppercased and encoded as US-ASCII, where unmappable characters become '?'.
     * Bytes 0..6 form key1 and bytes 7..13 form key2, zero-padded; anything past 14 bytes is
     * ignored. Example: "abc" gives key1 = 'A','B','C',0,0,0,0 and an all-zero key2.
     */
    private static byte[] computeLmHash(String value) {

        byte[] valueBytes = encodeString(value.toUpperCase(), "US-ASCII");

        byte[] key1 = new byte[7];
        byte[] key2 = new byte[7];
        byte[] result = new byte[16];

        int i = 0;
        int length = Math.min(7, valueBytes.length);
        for (i = 0; i < length; i++) {
            key1[i] = valueBytes[i];
        }

        for (; i < 7; i++) {
            key1[i] = 0;
        }

        // The loop index carries over: after the first two loops i is 7, so this loop copies from
        // byte 7.
        length = Math.min(14, valueBytes.length);
        for (; i < length; i++) {
            key2[i - 7] = valueBytes[i];
        }

        for (; i < 14; i++) {
            key2[i - 7] = 0;
        }

        // Each expanded half encrypts lmMagic, filling bytes 0..7 and then 8..15 of the 16-byte
        // hash.
        byte[] expandedKey = expandDesKey(key1);
        desEncrypt(expandedKey, lmMagic, result, 0);

        expandedKey = expandDesKey(key2);
        desEncrypt(expandedKey, lmMagic, result, 8);

        return result;
    }

    /**
     * The message comes first and the key second; callers such as appendMac rely on this order.
     */
    private static byte[] hmacMd5(byte[] message, byte[] key) throws SftpException {
        try {
            HmacMd5 hmac = new HmacMd5(key);
            byte[] hash = hmac.compute(message);
            return hash;
        } catch (CommandException ce) {
            throw new SftpException(ce);
        }
    }

    /**
     * Returns HMAC-MD5(serverChallenge + responseBlob) followed by responseBlob; an 8-byte blob
     * gives a 24-byte response.
     */
    private static byte[] appendMac(byte[] md5Key, byte[] responseBlob, byte[] serverChallenge) {
        int hmacDataLength = serverChallenge.length + responseBlob.length;
        byte[] hmacData = new byte[hmacDataLength];

        System.arraycopy(serverChallenge, 0, hmacData, 0, serverChallenge.length);
        System.arraycopy(responseBlob, 0, hmacData, serverChallenge.length, responseBlob.length);

        byte[] mac = hmacMd5(hmacData, md5Key);

        byte[] response = new byte[mac.length + responseBlob.length];
        System.arraycopy(mac, 0, response, 0, mac.length);
        System.arraycopy(responseBlob, 0, response, mac.length, responseBlob.length);

        return response;
    }

    private static String toHexString(byte[] arr) {
        if (arr == null || arr.length == 0) {
            return "";
        }
        return StringUtil.asString(StringUtil.toHex(arr, false));
    }

    /**
     * Picks a parser by content: an "NTLMSSP" prefix is read as NTLM, a first byte with bits 0x60
     * set is read as an ASN.1 GSS-API token, and anything else is reported as unknown. Parse
     * errors are caught as Throwable and logged, so logging cannot abort authentication. The raw
     * hex is appended last in every non-empty case.
     */
    static void logToken(byte[] token, StringBuffer tokenLog) {
        if (tokenLog == null) {
            return;
        } else if (token == null || token.length == 0) {
            tokenLog.append("Token is empty.").append("\r\n");
            return;
        }

        if (DigestCalculator.startsWith(token, StringUtil.toBytes("NTLMSSP"))) {
            tokenLog.append("Found NTLM token:").append("\r\n");
            tokenLog.append("\tLength: ").append(token.length).append("\r\n");
            try {
                NtlmWriter in = new NtlmBuffer(token);
                String key = in.readCString();
                int type = in.readInt();
                tokenLog.append("\tNTLMSSP Signature: " + key).append("\r\n");

                if (type == 2) {
                    tokenLog.append("\tNTLM Message Type: Challenge").append("\r\n");

                    short targetNameLength = in.readShort();
                    short targetNameMaxLength = in.readShort();
                    int targetNameOffset = in.readInt();
                    int flags = in.readInt();
                    tokenLog.append("\tFlags: ").append(StringUtil.formatHex(flags)).append("\r\n");

                    // The challenge's charset follows bit 0x1, the same rule processChallenge
                    // uses.
                    String charset = "ASCII";
                    if ((flags & 0x00000001) == 1) {
                        charset = "UTF-16LE";
                    }

                    logNamedField("Target Name: ", in, targetNameOffset, targetNameLength, targetNameMaxLength, charset, tokenLog);

                    byte[] challenge = in.readBytes(8);
                    tokenLog.append("\tChallenge: ").append(StringUtil.asString(HexEncoder.encode(challenge, true))).append("\r\n");

                    // The reserved 8 bytes are read and logged only when flag 0x4000 is set.
                    if ((flags & 0x00004000) == 0x4000) {
                        byte[] c2 = in.readBytes(8);
                        tokenLog.append("\tReserved: ").append(StringUtil.asString(HexEncoder.encode(c2, true))).append("\r\n");
                    }

                    if ((flags & 0x00800000) == 0x00800000) {

                        short targetInfoLength = in.readShort();
                        short targetInfoMaxLength = in.readShort();
                        int targetInfoOffset = in.readInt();

                        // The amount read is the smaller of length and maximum length, so a
                        // descriptor whose maximum is below its length never reads past it.
                        if (targetInfoLength > 0) {
                            int temp = 0;
                            if (targetInfoLength < targetInfoMaxLength) {
                                temp = (int) targetInfoLength;
                            } else {
                                temp = (int) targetInfoMaxLength;
                            }

                            byte[] targetInfoData = in.readBytesAt(targetInfoOffset, temp);
                            tokenLog.append("\tTarget Information: ");
                            NtlmBuffer targetInfoReader = new NtlmBuffer(targetInfoData);
                            TargetInfoEntry targetInfoEntry = new TargetInfoEntry(targetInfoReader);
                            while (targetInfoEntry.type != 0) {
                                tokenLog.append("Type: ");
                                switch (targetInfoEntry.type) {
                                    case 0x01:
                                        tokenLog.append("1 (Server name)");
                                        break;
                                    case 0x02:
                                        tokenLog.append("2 (Domain name)");
                                        break;
                                    case 0x03:
                                        tokenLog.append("3 (DNS server name)");
                                        break;
                                    case 0x04:
                                        tokenLog.append("4 (DNS domain name)");
                                        break;
                                    case 0x07:
                                        tokenLog.append("7 (Timestamp)");
                                        break;
                                    default:
                                        tokenLog.append(targetInfoEntry.type);
                                        break;
                                }

                                String entryData = StringUtil.bytesToString(targetInfoEntry.value, "UTF-16LE");
                                if (targetInfoEntry.type == 7) {
                                    // encode() returns the entry with its 4-byte header, so those
                                    // bytes are skipped before the 8-byte time is read. This
                                    // undoes the blob conversion: 116444736000000000 / 10000 -
                                    // 11644473600000 = 0 milliseconds.
                                    NtlmWriter timeReader = new NtlmBuffer(targetInfoEntry.encode());
                                    timeReader.readBytes(4);
                                    long currentTime = timeReader.readLong();
                                    currentTime /= 10000L;
                                    currentTime -= 11644473600000L;
                                    entryData = new DateFormatter(currentTime).toString();
                                }
                                tokenLog.append(", Data: ").append(entryData);
                                tokenLog.append("\t");
                                targetInfoEntry = new TargetInfoEntry(targetInfoReader);
                            }
                            tokenLog.append("\r\n");
                        }
                    }

                    if ((flags & 0x2000000) == 0x2000000) {
                        logVersion(in, tokenLog);
                    }
                } else if (type == 1) {
                    tokenLog.append("\tNTLM Message Type: Negotiate").append("\r\n");
                    int flags = in.readInt();
                    tokenLog.append("\tFlags: ").append(StringUtil.formatHex(flags)).append("\r\n");

                    // A negotiate message of 16 bytes or less carries no domain or workstation
                    // descriptors.
                    if (in.size() > 16) {
                        short supplyDomainLength = in.readShort();
                        short supplyDomainMaxLength = in.readShort();
                        int supplyDomainOffset = in.readInt();

                        int securityBufferOffset = supplyDomainOffset;

                        short supplyWorkstationLength = in.readShort();
                        short supplyWorkstationMaxLength = in.readShort();
                        int supplyWorkstationOffset = in.readInt();

                        // The smallest payload offset marks the end of the fixed header; the
                        // version is logged only if the reader is still before it. When offsets
                        // are zero but bytes remain, the version is read as well.
                        if (securityBufferOffset > supplyWorkstationOffset) {
                            securityBufferOffset = supplyWorkstationOffset;
                        }

                        if ((in.position() < securityBufferOffset || (securityBufferOffset <= 0 && in.remaining() > 0))) {
                            logVersion(in, tokenLog);
                        }

                        String charset = "ASCII";

                        logNamedField("Supplied Domain", in, supplyDomainOffset, supplyDomainLength, supplyDomainMaxLength, charset, tokenLog);
                        logNamedField("Supplied Workstation", in, supplyWorkstationOffset, supplyWorkstationLength, supplyWorkstationMaxLength, charset, tokenLog);
                    }
                } else if (type == 3) {
                    tokenLog.append("\tNTLM Message Type: Authenticate").append("\r\n");
                    short lmResponseLength = in.readShort();
                    short lmResponseMaxLength = in.readShort();
                    int lmResponseOffset = in.readInt();

                    int securityBufferOffset = lmResponseOffset;

                    short ntlmResponseLength = in.readShort();
                    short ntlmResponseMaxLength = in.readShort();
                    int ntlmResponseOffset = in.readInt();
                    if (securityBufferOffset > ntlmResponseOffset) {
                        securityBufferOffset = ntlmResponseOffset;
                    }

                    short domainLength = in.readShort();
                    short domainMaxLength = in.readShort();
                    int domainOffset = in.readInt();
                    if (securityBufferOffset > domainOffset) {
                        securityBufferOffset = domainOffset;
                    }

                    short userLength = in.readShort();
                    short userMaxLength = in.readShort();
                    int userOffset = in.readInt();
                    if (securityBufferOffset > userOffset) {
                        securityBufferOffset = userOffset;
                    }

                    short workstationLength = in.readShort();
                    short workstationMaxLength = in.readShort();
                    int workstationOffset = in.readInt();
                    if (securityBufferOffset > workstationOffset) {
                        securityBufferOffset = workstationOffset;
                    }

                    short sessionKeyLength = 0;
                    short sessionKeyMaxLength = 0;
                    int sessionKeyOffset = 0;
                    int flags = 0;

                    if ((in.position() < securityBufferOffset || (securityBufferOffset <= 0 && in.remaining() > 0))) {
                        sessionKeyLength = in.readShort();
                        sessionKeyMaxLength = in.readShort();
                        sessionKeyOffset = in.readInt();

                        flags = in.readInt();
                        tokenLog.append("\tFlags: ").append(StringUtil.formatHex(flags)).append("\r\n");
                        if ((in.position() < securityBufferOffset || (securityBufferOffset <= 0 && in.remaining() > 0))) {
                            logVersion(in, tokenLog);
                        }
                    }

                    String charset = "ASCII";
                    if ((flags & 0x00000001) == 1) {
                        charset = "UTF-16LE";
                    }

                    logNamedField("Domain Name", in, domainOffset, domainLength, domainMaxLength, charset, tokenLog);
                    logNamedField("User", in, userOffset, userLength, userMaxLength, charset, tokenLog);
                    logNamedField("Workstation", in, workstationOffset, workstationLength, workstationMaxLength, charset, tokenLog);
                    logRawField("LM/LMv2 Response", in, lmResponseOffset, lmResponseLength, lmResponseMaxLength, tokenLog);
                    logRawField("NTLM/NTLMv2 Response", in, ntlmResponseOffset, ntlmResponseLength, ntlmResponseMaxLength, tokenLog);
                    logRawField("Session Key", in, sessionKeyOffset, sessionKeyLength, sessionKeyMaxLength, tokenLog);
                }
            } catch (Throwable t) {

                tokenLog.append("Log token error: " + SftpException.sshtraceMessages(t))
                        .append("\r\n");
            }
        } else if ((token[0] & 0x60) == 0x60) {
            tokenLog.append("Found GSS-API token:").append("\r\n");
            try {

                AsnReader outerReader = new AsnReader(token);
                outerReader.enter();
                String objectIdentifier = outerReader.readOid();
                tokenLog.append("\tOID: ").append(objectIdentifier).append("\r\n");

                // Only a token whose OID matches the one the log labels as SPNEGO is parsed
                // further; context tag 0xa0 is treated as an init token and 0xa1 as a response.
                if (objectIdentifier != null && objectIdentifier.equals("1.3.6.1.5.5.2")) {
                    tokenLog.append("\tFound SPNEGO token. ");
                    AsnReader spnegoReader = outerReader.readElement();
                    if (spnegoReader.getTag() == 0xa0) {
                        tokenLog.append("Init token (NegTokenInit):").append("\r\n");
                        AsnReader tokenReader = spnegoReader.readElement();
                        AsnReader initReader = null;
                        while (!tokenReader.isEnd()) {
                            initReader = tokenReader.readElement();
                            if (initReader.getTag() == 0xa0) {
                                tokenLog.append("\t\tFound mech types: ").append("\r\n");
                                AsnReader typeResader = initReader.readElement();
                                while (!typeResader.isEnd()) {
                                    tokenLog.append("\t\t\t").append(typeResader.readOid()).append("\r\n");
                                }
                            } else if (initReader.getTag() == 0xa2) {
                                byte[] mechToken = initReader.readBytes();
                                tokenLog.append("\t\tFound mech token, length is ").append(mechToken.length).append(".");

                                // An inner mech token that itself starts with an application tag
                                // is parsed again as GSS-API, and its two-byte token id selects
                                // the Kerberos message kind.
                                if (mechToken.length > 0 && (mechToken[0] & 0x60) == 0x60) {
                                    initReader = new AsnReader(mechToken);
                                    initReader.enter();
                                    objectIdentifier = initReader.readOid();
                                    if (objectIdentifier != null && objectIdentifier.equals("1.2.840.113554.1.2.2")) {
                                        tokenLog.append(" Kerberos ");

                                        int tokenId = initReader.readByte();
                                        initReader.readByte();

                                        if (tokenId == 0x0001) {
                                            tokenLog.append("KRB_AP_REQ token:").append("\r\n");
                                            logKerberosToken(initReader, tokenLog, "\t\t\t");
                                        } else if (tokenId == 0x0002) {
                                            tokenLog.append("KRB_AP_REP token:").append("\r\n");
                                            logKerberosToken(initReader, tokenLog, "\t\t\t");
                                        } else if (tokenId == 0x0003) {
                                            tokenLog.append("KRB_ERROR token:").append("\r\n");
                                            logKerberosToken(initReader, tokenLog, "\t\t\t");
                                        } else {
                                            tokenLog.append("Unknown type(")
                                                    .append(tokenId).append(")").append("\r\n");
                                        }
                                    } else {
                                        tokenLog.append("\t\tUnknown mech token, OID is ").append(objectIdentifier).append("\r\n");
                                    }
                                } else {
                                    tokenLog.append("\r\n");
                                }
                            }
                        }
                    } else if (spnegoReader.getTag() == 0xa1) {
                        tokenLog.append("Response token (NegTokenTarg).").append("\r\n");
                    } else {
                        tokenLog.append("Unknown token type (").append(spnegoReader.getTag()).append(").").append("\r\n");
                    }
                } else {
                    tokenLog.append("Unknown token OID.");
                }
            } catch (Throwable t) {

                tokenLog.append("Log token error: " + SftpException.sshtraceMessages(t)).append("\r\n");
            }
        } else {
            tokenLog.append("Unknown token type.").append("\r\n");
        }
        tokenLog.append("\tRaw Data: ").append(toHexString(token)).append("\r\n");
    }

    /**
     * Reads the same 8-byte layout that writeVersion produces and moves the reader past it.
     */
    private static void logVersion(NtlmWriter in, StringBuffer tokenLog) {
        tokenLog.append("\tOS Version: Version ");
        tokenLog.append(in.readByte());
        tokenLog.append('.');
        tokenLog.append(in.readByte());
        tokenLog.append(" (Build ");
        tokenLog.append(in.readShort());
        tokenLog.append("); ");
        in.readBytes(3);
        tokenLog.append("NTLM Current Revision ");
        tokenLog.append(in.readByte()).append("\r\n");
    }

    /**
     * Descriptor lengths arrive as signed shorts, so a length of 0x8000 or more is negative here
     * and nothing is logged. Otherwise min(length, maxLength) bytes are read at the offset and
     * decoded.
     */
    private static void logNamedField(String fieldName, NtlmWriter in, int offset, int length, int maxLength, String charset, StringBuffer tokenLog) {
        if (length > 0) {
            int temp = 0;
            if (length < maxLength) {
                temp = length;
            } else {
                temp = maxLength;
            }

            byte[] data = in.readBytesAt(offset, temp);
            tokenLog.append("\t" + fieldName + ": ").append(decodeString(data, charset)).append("\r\n");
        }
    }

    /**
     * Same length rule as logNamedField, but the bytes are shown as a hex block instead of text.
     */
    private static void logRawField(String fieldName, NtlmWriter in, int offset, int length, int maxLength, StringBuffer tokenLog) {
        if (length > 0) {
            int temp = 0;
            if (length < maxLength) {
                temp = length;
            } else {
                temp = maxLength;
            }

            byte[] data = in.readBytesAt(offset, temp);
            tokenLog.append("\t" + fieldName + ": ").append(StringUtil.asString(StringUtil.toHexBlock(8, data, true))).append("\r\n");
        }
    }

    /**
     * Returns quietly on a null reader or log, and treats a null indent as empty. The reader walks
     * the message sequence: version number, message type, then for type 14 the options, ticket
     * realm and principal names, and the authenticator's encryption type.
     */
    private static void logKerberosToken(AsnReader tokenReader, StringBuffer tokenLog, String indent) {
        if (tokenReader == null || tokenLog == null) {
            return;
        }

        if (indent == null) {
            indent = "";
        }

        AsnReader ktReader = tokenReader.readElement();
        ktReader.enter();

        AsnReader ktSubReader = ktReader.readElement();
        tokenLog.append(indent).append("Pvno : ").append(ktSubReader.readInteger()).append("\r\n");

        int nt = ktReader.readElement().readInteger();
        tokenLog.append(indent).append("NSG Type : ");
        if (nt == 14) {
            tokenLog.append("AP-REQ (14)").append("\r\n");
            ktSubReader = ktReader.readElement();
            tokenLog.append(indent).append("APOptions: ");
            byte[] apOptions = ktSubReader.readBytes();
            // The option bits the log labels are taken from the fourth byte from the end, so the
            // value needs at least 4 bytes; shorter data is logged as "Unknown".
            if (apOptions != null && apOptions.length >= 4) {
                tokenLog.append("use-session-key(")
                        .append((apOptions[apOptions.length - 4] & 0x40) == 0x40 ? "1" : "0").append(") ");
                tokenLog.append("mutual-required(")
                        .append((apOptions[apOptions.length - 4] & 0x20) == 0x20 ? "1" : "0").append(") ");
                tokenLog.append(StringUtil.asString(StringUtil.toHexBlock(8, apOptions, true))).append("\r\n");
            } else {
                tokenLog.append("Unknown").append("\r\n");
            }

            AsnReader ticketReader = ktReader.readElement().readElement();
            ticketReader.enter();

            ktSubReader = ticketReader.readElement();
            tokenLog.append(indent).append("Ticket: ").append("\r\n");

            tokenLog.append(indent).append("\tTkt-vno: ").append(ktSubReader.readInteger()).append("\r\n");

            ktSubReader = ticketReader.readElement();
            tokenLog.append(indent).append("\tRealm: ").append(StringUtil.toAsciiString(ktSubReader.readBytes())).append("\r\n");

            AsnReader ktSubReader2 = ticketReader.readElement();
            ktSubReader2.enter();
            tokenLog.append(indent).append("\tPrincipal Name: type(").append(ktSubReader2.readElement().readInteger()).append(")").append("\r\n");

            ktSubReader = ktSubReader2.readElement();
            ktSubReader.enter();
            while (!ktSubReader.isEnd()) {
                tokenLog.append(indent).append("\t\tName: ").append(StringUtil.toAsciiString(ktSubReader.readBytes())).append("\r\n");
            }

            AsnReader authenticatorReader = ktReader.readElement().readElement();
            authenticatorReader.enter();
            tokenLog.append(indent).append("Authenticator Encryption Type: ").append(authenticatorReader.readInteger()).append("\r\n");
        } else if (nt == 30) {
            tokenLog.append("KRB-ERROR (30)").append("\r\n");
        } else {
            tokenLog.append("Unknown (").append(nt).append(")").append("\r\n");
        }
    }
}
