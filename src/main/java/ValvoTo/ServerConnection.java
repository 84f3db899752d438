package ValvoTo;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

/**
 * A token representing an SSH client connection.
 */
public class ServerConnection extends SshSession implements Cloneable
{
	/**
	 * Stays null when the target is not a ServerHandler. onDisconnected checks for that, but the
	 * other callbacks and auth helpers dereference it directly.
	 */
	private ServerHandler server              = null;
	protected String      connectionId        = null;
	/**
	 * Zero or a negative value turns the attempt limit off, because authenticationLoop only counts
	 * failures while this is above zero.
	 */
	private int           maxAuthAttempts     = 3;
	private int           loginTimeout        = 0;
	private String        remoteBanner        = "";
	private String        allowedMethods      = "";
	private String        banner              = "";
	/**
	 * When this is empty, getPrompts falls back to the server's default prompts.
	 */
	private Vector        prompts             = new Vector();

	ServerConnection(Object target, Socket socket, String id) {
		super(target, socket, id);
		if (target instanceof ServerHandler)
			this.server = (ServerHandler)target;
		connectionId = id;
	}

	public String resetState() {
		return connectionId;
	}

	public String sendKeepAlive() {
		return this.getSessionName();
	}

	public void setLoginTimeout(int timeout) {
		this.loginTimeout = timeout;
	}

	public String getAllowedMethods() {
		return this.allowedMethods;
	}

	public void setAllowedMethods(String methods) {
		this.allowedMethods = methods;
	}

	@Override
	public String getRemoteBanner() {
		return this.remoteBanner;
	}

	public void isAeadCipher(String banner) {
		this.remoteBanner = banner;
	}

	public String isEtmCipher() {
		return this.banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public void setMaxAuthAttempts(int attempts) {
		maxAuthAttempts = attempts;
	}

	/**
	 * Check if the client has been authenticated or not.
	 *
	 * @return {@code true} if authenticated, {@code false} if not
	 */
	@Override
	public boolean isAuthDone() {
		return server.isAuthDone();
	}

	@Override
	public void setTimeout(int ms) {
		// Only negative values are rejected, so zero is passed through to the base class.
		if (ms < 0) throw new SftpException(
		   202, "Timeout must be a positive value.");
		super.setTimeout(ms);
	}

	// Runs the handshake and the client authentication; closes the session
	// if either fails
	@Override
	protected void resetAlgorithms() {
		// The kex flag is set before the base handshake runs. Authentication runs under
		// sessionLock, and finishHandshake is reached only after authenticationLoop returns on
		// success. Any failure is logged and the session closed, and nothing is rethrown.
		try {
			this.setKexActive(true);
			super.resetAlgorithms();
			synchronized (this.sessionLock) {
				authenticationLoop();
			}
			finishHandshake();
		}
		catch (Exception x) {
			ServerConnection.this.logInfo("SSH handshake failed: " +
			                    SftpException.describe(x));
			try {
				ServerConnection.this.closeSession(false, false);
			}
			catch (SftpException z) {} // ignore
		}
	}

	@Override
	public void setDhPublicKey (BigInteger i) {
		this.dhPub = i;
	}

	public void setDhBase(BigInteger i) {
		this.dhF = i;
	}

	public void setServerPublicKey(byte[] key) {
		this.serverEphemeralKey = key;
	}

	public void setPeerPublicKey(byte[] key) {
		this.clientEphemeralKey = key;
	}

	/**
	 * Computes the key exchange shared secret.
	 */
	private void computeSharedSecret() {
		if (RawSeparator.isEcdh(kexAlgorithm)) {
			byte[] secret = null;
			EcKeyPair otherPubKey = new EcKeyPair(ecKeyPair.curve, clientEphemeralKey);
			try {
				secret = CryptoUtils.deriveSecret(ecKeyPair, otherPubKey);
			}
			catch (Exception x) {
				this.reportError(1038,
				                        SftpException.describe(x));
			}
			// Signum 1 reads the secret as an unsigned magnitude, so a leading byte of 0x80 or
			// more does not give a negative value.
			dhE = new BigInteger(1, secret); // convert to BigInteger
		}
		else {
			// do Diffie-Hellman key exchange
			try {
				// The shared secret is turned into a non-negative BigInteger, the same as on the
				// ECDH path.
				dhE = new BigInteger(1, (DhCalculator.compute(
				   dhX, dhF, dhP, dhG)));
			}
			catch (Exception x) {
				throw new SftpException(
				   1038,
					"Diffie Hellman failed. " + x.getMessage());
			}
		}
	}

	@Override
	public void computeKeyExchangeSecret() {
	  // With the FIPS flag the work goes through computeSharedSecret. Otherwise plain DH is
	  // computed here as f^x mod p from the client's value f.
	  if (this.useFipsApi)
			this.computeSharedSecret();
		else {
			if (RawSeparator.isEcdh(kexAlgorithm)) {
				byte[] secret = null;
				EcKeyPair otherPubKey = new EcKeyPair(ecKeyPair.curve, clientEphemeralKey);
				try {
					secret = CryptoUtils.deriveSecret(ecKeyPair, otherPubKey);
				}
				catch (Exception x) {
					this.reportError(1038,
					                        SftpException.describe(x));
				}
				dhE = new BigInteger(1, secret); // convert to BigInteger
			}
			else dhE = dhF.modPow(dhX, dhP);
		}
	}

	@Override
	public void sendVersionString(String vs) {
		localVersionString = vs;
	}

	@Override
	public void readVersionString(String vs) {
		remoteVersionString = vs;
	}

	/**
	 * Stores the KEXINIT message received from the client.
	 */
	@Override
	public void setClientKexInit (byte[] message) {
		clientKexInit = message;
	}

	/**
	 * Stores the KEXINIT message this side sends.
	 */
	@Override
	public void setServerKexInit (byte[] message) {
		serverKexInit = message;
	}

	/**
	 * Gets the username of the server handler.
	 *
	 * @return The username that authenticates for this SSH connection.
	 */
	public String isDecryptEtm() {
		return this.server.getUsername();
	}

	/**
	 * Gets the {@link Vector} of {@link PromptInfo}s associated
	 * with this SSH connection.
	 *
	 * @return The {@link Vector}.
	 */
	public Vector getPrompts() {
		if (prompts == null || prompts.size() <= 0)
			return this.server.getDefaultPrompts();

		return prompts;
	}

	/**
	 * Encodes the prompts of this connection according to the
	 * format:
	 *
	 * prompt_string,echo_string;
	 *
	 * @return A new, encoded {@link String}.
	 */
	public String encodePrompts() {
		if (prompts == null && prompts.size() == 0) return "";

		LoadState buffer = new LoadState();
		for (int i = 0; i < prompts.size(); i++) {
			if (i > 0) buffer.append(';');
			PromptInfo prompt = (PromptInfo)prompts.get(i);
			String curPromptString = prompt.getPrompt();
			for (int j = 0; j < curPromptString.length(); j++) {
				char c = curPromptString.charAt(j);
				if (c == '\\' || c == ',' || c == ';')
					buffer.append('\\');
				buffer.append(c);
			}
			buffer.appendString(",echo=" + (prompt.isEcho() ? "true" : "false"));
		}

		return buffer.getText();
	}

	/**
	 * Sets the user-defined prompts according to the prompts line.  The line
	 * {@link String} should have a certain format.
	 *
	 * prompt_string,echo_string;
	 *
	 * @param line The {@link String} containing the prompts.
	 */
	public void setPrompts(String line) {
		prompts.clear();
		if (StringUtil.isEmpty(line)) {
			return;
		}

		line = line.trim();
		if (line.length() == 0) {
			return;
		}

		LoadState curPromptString = new LoadState();
		LoadState strValue = new LoadState();
		int state = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			switch (state) {
				case 0:
					// parsing prompt; check for '\' escape
					if (c == '\\' && i < line.length() - 1) {
						c = line.charAt(++i);
						// assume any char can be escaped (including '\')
						curPromptString.append(c);
					}
					else if (c == ',') {
						// begin parsing boolean value
						state = 1;
					}
					else curPromptString.append(c);
					break;
				case 1:
					// parsing boolean value, either the value or '=' sign
					if (c == '=') {
						strValue.trim();
						strValue.toLowerCase();
						if (!strValue.equals("echo")) {
							return;
						}
						state = 2;
						strValue.clear();
					}
					else strValue.append(c);
					break;
				case 2:
					// parsing the value
					if (c == ';') {
						strValue.trim();
						strValue.toLowerCase();
						if (!(strValue.equals("true") || strValue.equals("false"))) {
							return;
						}
						prompts.add(new PromptInfo(curPromptString.getText(), strValue.equals("true")));
						curPromptString.clear();
						strValue.clear();
						state = 0;
					}
					else strValue.append(c);
					break;
			}
		}
		if ((strValue.equals("true") || strValue.equals("false")) && state == 2) {
			prompts.add(new PromptInfo(curPromptString.getText(), strValue.equals("true")));
		}
	}

	/**
	 * Override the client's negotiation of the algorithm.
	 *
	 * @param local A convenience parameter for specifying the local buffer.
	 * @param remote A convenience parameter for specifying the remote buffer.
	 */
	@Override
	protected String negotiateAlgorithm(String[] local,
	   String[] remote) {
		// The lists are passed as (remote, local). On this side the remote list is the client's,
		// and in SSH the client's preference order decides.
		return getBestAlgorithm(remote, local);
	}

	/**
	 * Sets up the key exchange for the negotiated algorithm.
	 *
	 * @param packet The {@link NtlmWriter} packet passed to the base class.
	 */
	@Override
	protected void initKeyExchange(NtlmWriter packet) {
		super.initKeyExchange(packet);
		if (RawSeparator.isEcdh(kexAlgorithm)) {
			try {
				// generate ECDH keys
				KeyGenParams ecdhParams = CryptoUtils.createKeyGenParams("ecdh");
				// The hash follows the curve size in the name: nistp256 uses SHA256, nistp384
				// SHA384, nistp521 SHA512, and curve25519 SHA256. An ECDH name not listed here
				// leaves the params and hashAlgorithm unchanged.
				if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
					CryptoUtils.setCurve(
					   ecdhParams, 0);
					hashAlgorithm = CryptoUtils.getHash("SHA256");
				}
				else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
					CryptoUtils.setCurve(
					   ecdhParams, 1);
					hashAlgorithm = CryptoUtils.getHash("SHA384");
				}
				else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
					CryptoUtils.setCurve(
					   ecdhParams, 2);
					hashAlgorithm = CryptoUtils.getHash("SHA512");
				}
				else if (kexAlgorithm.equals(
				   "curve25519-sha256") ||
				   kexAlgorithm.equals(
				   	"curve25519-sha256@libssh.org")) {
					CryptoUtils.setCurve(
					   ecdhParams, 5);
					hashAlgorithm = CryptoUtils.getHash("SHA256");
				}
				ecKeyPair = (EcKeyPair)CryptoUtils.generateKeyPair(
				   ecdhParams, true);
				// public key sent to the client
				byte[] buffer = null;
				// curve25519 sends the raw public key bytes, while the NIST curves send
				// encodePublic(false).
				if (kexAlgorithm.equals("curve25519-sha256") ||
				   kexAlgorithm.equals(
				   	"curve25519-sha256@libssh.org")) {
					buffer = ecKeyPair.publicKeyBytes;
				}
				else {
					buffer = ecKeyPair.encodePublic(false);
				}
				setServerPublicKey(buffer);
			}
			catch (Exception x) {
				// The kex flag is cleared before rethrowing, so the session is not left marked as
				// mid-exchange.
				this.setKexActive(false);
				throw new SftpException(
				   1038,
					SftpException.describe(x));
			}
		}
		else if (!RawSeparator.isGroupExchange(kexAlgorithm))
			initDhGroup();
	}

	/**
	 * Processes a group exchange request from the client.
	 *
	 * @param packet {@link NtlmWriter} containing the request.
	 * @param old Whether this is a old request message type 30.
	 */
	protected void handleGroupExchangeRequest(NtlmWriter packet,
	   boolean old) {
		// An old request (type 30) carries only the preferred size, so min and max are fixed at
		// 1024 and 8192. A new request carries min, preferred and max, read in that wire order.
		this.fixedSize = old;
		this.minGroupSize = old ? 1024 : packet.readInt();
		this.preferredGroupSize = packet.readInt();
		this.maxGroupSize = old ? 8192 : packet.readInt();
		int index = -1;
		this.logInfo("Received Diffie-Hellman group exchange "
		   + "request (" + minGroupSize + "<" + preferredGroupSize
		   + "<" + maxGroupSize + ").");
		// This takes the first table entry at least as large as the preferred size, so the table
		// is expected in ascending order.
		for (int i = 0; i < RawSeparator.groupSizes.length; i++)
			if (RawSeparator.groupSizes[i] >= preferredGroupSize) {
				index = i;
				break;
			}
		if (index < 0) {
			// use the smallest if they want smaller than 1024, and the
			// largest otherwise
			index = preferredGroupSize < 1024 ?
			   0 : RawSeparator.groupSizes.length - 1;
		}
		dhP = new BigInteger(RawSeparator.groupPrimes[index], 16);
		// The generator is always 2, whatever prime is chosen.
		dhG = new BigInteger("2", 10);
		int order = dhP.bitLength();
		// The private exponent is sized from the prime's bit length.
		initGroupExchange(dhP.bitLength());
		this.logInfo(
		   "Sending Diffie-Hellman group exchange init message. "
		   + "Server selected safe prime with order of " + order
		   + " bits.");
		NtlmWriter groupReply = newPacket(
		   (byte) 31);
		groupReply.writeBytes(dhP.toByteArray());
		groupReply.writeBytes(dhG.toByteArray());
		sendPacket(groupReply, true);
	}

	/**
	 * Initializes the group exchange by setting the specified order of the
	 * safe prime number.
	 *
	 * @param order The order of the safe prime number.
	 */
	protected void initGroupExchange(int order) {
		try {
			if (this.kexAlgorithm.equals(
			   RawSeparator.groupExchangeSha256))
				this.hashAlgorithm = CryptoUtils.getHash(
				   "SHA256");
			else this.hashAlgorithm = CryptoUtils.getHash("SHA1");
			// The exponent is built from order/8 random bytes, so a 2048-bit prime gives 256
			// bytes.
			super.setDhX(new BigInteger(CryptoUtils.randomBytes(
			   order / 8)));
		}
		catch (CommandException x) {
			throw new SftpException(
			   1006,
			   "Cannot set diffie-hellman group: " +
				SftpException.describe(x));
		}
	}

	/**
	 * Processes the key exchange init message from the client and sends
	 * the reply.
	 *
	 * @param packet The {@link NtlmWriter} message.
	 */
	protected void handleKeyExchangeInit(NtlmWriter packet) {
		byte[] hash = buildExchangeHash(serverHostKeyAlgorithm);
		super.setExchangeC(hash);
		// get DH shared secret
		if (RawSeparator.isEcdh(kexAlgorithm))
			this.setPeerPublicKey(
			   packet.readBytes());
		else this.setDhBase(new BigInteger(1,
			packet.readBytes()));
		this.prepareSharedSecret();
		// send the KEX_DH_GEX_REPLY/KEXDH_REPLY message
		try {
			// The same exchange uses a different reply code: 31 for plain DH or ECDH, and 33 for
			// group exchange.
			int messageCode = 31;
			if (RawSeparator.isGroupExchange(kexAlgorithm))
				messageCode = 33;
			NtlmWriter gexReply = newPacket((byte) messageCode);

			// The exchange hash was built before the client's value was read, and it goes first in
			// the reply.
			gexReply.writeBytes(hash);
			if (RawSeparator.isEcdh(kexAlgorithm))
				gexReply.writeBytes(this.serverEphemeralKey);
			else gexReply.writeBytes(this.getDhF().toByteArray());
			this.appendSignature(gexReply, this.getHostKeyBlob(),
			   this.serverHostKeyAlgorithm);
			// send the packet
			this.logInfo("Sending Diffie-Hellman key exchange reply.");
			this.sendPacket(gexReply, true);
			this.logInfo("Diffie-Hellman key exchange complete.");
			// go with new keys
			this.activateServerKeys();
			if (!this.initialKexDone) this.initCompression();
		}
		catch (Exception x) {
			String message = "Diffie-Hellman key exchange failed: " +
			   SftpException.describe(x);
			// Every failure in the reply step is rewrapped with code 1000.
			throw new SftpException(
			   1000, message);
		}
	}

	/**
	 * Switches to the new client algorithms.
	 */
	@Override
	protected void activateClientKeys() throws SftpException {
		logInfo("Received new key packet from client. " +
		  "Setting client keys.");
		super.setClientKeys(clientEncryption, clientHmac,
		  clientSecret, clientIv, clientKey, clientCompression);
	}

	/**
	 * Sends the new keys message and switches to the new server algorithms.
	 */
	@Override
	protected void initCompression() {
		logInfo("Sending new key packet to client. " +
		  "Setting server keys.");
		// NEWKEYS (21) must go out under the old keys, so it is sent before setServerKeys switches
		// them.
		sendPacket(newPacket((byte) 21), true);
		setServerKeys(serverEncryption, serverHmac, serverSecret,
			serverIv, serverKey, serverCompression);
	}

	/**
	 * Gets an SSH Channel for sending.
	 *
	 * @param channelType  The coded type of the channel to create.
	 * @return A new server channel.
	 */
	@Override
	public SshChannel openChannelById(String channelType) {
		int channelId = nextChannelId;
		// The search starts at nextChannelId and wraps modulo the channel limit. For example, with
		// a limit of 4, a start of 3 and ids 3, 0 and 1 taken, it picks 2. Coming back to the
		// start means every id is in use.
		while (CollectionUtil.get(channels, "" + channelId) != null) {
			channelId = (channelId + 1) % getMaxChannelCount();
			if (channelId == nextChannelId) {
				throw new SftpException(
				   1020,
				   "No channels available.");
			}
		}
		// The id just taken becomes the start of the next search.
		nextChannelId = channelId;
		String tag1 = "" + nextChannelId;
		// The table key is the bare id, while the channel's name is connectionId.id.
		String tag2 = connectionId + "." + tag1;
		logInfo("Attempting to open \"" + channelType +
		  "\" channel [" + tag2 + "].");
		SshChannel channel = createChannel(this,
		  channelType, tag2);
		channel.init(nextChannelId, getMaxWindowSize(),
		  getMaxPacketSize());
		CollectionUtil.put(channels, tag1, channel);
		return channel;
	}

	/**
	 * Handles a channel open request from the client.
	 *
	 * @param packet  The {@link NtlmWriter} data.
	 */
	@Override
	protected void openChannelFromPacket(NtlmWriter packet) {
		NtlmWriter recipPacket;
		// find an available channel id
		int nextId = this.nextChannelId;
		// limito marks a full wrap with no free id. In that case the handler is not asked, and the
		// open fails with reason 4.
		boolean limito = false;
		while(CollectionUtil.get(channels, ""+nextId)!=null) {
			nextId = (nextId + 1) % getMaxChannelCount();
			if (nextId == this.nextChannelId) {
				limito = true;
				break;
			}
		}
		this.nextChannelId = nextId;
		String entry2 = ""+this.nextChannelId;
		String entry = connectionId + "." + entry2;
		// The fixed fields must be read in wire order, because everything after them is passed on
		// as the extra data.
		String channelType = packet.readString();
		int remoteChannel = packet.readInt();
		long window = packet.readInt();
		int remotePacket = packet.readInt();
		byte[] addl = packet.readSlice(packet.getOffset(),
		  packet.getLength()-packet.getOffset());
		// notify instantiators of the channel creation; decide if
		// the channel should be allowed
		boolean[] allowChannel = {false};
		if (!limito) {
			 onChannelOpen(entry, channelType, addl, allowChannel);
		}
		if (!allowChannel[0]) {
			// Type 92 is the open failure. Reason 2 means denied by the handler, and reason 4
			// means no free channel id.
			recipPacket = newPacket((byte) 92);
			recipPacket.writeInt(remoteChannel);
			if (limito) {
				recipPacket.writeInt(
				   4);
				recipPacket.writeString("No channels available.");
			}
			else {
				recipPacket.writeInt(
				   2);
				recipPacket.writeString(
				   "Connection denied by software.");
			}
			recipPacket.writeString(""); // lang
		}
		else {
			// assemble our internal structures
			SshChannel channel = createChannel(this, channelType, entry);
			// Channels opened by the client get a fixed 1 MiB local window and 16384-byte packets,
			// unlike openChannelById, which uses the session maximums.
			channel.init(nextChannelId, 1048576,
			   16384);
			channel.setRemoteWindow(remoteChannel, window, remotePacket);
			// add us to the table and notify instantiators, if any
			CollectionUtil.put(channels, entry2, channel);
			// send the confirmation
			recipPacket = newPacket((byte) 91);
			recipPacket.writeInt(channel.getRemoteId());
			recipPacket.writeInt(channel.getLocalId());
			recipPacket.writeInt(channel.getWindowSize());
			recipPacket.writeInt(channel.getMaxPacketSize());
			// Handlers are notified before the confirmation (type 91) is written.
			onChannelOpened(channel);
		}
		// send the message
		writePacket(recipPacket);
	}

	/**
	 * Answers a service request from the client.
	 *
	 * @param packet  The request {@link NtlmWriter}.
	 */
	private void handleServiceRequest(NtlmWriter packet) {
		// read the requested service name
		String service = packet.readString();
		boolean[] isAvailable = {false};
		// enquire if the service is allowed
		this.server.checkService(connectionId, service, isAvailable);
		// if so, allow it, and if not, send a DISCONNECT
		if (isAvailable[0]) {
			// Type 6 accepts the service. A refused service disconnects with reason 7.
			NtlmWriter boole = newPacket(
			   (byte) 6);
			boole.writeString(service);
			writePacket(boole);
		}
		else {
			this.disconnectAndClose(
			   7, "Service \"" +
				service + "\" is not available.");
		}
	}

	/**
	 * Loops through potential authentication messages from the client.
	 */
	private void authenticationLoop() {
    // Each round reads one USERAUTH_REQUEST (50) and asks authorize through sendBannerIfAny, which
    // can also change methods[0] and set the partial-success flag. The loop ends only on success
    // or by throwing.
    String method        = null;
    String user          = null;
    String service       = null;
    int    authAttempts  = 0;
    boolean[] success    = {false};
    boolean[] verify     = {false};
    String[]  methods     = {null};
		while (true) {
		    // parse the user's authentication request
		    NtlmWriter response = waitForPacketType(
		       (byte) 50);
		    if (server.useUtf8())
		 	   user = response.readEncoded("UTF8");
		    else user = response.readString();
		    service = response.readString();
		    method = response.readString().toLowerCase();
		    // The allowed list is reset each round, so a change made by authorize holds only for
		    // that round.
		    methods[0] = getAllowedMethods();
		    success[0] = false;
		    verify[0] = false;
		    // A rejected "none" request is answered at once, and the next request is read in its
		    // place before the method checks.
		    if (method.equalsIgnoreCase("none")) {
	      	 sendBannerIfAny(user, service, method, "", success,
	      		 verify, methods, "");
		  		// a rejected none request is answered with the allowed
		  		// methods; read the next request
		  		if (!success[0]) {
		  			sendAuthFailure(methods, false);
		  			response = waitForPacketType(
					 (byte) 50);
		  			if (server.useUtf8())
		  				user = response.readEncoded("UTF8");
		  			else user = response.readString();
		  			service = response.readString();
		  			method = response.readString();
		  		}
		    }
		    if (!method.equalsIgnoreCase("none")) {
			    // check that the method is allowed
			    String[] allowed = StringUtil.split(
			    	methods[0], ",");
			    if (!StringUtil.contains(
			    	allowed, method))
			    	// disallowed method; SSH_MSG_USERAUTH_FAILURE is sent below
			    	success[0] = false;
			    else if (method.equalsIgnoreCase("password")) {
				    // This skips the boolean that precedes the password.
				    response.readBoolean();
				    String password = null;
				    if (server.useUtf8())
				    	password = response.readEncoded("UTF8");
				    else password = response.readString();
		  			sendBannerIfAny(user, service, method, password, success, verify,
		  			 	methods, "");
			    }
			    else if (method.equalsIgnoreCase("publickey")) {
			    	// This boolean says whether the request carries a signature.
			    	boolean isEncrypted = response.readBoolean();
			    	String keyType = response.readString();
			    	byte[] bytes = response.readBytes();
			    	String key = null;
			    	if (isCertificateType(keyType)) {
				     key = StringUtil.toBase64(StringUtil.wrapPem(bytes,
				    	   "CERTIFICATE", 4));
			    	}
			    	else {
								key = StringUtil.toBase64(StringUtil.wrapPem(bytes,
								  "SSH2 PUBLIC KEY", 4));
			    	}
		  			sendBannerIfAny(user, service, method, key,
		  			 	success, verify, methods, keyType);
			      if (success[0]) {
			      	// check if the signature is good
			      	if (!isEncrypted) {
			      			// accept the key and wait for the signed request
			      			NtlmWriter pkPacket = newPacket(
						         (byte) 60);
					        pkPacket.writeString(keyType);
					        pkPacket.writeBytes(bytes);
					        String authUser = user;
					        String authService = service;
					        String authKeyType = keyType;
					        byte[] authBytes = bytes;
					        response = sendAndReceive(pkPacket, (byte) 50);
					        if (server.useUtf8())
				            user = response.readEncoded("UTF8");
					        else user = response.readString();
					        service = response.readString();
					        method = response.readString().toLowerCase();
					        isEncrypted = response.readBoolean();
					      	keyType = response.readString();
					      	bytes = response.readBytes();
					      	if (!method.equals("publickey") || !authUser.equals(user) ||
					      	   !authService.equals(service) || !authKeyType.equals(keyType) ||
					      	   !Arrays.equals(authBytes, bytes))
					      		isEncrypted = false;
					    }
					    if (isEncrypted) {
					    	HostKey hostKey = null;
					    	if (isCertificateType(keyType))
					    		hostKey = new HostKey(bytes);
					    	else hostKey = new HostKey(10, bytes, "", "*");
					    	NtlmWriter signatura = new NtlmWriter();
					    	// The signed data is the session id followed by the request bytes read
					    	// so far, which means everything before the signature.
					    	signatura.writeBytes(getFirstSessionId());
					    	signatura.writeRaw(response.readSlice(0, response.getOffset()));
					    	byte[] signed = signatura.toBytes();
				      	success[0] = this.verifySignature(hostKey,
				      		keyType, response.readBytes(), signed);
					    }
					    else success[0] = false;
			      }
			    }
			    else if (method.equalsIgnoreCase("keyboard-interactive")) {
			     	// indicium counts prompts already sent, and j counts answers already checked.
			     	// Each answer is authorized as "keyboard-interactive-N", with N counting from
			     	// 1 across rounds, so the second answer overall is "keyboard-interactive-2".
			     	int indicium = 0;
			     	// iterate through every remaining prompt until one is
			     	// rejected
			     	int j = 0;
			     	do {
				    NtlmWriter interactive = newPacket(
				       (byte) 60);
				    // The name is empty, the instruction is the user name, and the language tag is
				    // empty.
				    interactive.writeEncoded("", "UTF8");
				    interactive.writeEncoded(this.isDecryptEtm(), "UTF8");
				    interactive.writeString("");
				    Vector responders = getPrompts();
				    // Only prompts not yet sent are counted, so a later round asks only for the
				    // new ones.
				    interactive.writeInt(responders.size() - indicium); // # prompts
				    while (indicium < responders.size()) {
				    	PromptInfo info = (PromptInfo)responders.get(indicium++);
				    	interactive.writeEncoded(info.getPrompt(), "UTF8");
				    	interactive.writeBoolean(info.isEcho());
				    }
				    // number of responses
				    response = sendAndReceive(interactive,
				       (byte) 61);
				    int nfails = response.readInt();
				    // cycle through and test all the prompts
				    int i = 0;
				    while (i < nfails) {
				    int val = j;
				    String value = response.readEncoded("UTF8");
				    this.sendBannerIfAny(user, service, "keyboard-interactive-" +
				    	++val, value, success, verify, methods, "");
				      if (!success[0])
				      	break;
				      i++;
				      j++;
				    }
				    // check if all prompts passed
				    if (!success[0])
				    	break;
			        // If there are more prompts, then it's time to let them be
			        // handled by the loop.  Otherwise, send an auth method.
			        if (indicium >= this.getPrompts().size())
			        	sendBannerIfAny(user, service, "keyboard-interactive", "", success, verify, methods, "");
				}
				while (indicium < getPrompts().size());
			    }
		    }
		    // A failure sends type 51 with the partial-success flag and counts one attempt.
		    // Reaching the limit disconnects and throws, which makes resetAlgorithms close the
		    // session.
		    if (success[0])
		    	break; // successful authentication
		    // else send SSH_MSG_USERAUTH_FAILURE and start over
		    sendAuthFailure(methods, verify[0]);
		    this.authenticated = false;
		    if (maxAuthAttempts > 0) {
		    	authAttempts++;
		    	if (authAttempts >= maxAuthAttempts) {
		    		this.disconnectAndClose(11, "The "
						   + "maximum number of authentication attempts has been reached.");
		    		throw new SftpException(1300,
		    		   "Could not authenticate client.");
		    	}
		    }
		}
		// we've authenticated; send SSH_MSG_USERAUTH_SUCCESS
		writePacket(newPacket((byte) 52));
		// Delayed zlib compression starts only after USERAUTH_SUCCESS (52) has been written.
		if (clientCompression.equals("zlib@openssh.com"))
			this.restartCompression();
		this.authenticated = true;
	}

	/**
	 * Key exchange only counts as done while no re-exchange is running.
	 *
	 * @return <code>true</code> if key exchange done, and if not a
	 *             reexchange, <code>false</code> otherwise.
	 */
	@Override
	protected boolean isKexComplete() {
		return super.isKexComplete() && !reexchanging;
	}

	/**
	 * Sends an SSH_MSG_USERAUTH_FAILURE authentication message.
	 *
	 * @param methods The {@link String} array of potential methods.
	 * @param verify The partial success flag.
	 */
	private void sendAuthFailure(String[] methods, boolean verify) {
	  NtlmWriter listener = newPacket((byte) 51);
		listener.writeString(methods[0]);
		listener.writeBoolean(verify);
		writePacket(listener);
	}

	/**
	 * Calls authorize() and then sends the banner to the client, as set
	 * through {@link ServerConnection#setBanner(String)}.  If the banner
	 * is an empty {@link String}, then it will not be sent.  A newline
	 * character will be appended if necessary to this message.
	 *
	 * @param user The username to pass to authorize().
	 * @param service The service to pass to authorize().
	 * @param method The method type to pass to authorize().
	 * @param password The password to pass to authorize().
	 * @param success The array to store authorization success.
	 * @param verify The array to store results of authenticity verification.
	 * @param methods The array to store status of method list.
	 * @param keyType The key type to pass to authorize().
	 */
	private void sendBannerIfAny(String user, String service,
	    String method, String password, boolean[] success,
	    boolean[] verify, String[] methods, String keyType) {
		    // The banner is cleared first, so only a banner set during this authorize call is sent
		    // as type 53. A newline is appended when missing, so "Welcome" is sent as "Welcome\n".
		    banner = "";
		    authorize(user, service, method, password,
		        success, verify, methods, keyType);
		    if (banner.length() > 0) {
		     if (!banner.endsWith("\n"))
		    	 banner += "\n";
		     NtlmWriter builder = newPacket((byte) 53);
		     builder.writeBytes(StringUtil.getBytes(banner));
		     builder.writeString("us-en");
		     banner = "";
		     writePacket(builder);
		    }
	}

	/**
	 * Adjusts the window of the channel, then updates it with the
	 * channel's local window.
	 *
	 * @param channel The {@link SshChannel} to be adjusted.
	 * @param amount The amount of bytes to adjust the local window by.
	 */
	@Override
	protected void adjustWindow(SshChannel channel, int amount) {
		super.adjustWindow(channel, amount);
		// The channel lock keeps the local window from changing while it is read.
		synchronized (channel) {
			adjustLocalWindow(channel, channel.getLocalWindow());
		}
	}

	/**
	 * The server implementation of packet dispatching.
	 *
	 * <ul>
	 * <li>SSH_MSG_SERVICE_REQUEST
	 * <li>SSH_MSG_GLOBAL_REQUEST
	 * </ul>
	 *
	 * @param message The {@link NtlmWriter} containing the message to process.
	 * @return <code>true</code> if the packet was handled.
	 */
	@Override
	protected boolean dispatchPacket(NtlmWriter message) {
	  // should we be doing a key exchange?
	  if (this.kexState != 4) {
 		 // Until kexState reaches 4, every packet goes to the key-exchange handler.
 		 return handleKexMessage(message);
 	  }
 	  // below are the messages server-side implementation knows
 	  switch (getPacketType(message)) {
 			case 5:
 				handleServiceRequest(message);
 				break;
 			case 80:
 				makeExtended(message);
 				break;
 			default:
 				return super.dispatchPacket(message);
 	  }
 	  return true;
	}

	/**
	 * Handle key exchange method-related messages according to numeric type.
	 *
	 * @param packet The {@link NtlmWriter} message to handle.
	 * @return true if we succeed in handling the message.
	 */
	private boolean handleKexMessage(NtlmWriter packet) {
	  // drop the pending first key exchange packet unless it is of type 2
	  if (kexState == 1 && firstPacketPending && getPacketType(packet) != 2) {
              // While the pending flag is set in state 1, the first packet that is not type 2 is
              // discarded and the flag is cleared.
              firstPacketPending = false;
              this.logInfo("Drop the first key exchanging packet.");
              return true;
	  }
	  if (RawSeparator.isGroupExchange(kexAlgorithm)) {
	    switch (getPacketType(packet)) {
	    	// Type 30 means GEX_REQUEST_OLD under group exchange, but KEXDH_INIT otherwise. The
	    	// state checks enforce request, then init.
	    	case 30: {
		    if (kexState != 1) throw new SftpException(
		    	13003, "Received unexpected message " +
		    		"SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
		    handleGroupExchangeRequest(packet, true);
		    kexState = 2;
		    break;
	    }
	    case 34: {
		    if (kexState != 1) throw new SftpException(
		    	13003, "Received unexpected message " +
		    		"SSH_MSG_KEX_DH_GEX_REQUEST from client.");
		    handleGroupExchangeRequest(packet, false);
		    kexState = 2;
		    break;
	    }
	    case 32: {
		    if (kexState != 2) throw new SftpException(
		    	13003, "Received unexpected message " +
		    		"SSH_MSG_KEX_DH_GEX_INIT from client.");
		    handleKeyExchangeInit(packet);
		    kexState = 3;
		    break;
	    }
	    default:
		    return super.dispatchPacket(packet);
	    }
	  }
	  else {
	    switch (getPacketType(packet)) {
	    case 30: {
		    if (kexState != 1) throw new SftpException(
		    	13003, "Received unexpected message " +
		    		"SSH_MSG_KEXDH_INIT from client.");
		    logInfo("Received Diffie-Hellman key exchange "
		      + "initialization request from client.");
		    handleKeyExchangeInit(packet);
		    kexState = 3;
		    break;
	    }
	    default:
		    return super.dispatchPacket(packet);
	    }
	  }
	  return true;
	}

	/**
	 * Processes a global request.
	 *
	 * <ul>
	 * <li>tcpip-forward
	 * <li>cancel-tcpip-forward
	 * </ul>
	 *
	 * @param packet The {@link NtlmWriter} containing the message.
	 */
	protected void makeExtended(NtlmWriter packet) {
		String requestString = packet.readString();
	  // want-reply comes before the request-specific fields on the wire.
	  boolean reply = packet.readBoolean();
	  if (requestString.equals("tcpip-forward")) {
		  String hostAddress = packet.readString();
		  // The port is held in an array so the handler can replace it. The possibly changed value
		  // is what the success reply (81) carries.
		  int[] clientPortNum = {packet.readInt()};
		  boolean[] reponsus = {false};
		  onTcpipForward(hostAddress, clientPortNum, reponsus);
	  	if (reponsus[0]) {
		    if (reply) {
			    NtlmWriter reponsumList = newPacket(
			       (byte) 81);
			    reponsumList.writeInt(clientPortNum[0]);
			    writePacket(reponsumList);
		    }
		    return;
	  	}
	  }
	  else if (requestString.equals("cancel-tcpip-forward")) {
	  	String addr = packet.readString();
	  	int port = packet.readInt();
	  	onCancelTcpipForward(addr, port);
	    if (reply)
		    writePacket(newPacket(
		       (byte) 81));
		    // A cancel is always answered with success.
		    return;
	  }
	  // Refused or unknown requests get type 82 when a reply is wanted.
	  if (reply)
	  	writePacket(newPacket((byte) 82));
	}

	/**
	 * Writes a chunk of as much data as possible to the specified
	 * {@link SshChannel}.
	 *
	 * @param channel The {@link SshChannel} to write to.
	 * @param buffer The array of {@link Byte}s to write to the stream.
	 * @param offset The starting position into the array.
	 * @param length The number of bytes to write to the stream.
	 */
	@Override
	protected void writeChannelData(SshChannel channel,
	   byte[] buffer, int offset, int length) {
		int subOffset = 0;
		while (subOffset < length) {
			// if the remote window is used up or the channel is closed,
			// then just pile up what we have
			if (channel.getRemoteWindowSize() == 0 || channel.isClosed()) {
				synchronized (channel) {
					channel.receiveData(buffer, offset + subOffset,
					  length - subOffset);
				}
				break;
			}
			else {
				// otherwise, send what we can
				synchronized (sessionLock) {
					// get what we can send and send that
					int reserved = channel.reserveWindow(
					   length - subOffset, this.getMaxPacketSize());
					sendChannelData(channel, buffer,
					  offset + subOffset, reserved);
					subOffset += reserved;
				}
			}
		}
	}

	/**
	 * Notifies application implementors of a disconnection notification
	 * from the client.
	 *
	 * @param reason The reason code for the disconnct.
	 * @param message Human-readable reason for disconnect.
	 */
	@Override
	public void onDisconnect(int reason, String message) {
		this.server.onDisconnect(this.connectionId,
	       reason, message);
	}

	/**
	 * Notifies application implementors that the existing connection has
	 * disconnected or closed itself somehow.
	 *
	 * @param reason The reason code for the disconnct.
	 * @param message Human-readable reason for disconnect.
	 */
	@Override
	public void onDisconnected(int reason, String message) {
		// The session is marked unauthenticated before the handler is told.
		this.authenticated = false;
		if (server != null)
			this.server.onDisconnected(this.connectionId,
		       reason, message);
	}

	/**
	 * Notifies instantiators of the connection and decides if the client
	 * can authenticate.  This method corresponds to
	 * {@link ServerHandler#authorize(String, String, String, String, String,
	 * boolean[], boolean[], String[], String)}.
	 *
	 * @param user The user attempting to login.
	 * @param service the service to authorize; for example, ssh-connection.
	 * @param method the method of authorization; for example, password or publickey.
	 * @param data The data to send alongside the method;
	 *             again, like a password or a key.
	 * @param success Use <code>success[0] = true</code> to indicate the client
	 *                 can log in.
	 * @param verify Indicates immediate signature authencication verification.
	 * @param methods The {@link String} denoting allowed methods.  Use
	 *                 <code>methods[0] = "..."</code> to specify different
	 *                 authentication methods to the client.
	 * @param keyType The type attributed to the key.
	 */
	protected void authorize(String user, String service,
	   String method, String data, boolean[] success, boolean[] verify,
	   String[] methods, String keyType) {
		this.server.authorize(connectionId, user, service,
		          method, data, success, verify, methods, keyType);
	}

	/**
	 * Notifies implementors that a channel was closed.
	 *
	 * @param channel The {@link SshChannel} corresponding to the closed channel.
	 */
	@Override
	protected void onChannelClosed(SshChannel channel) {
		this.server.onChannelClosed(this.connectionId,
		  channel);
	}

	/**
	 * Notifies implementors that a channel was opened.
	 *
	 * @param channel The {@link SshChannel} corresponding to the new channel.
	 */
	@Override
	protected void onChannelOpened(SshChannel channel) {
	  this.server.onChannelOpened(this.connectionId,
		  channel);
	}

	/**
	 * Notifies implementors that a channel request was received.
	 *
	 * @param channel The {@link SshChannel} corresponding to the channel
	 *                 requesting some service.
	 * @param data The {@link NtlmWriter} packet corresponding to the request.
	 */
	@Override
	protected void onChannelRequest(SshChannel channel, NtlmWriter data) {
	 this.server.onChannelRequest(this.connectionId,
	     channel.getChannelNumber(), data.readBytes());
	}

	/**
	 * Notifies implementors that a {@link SshChannel} was issued some
	 * command.
	 *
	 * @param channel The {@link SshChannel} corresponding channel.
	 * @param command The command requested.
	 * @param data The data sent alongside the command.
	 * @param reply The reply flag.
	 */
	@Override
	protected void onChannelCommand(SshChannel channel,
	   String command, NtlmWriter data, boolean[] reply) {
	  this.server.onChannelCommand(this.connectionId,
	      channel.getChannelNumber(), command, data.toBytes(), reply);
	}

	/**
	 * Notifies implementors that a message of a known
	 * {@link SshChannel} type was sent.
	 *
	 * @param channel The {@link SshChannel} corresponding type.
	 * @param type The type of the {@link SshChannel}.
	 * @param data The data sent by the {@link SshChannel}.
	 */
	@Override
	protected void onChannelMessage(SshChannel channel,
	  String type, NtlmWriter data) {
		this.server.onChannelMessage(this.connectionId,
		     channel.getChannelNumber(), type, data.toBytes());
	}

	/**
	 * Passes a debug line to the parent {@link ServerHandler}.
	 *
	 * @param line The {@link String} debug line.
	 */
	@Override
	protected void logDebugLine(String line) {
	  this.server.logDebugLine(this.connectionId, line);
	}

	/**
	 * Notifies implementors that a protocol message was received by this
	 * {@link SshSession}.
	 *
	 * @param code Integer number corresponding to message's code.
	 * @param message Human-readable message.
	 * @param language The language of the message.
	 */
	@Override
	public void onMessage(int code, String message, String language) {
	  this.server.onMessage(this.connectionId, code, message, language);
	}

	/**
	 * Notifies implementors that the channel received EOF, or no more
	 * data.
	 *
	 * @param channel The {@link SshChannel} that received EOF.
	 */
	@Override
	protected void onChannelEof(SshChannel channel) {
	  this.server.onChannelEof(this.connectionId,
	      channel.getChannelNumber());
	}

	/**
	 * Notifies implementors that the client wants to open a channel and
	 * lets them decide if it is allowed.
	 *
	 * @param channelName The name of the new channel.
	 * @param channelType The channel type requested.
	 * @param additional Additional data sent with the request.
	 * @param allow Set allow[0] to allow the channel.
	 */
	@Override
	protected void onChannelOpen(String channelName,
	   String channelType, byte[] additional, boolean[] allow) {
	  this.server.onChannelOpen(this.connectionId,
	       channelName, channelType, additional, allow);
	}

	/**
	 * Notifies the parent that the channel is ready.
	 *
	 * @param channel The {@link SshChannel} that is ready.
	 */
	@Override
	protected void notifyChannelReady(SshChannel channel) {
	  // The name has the form connectionId.localId.
	  this.server.notifyChannelReady(this.connectionId +
	    "." + channel.getLocalId());
	}

	/**
	 * Notifies implementors that someone wants port forward.
	 *
	 * @param address
      *              the binding address
	 * @param ports
      *              an array holding the requested port.
	 * @param allow
      *              set allow[0]=true if the request will be accepted.
	 */
	public void onTcpipForward(String address, int[] ports, boolean[] allow) {
	  this.server.onTcpipForward(this.connectionId,
	       address, ports, allow);
	}

	/**
	 * Notifies implementors that someone want to cancel port forward.
	 *
	 * @param address
      *              the binding address.
	 * @param port
      *              the specified port.
	 */
	public void onCancelTcpipForward(String address, int port) {
	  this.server.onCancelTcpipForward(this.connectionId,
	       address, port);
	}

	/**
	 * Clone not supported.
	 *
	 * @throws SftpException whenever called.
	 */
	@Override
	public Object clone() {
		// This always throws, even though the class implements Cloneable.
		throw new SftpException(702,
		  "Clone is not supported by SSHConnection.");
	}
}
