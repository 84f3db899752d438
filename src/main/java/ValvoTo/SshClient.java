/*
 * Implements the client side of an SSH connection on top of SshSession: it runs the key exchange
 * (plain, group-exchange or ECDH), verifies the server host key, authenticates the user by working
 * through the methods the server offers, and opens terminals and services on channels. connectTo
 * and setConnected(true) call resetAlgorithms, which starts the transport and then calls
 * authenticateUser. While key exchange is in progress, dispatchPacket sends packets to
 * handleKexMessage, which moves kexState forward through handleDhGroupReply and makeExtended. A
 * failed keep-alive can start timed reconnection through scheduleReconnect and reconnectOnce,
 * which share flags guarded by connectionLock. Events go to optional ChannelEventListener and
 * AuthPromptListener objects, and settings are read and written by name through configure.
 */
package ValvoTo;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

public class SshClient extends SshSession {

	/**
	 * When set, makeExtended compares its public key with the server's key at first key exchange,
	 * and that result replaces the hostKeyPreset starting value.
	 */
	private HostKey expectedHostKey = null;
	/**
	 * Starting value of the accept flag in makeExtended, so true accepts any host key unless a
	 * later check overrides it.
	 */
	private boolean hostKeyPreset = false;
	/**
	 * Comma-separated list of accepted host key fingerprints, matched case-insensitively in
	 * makeExtended.
	 */
	private String acceptedFingerprint = "";
	private String serverCaKey = "";
	private String signedSshCert = "";
	private String userName = "";
	private String password = "";
	/**
	 * Set on the first key exchange after resetAlgorithms clears it; later exchanges must present
	 * the same public key or makeExtended throws 1030.
	 */
	private HostKey serverHostKey = null;
	/**
	 * Glob pattern, compared in lower case; a keyboard-interactive prompt that matches it is
	 * pre-filled with the stored password.
	 */
	private String passwordPrompt = "";
	/**
	 * authenticateUser treats 6 as custom message exchange and 5 as permission to try
	 * gssapi-with-mic; other values take neither path.
	 */
	private int authMode = 2;
	/**
	 * When true, the first user-auth request names the "none" method, so the server replies with
	 * its list of methods.
	 */
	private boolean useNoneAuth = true;
	/**
	 * When true, each method is marked as tried after one attempt, so the auth loop will not pick
	 * it again.
	 */
	private boolean doNotRepeatAuth = true;
	private String kerberosRealm = null;
	private boolean kerberosDelegation = true;
	private boolean allowRejectedSignature = false;
	private int gssapiMechanisms = 0;
	private String kerberosModuleOptions = null;
	private String kerberosKdc = null;
	private boolean autoSetKerberosProps = false;
	/**
	 * A value of 2 makes connectTo set reconnectPending even if connecting fails; any value above
	 * 0 lets checkKeepAlive start reconnection.
	 */
	private int autoReconnect = 0;
	/**
	 * A value of 0 or less means no limit on reconnection attempts.
	 */
	private int maxRetryCount = 0;
	/**
	 * Interval in seconds; scheduleReconnect multiplies it by 1000 to get the next permitted
	 * attempt time in milliseconds.
	 */
	private int retryInterval = 5;
	private String fingerprintHashAlgorithm = "SHA256";
	/**
	 * Holds the server key only while onHostKeyVerify runs, so the SSHFingerPrint* settings return
	 * fingerprints inside that callback and "" at any other time.
	 */
	private HostKey fingerprintKey = null;
	/**
	 * Wall-clock milliseconds before which scheduleReconnect returns without trying.
	 */
	private long nextRetryTime = 0;
	private int retryCount = 0;
	/**
	 * True while automatic reconnection is wanted; set on a successful connect, cleared on a
	 * deliberate disconnect, a cancel, an auth failure or when the retry limit is reached.
	 */
	private boolean reconnectPending = false;
	/**
	 * Re-entrancy guard: true only while scheduleReconnect is inside its attempt.
	 */
	private boolean reconnecting = false;
	private int enablePageantAuth = 0;
	private boolean fallbackKeyboardAuth = false;
	private boolean waitForChannelClose = true;
	private boolean waitForServerDisconnect = false;
	/**
	 * True only while setConnected(false) is closing channels and waiting, so overriding code can
	 * tell a deliberate logoff from a dropped connection.
	 */
	protected boolean loggingOff = false;
	private boolean tryAllAuthMethods = false;
	/**
	 * Comma-separated and ordered; selectSigningAlgorithm returns the first entry that fits the
	 * client key type.
	 */
	private String signatureAlgorithms = "ssh-rsa,rsa-sha2-256,rsa-sha2-512,ssh-dss,ssh-ed25519";
	private AuthPromptListener authPromptListener = null;
	private ChannelEventListener channelEventListener = null;
	private static final byte[] SENTINEL_BYTES;

	static {
		SENTINEL_BYTES = new byte[] { 42 };
	}

	/**
	 * The transport object may also act as one or both listeners; an instanceof check detects each
	 * role separately, so one object can fill both.
	 */
	public SshClient(Object tlsBaseObj, Object owner) {
		super(tlsBaseObj, null, owner);
		if (tlsBaseObj instanceof ChannelEventListener) {
			channelEventListener = (ChannelEventListener) tlsBaseObj;
		}
		if (tlsBaseObj instanceof AuthPromptListener) {
			authPromptListener = (AuthPromptListener) tlsBaseObj;
		}
		// Sets the defaults that reset() restores; fields that resetState does not assign keep the
		// values given in their declarations.
		resetState();
	}

	/**
	 * Clears credentials, host-key policy, Kerberos options and reconnect counters, then sets the
	 * client version string and a 1024-bit preferred DH group. It leaves fingerprintHashAlgorithm,
	 * enablePageantAuth, fallbackKeyboardAuth, both wait flags, tryAllAuthMethods and the
	 * listeners unchanged, so these survive reset().
	 */
	private void resetState() {
		expectedHostKey = null;
		hostKeyPreset = false;
		acceptedFingerprint = "";
		serverCaKey = "";
		signedSshCert = "";
		userName = "";
		password = "";
		serverHostKey = null;
		passwordPrompt = "";
		authMode = 2;
		useNoneAuth = true;
		doNotRepeatAuth = true;
		kerberosRealm = null;
		kerberosDelegation = true;
		allowRejectedSignature = false;
		gssapiMechanisms = 0;
		kerberosModuleOptions = null;
		kerberosKdc = null;
		autoSetKerberosProps = false;
		autoReconnect = 0;
		maxRetryCount = 0;
		retryInterval = 5;
		nextRetryTime = 0;
		retryCount = 0;
		reconnectPending = false;
		reconnecting = false;
		signatureAlgorithms = "ssh-rsa,rsa-sha2-256,rsa-sha2-512,ssh-dss,ssh-ed25519";
		setServerVersion("SSH-2.0-IPWorks SSH Client 2020");
		preferredDhGroupBits = 1024;
	}

	@Override
	public void bindTransport(Object tlsBaseObj) {
		if (tlsBaseObj instanceof ChannelEventListener) {
			channelEventListener = (ChannelEventListener) tlsBaseObj;
		}
		if (tlsBaseObj instanceof AuthPromptListener) {
			authPromptListener = (AuthPromptListener) tlsBaseObj;
		}
		super.bindTransport(tlsBaseObj);
	}

	/**
	 * Returns the authenticated flag, which authenticateUser sets as its last step and onClosed
	 * clears.
	 */
	public boolean isDecryptEtm() {
		return authenticated;
	}

	public int getAutoReconnect() {
		return autoReconnect;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public HostKey getExpectedHostKey() {
		return expectedHostKey;
	}

	public boolean isHostKeyPreset() {
		return hostKeyPreset;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getAuthMode() {
		return authMode;
	}

	public int getGssapiMechanisms() {
		return gssapiMechanisms;
	}

	public String getServerCaKey() {
		return serverCaKey;
	}

	public void setAutoReconnect(int autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public void setExpectedHostKey(HostKey expectedHostKey) {
		this.expectedHostKey = expectedHostKey;
	}

	public void setHostKeyPreset(boolean hostKeyPreset) {
		this.hostKeyPreset = hostKeyPreset;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthMode(int authMode) {
		this.authMode = authMode;
	}

	public void setGssapiMechanisms(int gssapiMechanisms) {
		this.gssapiMechanisms = gssapiMechanisms;
	}

	/**
	 * Rebuilds the server algorithm list. The entry compared here is put first only when a CA key
	 * is set and is removed otherwise; the other entries keep their order. Setting the key again
	 * therefore never adds a duplicate of that entry.
	 */
	public void setServerCaKey(String serverCaKey) {
		this.serverCaKey = serverCaKey;
		String[] supported = getServerAlgorithmsArray();
		Vector newAlgorithmList = new Vector();
		if (!StringUtil.isNullOrEmpty(serverCaKey)) {
			newAlgorithmList.add("");
		}
		for (int i = 0; i < supported.length; i++) {
			if (!supported[i].equalsIgnoreCase("")) {
				newAlgorithmList.add(supported[i]);
			}
		}
		String[] algList = new String[newAlgorithmList.size()];
		for (int i = 0; i < newAlgorithmList.size(); i++) {
			algList[i] = (String) newAlgorithmList.get(i);
		}
		setServerAlgorithmsArray(algList);
	}

	public void setFingerprintHashAlgorithm(String fingerprintHashAlgorithm) {
		this.fingerprintHashAlgorithm = fingerprintHashAlgorithm;
	}

	public String getFingerprintHashAlgorithm() {
		return fingerprintHashAlgorithm;
	}

	@Override
	public void reset() {
		super.reset();
		resetState();
	}

	/**
	 * Hook for subclasses, called after reconnectOnce has connected again and cleared retryCount.
	 */
	protected void onReconnectAttempt() {
	}

	/**
	 * Hook for subclasses, called when a reconnection attempt fails while the client is still
	 * disconnected.
	 */
	protected void onDisconnect(int error, String description, int retryCount, int maxRetryCount) {
	}

	protected void reconnectOnce() {
		// Nothing to do if a connection already exists, for example one opened by the caller
		// between keep-alive checks.
		if (isConnected()) {
			return;
		}
		boolean[] cancel = new boolean[] { false };
		// rc is the number of attempts left after this one, or -1 when there is no limit. Example:
		// with maxRetryCount 5 and retryCount 1 this attempt is number 2, and rc = 5 - 1 - 1 = 3.
		int rc = getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - retryCount - 1;
		onKexParams(getRemoteHost(), getRemotePort(), retryCount + 1, rc, getMaxRetryCount(),
				getRetryInterval(), 0, 0, cancel);
		// A listener that sets cancel stops automatic reconnection for good, not just this
		// attempt, because reconnectPending is cleared.
		if (cancel[0]) {
			reconnectPending = false;
			return;
		}
		synchronized (connectionLock) {
			try {
				// setConnected(true) runs the whole handshake, including key exchange and
				// authentication, so any failure along the way ends up in the catch below.
				setConnected(true);
				if (isConnected()) {
					retryCount = 0;
					onReconnectAttempt();
				}
			} catch (Exception e) {
				// Events fire only if the failure left the client disconnected; the exception is
				// rethrown either way so scheduleReconnect can count it.
				if (!isConnected()) {
					onErrorReply(SftpException.codeOf(e), SftpException.messageOf(e));
					onDisconnect(SftpException.codeOf(e), SftpException.messageOf(e),
							retryCount + 1, rc);
				}
				throw new SftpException(e);
			}
		}
	}

	// Retries until MaxRetryCount is reached, waiting RetryInterval seconds between attempts.
	protected void scheduleReconnect() {
		// Prevents a nested attempt when a keep-alive check happens inside reconnectOnce.
		if (reconnecting) {
			return;
		}
		if (getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
			return;
		}
		// Rate limit: nextRetryTime is set in the finally block of every attempt, whether it
		// succeeded or failed.
		if (System.currentTimeMillis() < nextRetryTime) {
			return;
		}
		try {
			reconnecting = true;
			reconnectOnce();
			retryCount = 0;
		} catch (Exception e) {
			retryCount++;
			// An SftpException with code 301 ends automatic reconnection and resets the counter,
			// so a rejected login is not retried again and again.
			boolean wasAuthFailure = 
				e instanceof SftpException && ((SftpException) e).getCode() == 301;
			if (wasAuthFailure) {
				reconnectPending = false;
				retryCount = 0;
			}
		} finally {
			// Example: with maxRetryCount 3, the third failure raises retryCount to 3, so
			// reconnection stops and error 1037 is reported if still disconnected.
			if (reconnectPending && getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
				reconnectPending = false;
				if (!isConnected()) {
					onErrorReply(1037,
							"Reconnection attempts stopped. MaxRetryCount reached.");
				}
			}
			// With the default retryInterval of 5 the next attempt is allowed no sooner than 5000
			// ms from now.
			nextRetryTime = System.currentTimeMillis() + retryInterval * 1000;
			reconnecting = false;
		}
	}

	@Override
	void checkKeepAlive(int timeout) throws SftpException {
		Exception keepAlive = null;
		try {
			super.checkKeepAlive(timeout);
		} catch (Exception ex) {
			keepAlive = ex;
		}
		// Without active auto-reconnect, the keep-alive error is passed on to the caller wrapped
		// in an SftpException.
		if (reconnecting || !reconnectPending || getAutoReconnect() <= 0) {
			if (keepAlive != null) {
				throw new SftpException(keepAlive);
			}
			return;
		}
		// With auto-reconnect active, the error is reported as an event instead of thrown, and the
		// broken transport is reset before reconnecting.
		if (keepAlive != null) {
			onErrorReply(SftpException.codeOf(keepAlive),
					SftpException.messageOf(keepAlive));
			resetTransport();
		}
		synchronized (connectionLock) {
			scheduleReconnect();
		}
	}

	@Override
	protected String configure(ConnectionSetting setting) {
		if (setting.is("UseNone")) {
			if (setting.isGet()) {
				return "" + useNoneAuth;
			} else {
				useNoneAuth = setting.getBoolValue();
			}
		} else if (setting.is("AcceptAnyServerCert")
				|| setting.is("SSHAcceptAnyServerHostKey")) {
			if (setting.isGet()) {
				return "" + isHostKeyPreset();
			} else {
				setHostKeyPreset(setting.getBoolValue());
			}
		} else if (setting.is("SSHAcceptServerHostKeyFingerPrint")) {
			if (setting.isGet()) {
				return acceptedFingerprint;
			} else {
				acceptedFingerprint = setting.getValue();
			}
		} else if (setting.is("SSHAcceptServerCAKey")) {
			if (setting.isGet()) {
				return getServerCaKey();
			} else {
				setServerCaKey(setting.getValue());
			}
		} else if (setting.is("DoNotRepeatAuthMethods")) {
			if (setting.isGet()) {
				return "" + doNotRepeatAuth;
			} else {
				doNotRepeatAuth = setting.getBoolValue();
			}
		} else if (setting.is("ClientSSHVersion")
				|| setting.is("ClientSSHVersionString")) {
			if (setting.isGet()) {
				return getVersionString();
			} else {
				setServerVersion(setting.getValue());
			}
		} else if ((setting.is("ServerSSHVersion")
				|| setting.is("ServerSSHVersionString")) && setting.isGet()) {
			return getServerVersion2();
		} else if (setting.is("KerberosRealm")) {
			if (setting.isGet()) {
				return kerberosRealm;
			} else {
				kerberosRealm = setting.getNullableValue();
			}
		} else if (setting.is("KerberosModuleOptions")) {
			if (setting.isGet()) {
				return kerberosModuleOptions;
			} else {
				kerberosModuleOptions = setting.getValue();
			}
		} else if (setting.is("KerberosKDC")) {
			if (setting.isGet()) {
				return kerberosKdc;
			} else {
				kerberosKdc = setting.getValue();
			}
		} else if (setting.is("AutoSetKerberosProps")) {
			if (setting.isGet()) {
				return "" + autoSetKerberosProps;
			} else {
				autoSetKerberosProps = setting.getBoolValue();
			}
		} else if (setting.is("KerberosDelegation")) {
			if (setting.isGet()) {
				return "" + kerberosDelegation;
			} else {
				kerberosDelegation = setting.getBoolValue();
			}
		} else if (setting.is("GSSAPIMechanisms")) {
			if (setting.isGet()) {
				return "" + getGssapiMechanisms();
			} else {
				setGssapiMechanisms(setting.getIntValue());
			}
		} else if (setting.is("PreferredDHGroupBits")) {
			if (setting.isGet()) {
				return "" + preferredDhGroupBits;
			} else {
				// The stored value is what toGroupBits returns for the input, not necessarily the
				// input itself; sendGroupExchangeInit sends it as the preferred size.
				preferredDhGroupBits = FileSeparator.toGroupBits(setting.getIntValue());
			}
		} else if (setting.is("AllowRejectedSignature")) {
			if (setting.isGet()) {
				return "" + allowRejectedSignature;
			} else {
				allowRejectedSignature = setting.getBoolValue();
			}
		} else if (setting.is("UpdateTerminalSize") && !setting.isGet()) {
			String[] parts = StringUtil.split(setting.getValue(), ",");
			if (parts.length == 4) {
				updateTerminalSize(getChannel(parts[0]),
						(int) StringUtil.parseLong(parts[1]),
						(int) StringUtil.parseLong(parts[2]),
						compareText(parts[3], "true") == 0);
			}
		} else if (setting.is("SignedSSHCert")) {
			if (setting.isGet()) {
				return "" + signedSshCert;
			} else {
				signedSshCert = setting.getValue();
			}
		} else if (setting.is("SSHPubKeyAuthSigAlgorithms")) {
			if (setting.isGet()) {
				return "" + signatureAlgorithms;
			} else {
				signatureAlgorithms = setting.getNullableValue();
			}
		} else if (setting.is("PasswordPrompt")) {
			if (setting.isGet()) {
				return passwordPrompt;
			} else {
				passwordPrompt = setting.getValue();
			}
		} else if (setting.is("AutoReconnect")) {
			if (setting.isGet()) {
				return "" + autoReconnect;
			} else {
				autoReconnect = setting.getIntValue();
			}
		} else if (setting.is("MaxRetryCount")) {
			if (setting.isGet()) {
				return "" + maxRetryCount;
			} else {
				maxRetryCount = setting.getIntValue();
			}
		} else if (setting.is("RetryInterval")) {
			if (setting.isGet()) {
				return "" + retryInterval;
			} else {
				retryInterval = setting.getIntValue();
			}
		} else if (setting.is("SSHFingerprintHashAlgorithm")) {
			if (setting.isGet()) {
				return getFingerprintHashAlgorithm();
			} else {
				setFingerprintHashAlgorithm(setting.getValue());
			}
		} else if (setting.is("EnablePageantAuth")) {
			if (setting.isGet()) {
				return "" + enablePageantAuth;
			} else {
				enablePageantAuth = setting.getIntValue();
			}
		} else if (setting.is("FallbackKeyboardAuth")) {
			if (setting.isGet()) {
				return "" + fallbackKeyboardAuth;
			} else {
				fallbackKeyboardAuth = setting.getBoolValue();
			}
		} else if (setting.is("WaitForServerDisconnect")) {
			if (setting.isGet()) {
				return "" + waitForServerDisconnect;
			} else {
				waitForServerDisconnect = setting.getBoolValue();
			}
		} else if (setting.is("WaitForChannelClose")) {
			if (setting.isGet()) {
				return "" + waitForChannelClose;
			} else {
				waitForChannelClose = setting.getBoolValue();
			}
		} else if (setting.is("TryAllAvailableAuthMethods")) {
			if (setting.isGet()) {
				return "" + tryAllAuthMethods;
			} else {
				tryAllAuthMethods = setting.getBoolValue();
			}
		} else if (setting.is("SSHFingerPrintMD5") && setting.isGet()) {
			if (fingerprintKey != null) {
				return fingerprintKey.getFingerprint("");
			}
		} else if (setting.is("SSHFingerPrintSHA1") && setting.isGet()) {
			if (fingerprintKey != null) {
				return fingerprintKey.getFingerprint("SHA1");
			}
		} else if (setting.is("SSHFingerPrintSHA256") && setting.isGet()) {
			if (fingerprintKey != null) {
				return fingerprintKey.getFingerprint("SHA256");
			}
		} else {
			return super.configure(setting);
		}
		return "";
	}

	public void connectTo(String host, int port) {
		// Host and port are set before connecting because resetAlgorithms and the Kerberos path
		// read them.
		synchronized (connectionLock) {
			try {
				setRemoteHost(host);
				setRemotePort(port);
				setConnected(true);
				initializeSession();
			} finally {
				// The finally block runs even if connecting throws, so with AutoReconnect 2 a
				// failed first connect still leaves reconnection pending.
				if (getAutoReconnect() == 2) {
					reconnectPending = true;
				}
				finishOperation();
			}
		}
	}

	@Override
	public void setConnected(boolean connect) {
		synchronized (connectionLock) {
			if (connect) {
				// Error 104 is thrown instead of reconnecting silently; the caller must disconnect
				// first.
				if (isConnected()) {
					throw new SftpException(
							104,
							"Already connected. If you want to reconnect, close the current connection first.");
				}
				try {
					resetAlgorithms();
					// Reached only after resetAlgorithms has completed the handshake and
					// authentication, so reconnectPending marks a connection that was once fully
					// established.
					reconnectPending = true;
				} catch (Exception e) {
					super.setConnected(false);
					// SftpExceptions keep their code; any other exception becomes code 1036 with
					// its message after "SSH connection failed: ".
					if (e instanceof SftpException) {
						throw new SftpException(e);
					}
					String msg = "SSH connection failed: "
							+ SftpException.messageOf(e);
					throw new SftpException(e, 1036, msg);
				}
			} else {
				if (!isConnected()) {
					return;
				}
				// A deliberate disconnect clears reconnectPending first, so the keep-alive check
				// will not reopen the connection.
				reconnectPending = false;
				loggingOff = true;
				try {
					Hashtable channels = getChannels();
					KeyEnumerator en = CollectionUtil.keys(channels);
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						// Errors from closing one channel are ignored so the rest of the channels
						// still get closed.
						try {
							SshChannel channel = (SshChannel) CollectionUtil
									.get(channels, key);
							channel.close();
						} catch (Exception e) {
						}
					}
					// Sends a disconnect with reason code 11 and the text "logoff"; the optional
					// waits below happen afterwards.
					sendDisconnect(11, "logoff");
					// beginOperation and finishOperation are paired only when waitEnabled is set,
					// but the channel-close loop runs whenever waitForChannelClose is true.
					boolean waitForEvent = waitEnabled
							&& (waitForChannelClose || waitForServerDisconnect);
					try {
						if (waitForEvent) {
							beginOperation();
						}
						if (waitForChannelClose) {
							while (isConnected() && CollectionUtil.size(channels) > 0) {
								waitForEvent();
							}
						}
					} finally {
						// The channel table is cleared even if waiting failed, so no stale
						// channels remain for the next connection.
						channels.clear();
						// If waitForServerDisconnect is set, the connection is ended only by the
						// server closing it; super.setConnected(false) is not called on that path.
						if (waitForServerDisconnect) {
							while (isConnected()) {
								waitForEvent();
							}
						} else {
							super.setConnected(false);
						}
						if (waitForEvent) {
							finishOperation();
						}
					}
				} finally {
					loggingOff = false;
				}
			}
		}
	}

	@Override
	protected void resetAlgorithms() {
		resetTransport();
		serverHostKey = null;
		setServerVersion(versionString);
		setExpectedHostKeyFlag(true);
		super.startTransport(true, true);
		super.resetAlgorithms();
		authenticateUser("ssh-connection");
		finishOperation();
	}

	public void disconnect() {
		setConnected(false);
	}

	public void resetKeys() {
		doKeyExchange();
	}

	/**
	 * Returns the new channel's local id as a decimal string; forward and startService take that
	 * string to find the channel again.
	 */
	public String execute(String command) {
		SshChannel channel = openChannel(command, null);
		return "" + channel.getLocalId();
	}

	public String executeChannel(String openType, int flags, String command,
			int timeout) {
		SshChannel channel = openTcpChannel(openType, flags, command, timeout);
		return "" + channel.getLocalId();
	}

	/**
	 * Looks up the channel by its id string and opens a terminal on it; the sixth argument is
	 * passed as the encoded terminal modes.
	 */
	public void forward(String sessionId, String term, int rows, int columns, boolean wait, String endFlags) {
		SshChannel channel = getChannel(sessionId);
		openTerminal(channel, term, rows, columns, wait, endFlags);
	}

	public void startService(String sessionId, String serviceType,
			String serviceName) {
		SshChannel channel = getChannel(sessionId);
		startChannelService(channel, serviceType, serviceName);
	}

	@Override
	protected void initChannelsHook() {
		setDefaultPort(22);
	}

	@Override
	protected String negotiateAlgorithm(String[] serverList, String[] clientList) {
		return selectAlgorithm(serverList, clientList);
	}

	@Override
	public void setDhModulus(BigInteger value) {
		// Stores the value in dhClientPublic, which handleDhGroupReply sends to the server.
		dhClientPublic = value;
	}

	public void setDhPrime(BigInteger value) {
		// Stores the value in dhServerPublic, which computeSharedKey raises to dhPrivate when ECDH
		// is not used.
		dhServerPublic = value;
	}

	public void setExchangeHash(byte[] value) {
		// Stores the value in clientEphemeralKey; sendEcdhInit passes the client ECDH public value
		// here.
		clientEphemeralKey = value;
	}

	public void setClientRandom(byte[] value) {
		// Stores the value in serverEphemeralKey, which computeSharedKey turns into the peer key
		// for ECDH agreement.
		serverEphemeralKey = value;
	}

	/**
	 * Used when useDhProvider is set. ECDH agrees a secret with a peer key built from the local
	 * curve parameters and the server's ephemeral bytes; otherwise DiffieHellman.computeSecret is
	 * used. Either way the bytes become a non-negative BigInteger.
	 */
	private void computeDhSecret() {
		if (FileSeparator.isEcdhKex(kexAlgorithm)) {
			byte[] value = null;
			EcKeyPair otherKey = new EcKeyPair(
					ecdhKeyPair.params, serverEphemeralKey);
			try {
				value = CryptoUtils.agreeSecret(ecdhKeyPair,
						otherKey);
			} catch (Exception e) {
				// An ECDH failure is reported as error 1038 through onErrorReply, not thrown,
				// unlike the DH branch below.
				onErrorReply(1038, SftpException.messageOf(e));
			}
			sharedSecret = new BigInteger(1, value);
		} else {
			try {
				sharedSecret = new BigInteger(1, DiffieHellman.computeSecret(dhPrivate, dhServerPublic,
						dhPrime, dhGenerator));
			} catch (Exception e) {
				throw new SftpException(1038,
						"Diffie Hellman failed. " + e.getMessage());
			}
		}
	}

	@Override
	public void computeSharedKey() {
		// Two routes give the same kind of result: computeDhSecret through the DiffieHellman
		// helper, or a direct modPow of the server's public value to dhPrivate modulo dhPrime.
		if (useDhProvider) {
			computeDhSecret();
		} else {
			if (FileSeparator.isEcdhKex(kexAlgorithm)) {
				byte[] value = null;
				EcKeyPair otherKey = new EcKeyPair(
						ecdhKeyPair.params, serverEphemeralKey);
				try {
					value = CryptoUtils.agreeSecret(ecdhKeyPair,
							otherKey);
				} catch (Exception e) {
					onErrorReply(1038, SftpException.messageOf(e));
				}
				sharedSecret = new BigInteger(1, value);
			} else {
				sharedSecret = dhServerPublic.modPow(dhPrivate, dhPrime);
			}
		}
	}

	@Override
	public void sendVersionString(String value) {
		sentVersion = value;
	}

	@Override
	public void readVersionString(String value) {
		receivedVersion = value;
	}

	public String getServerVersion2() {
		return receivedVersion;
	}

	@Override
	public void setClientKexInit(byte[] value) {
		clientKexInit = value;
	}

	@Override
	public void setServerKexInit(byte[] value) {
		serverKexInit = value;
	}

	@Override
	protected void startKeyExchange(NtlmWriter reply) {
		super.startKeyExchange(reply);
		if (FileSeparator.isGroupExchangeKex(kexAlgorithm)) {
			sendGroupExchangeInit();
		} else if (FileSeparator.isEcdhKex(kexAlgorithm)) {
			sendEcdhInit();
		} else {
			initDhGroup();
			logInfo("Sending Diffie-Hellman key exchange initialization request.");
			NtlmWriter payload = newPacket((byte) 30);
			payload.writeBytes(getDhE().toByteArray());
			sendPacket(payload, true);
		}
	}

	protected void sendGroupExchangeInit() {
		logInfo("Sending Diffie-Hellman Group key exchange initialization request.");
		NtlmWriter payload = newPacket((byte) 34);
		// Minimum, preferred and maximum group sizes in bits, in that order; the preferred size
		// comes from the PreferredDHGroupBits setting.
		payload.writeInt(1024);
		payload.writeInt(preferredDhGroupBits);
		payload.writeInt(8192);
		sendPacket(payload, true);
	}

	protected void sendEcdhInit() {
		logInfo("Sending ECDH key exchange initialization request.");
		try {
			NtlmWriter payload = newPacket((byte) 30);
			KeyGenParams params = CryptoUtils.newKeyGenParams("");
			// Each algorithm name picks both a curve index and the matching hash; an algorithm
			// name not listed leaves the params and kexHash as they were.
			if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
				CryptoUtils.setCurve(params,
						0);
				kexHash = CryptoUtils.getDigest("SHA256");
			} else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
				CryptoUtils.setCurve(params,
						1);
				kexHash = CryptoUtils.getDigest("SHA384");
			} else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
				CryptoUtils.setCurve(params,
						2);
				kexHash = CryptoUtils.getDigest("SHA512");
			} else if (kexAlgorithm.equals("curve25519-sha256")
					|| kexAlgorithm.equals("")) {
				CryptoUtils.setCurve(params,
						5);
				kexHash = CryptoUtils.getDigest("SHA256");
			}
			ecdhKeyPair = (EcKeyPair) CryptoUtils.generateKeyPair(params, true);
			byte[] clientPublicValueBytes = EMPTY_BYTES;
			boolean curve25519 = kexAlgorithm.equals("curve25519-sha256")
					|| kexAlgorithm.equals("");
			// Curve25519 sends the raw public bytes; the other curves send encodePublic(false).
			if (curve25519) {
				clientPublicValueBytes = ecdhKeyPair.publicBytes;
			} else {
				clientPublicValueBytes = ecdhKeyPair
						.encodePublic(false);
			}
			setExchangeHash(clientPublicValueBytes);
			payload.writeBytes(clientPublicValueBytes);
			sendPacket(payload, true);
		} catch (CommandException e) {
			throw new SftpException(1038, SftpException.messageOf(e));
		}
	}

	protected void handleDhGroupReply(NtlmWriter packet) {
		// The server's group: prime p and then generator g, each read as an unsigned integer.
		dhPrime = new BigInteger(1, packet.readBytes());
		dhGenerator = new BigInteger(1, packet.readBytes());
		int groupLength = dhPrime.bitLength();
		try {
			// The group-exchange variant compared here hashes with SHA-256; any other variant uses
			// SHA-1. A failure to get the digest is reported as 1034.
			if (kexAlgorithm.equals(FileSeparator.KEX_DH_GEX_SHA256)) {
				kexHash = CryptoUtils.getDigest("SHA256");
			} else {
				kexHash = CryptoUtils.getDigest("SHA1");
			}
		} catch (CommandException e) {
			String msg = "Cannot set diffie-hellman group: "
					+ SftpException.messageOf(e);
			throw new SftpException(1034, msg);
		}
		// The private exponent gets as many random bytes as the prime has whole bytes; for a
		// 2048-bit prime that is 256 bytes.
		setDhX(new BigInteger(1, CryptoUtils.randomBytes(groupLength / 8)));
		logInfo("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of "
				+ groupLength + " bits.");
		NtlmWriter payload = newPacket((byte) 32);
		payload.writeBytes(dhClientPublic.toByteArray());
		sendPacket(payload, true);
	}

	/**
	 * Handles the server's key-exchange reply. It parses the host key, decides whether to accept
	 * it (first exchange) or checks it matches (re-exchange), reads the server's ephemeral value,
	 * verifies the signature over the exchange hash, derives keys and may send new keys. Any
	 * rejection throws before keys are derived.
	 */
	protected void makeExtended(NtlmWriter packet) {
		logInfo("Verifying server's Diffie-Hellman key exchange response.");
		byte[] serverHostKeyBytes = packet.readBytes();
		setExchangeC(serverHostKeyBytes);
		byte[] caKey = EMPTY_BYTES;
		HostKey hostKey = null;
		boolean certValid = false;
		String hostKeyFp = "";
		String hostKeyFpSha1 = "";
		String certFp = null;
		if (serverHostKeyAlgorithm.equalsIgnoreCase("")) {
			// For the algorithm name compared above, the blob is a signed host key:
			// parseSignedHostKey returns the plain key, the signing CA key and whether the checks
			// passed.
			Hashtable signedHostKey = parseSignedHostKey(serverHostKeyBytes);
			hostKey = new HostKey(
					10, (byte[]) CollectionUtil
							.get(signedHostKey, "HostKey"), "", "");
			caKey = (byte[]) CollectionUtil.get(signedHostKey, "CAKey");
			certValid = StringUtil.equalsIgnoreCase("true", (String) CollectionUtil.get(signedHostKey,
					"Result"));
		} else {
			if (isCertificateKeyAlgorithm(serverHostKeyAlgorithm)) {
				hostKey = new HostKey(serverHostKeyBytes);
				// For certificate algorithms, the certificate's subject and issuer are passed to
				// onHostKeyVerify in the two fingerprint slots.
				hostKeyFp = hostKey.getCertSubject();
				hostKeyFpSha1 = hostKey.getCertIssuer();
			} else {
				hostKey = new HostKey(10,
						serverHostKeyBytes, "", "");
			}
		}
		if (serverHostKey == null) {
			serverHostKey = hostKey;
			boolean[] accepted = new boolean[] { hostKeyPreset };
			if (expectedHostKey != null) {
				PublicKey xmlKey = expectedHostKey.getPublicKey();
				PublicKey receivedKey = serverHostKey.getPublicKey();
				// If both keys are available, their equality replaces the preset value, so a
				// mismatch rejects the key even when any host key is accepted.
				if (xmlKey != null && receivedKey != null) {
					accepted[0] = xmlKey.equals(receivedKey);
				}
			}
			String fp = serverHostKey.getFingerprint(getFingerprintHashAlgorithm());
			// Fingerprints are compared first with the configured hash, then with the other
			// hashes, skipping the configured one. Example: with SHA256 configured and only a SHA1
			// fingerprint listed, the first pass fails and the second pass matches on SHA1.
			if (acceptedFingerprint != null && acceptedFingerprint.length() > 0) {
				String[] fpParts = StringUtil.tokenize(acceptedFingerprint, ",", true, false);
				if (fpParts != null && fpParts.length > 0) {
					for (int i = 0; !accepted[0] && i < fpParts.length; ++i) {
						accepted[0] |= fp.equalsIgnoreCase(fpParts[i]);
					}
					if (!accepted[0]) {
						String[] fpTypes = new String[] { "SHA256", "SHA1", "" };
						for (int i = 0; i < fpTypes.length; ++i) {
							if (StringUtil.equalsIgnoreCase(fpTypes[i], getFingerprintHashAlgorithm())) {
								continue;
							}
							String altFp = serverHostKey.getFingerprint(fpTypes[i]);
							for (int j = 0; !accepted[0] && j < fpParts.length; j++) {
								accepted[0] |= altFp.equalsIgnoreCase(fpParts[j]);
							}
							if (accepted[0]) {
								break;
							}
						}
					}
				}
			}
			// Falls back to CA trust: a signed host key whose checks passed is accepted if its CA
			// key equals the key from the SSHAcceptServerCAKey setting.
			if (!accepted[0] && certValid && caKey.length > 0 && !StringUtil.isNullOrEmpty(serverCaKey)) {
				byte[] caKeyParts = parseSignedCert(serverCaKey, null);
				accepted[0] = StringUtil.bytesEqual(caKey, caKeyParts);
			}
			certFp = "";
			if (isCertificateKeyAlgorithm(serverHostKeyAlgorithm)) {
				String[] fpOut = new String[1];
				String[] descOut = new String[1];
				boolean certAccepted = false;
				try {
					int certResult = CertUtil.validate(
							serverHostKey, new Vector(), "", "", 0, "", "",
							fpOut, descOut);
					certAccepted = certResult == 0;
				} catch (Exception e) {
				}
				// For certificate algorithms the CertUtil result alone decides, replacing every
				// earlier outcome; a thrown validation error counts as rejection.
				accepted[0] = certAccepted;
				if (!StringUtil.isNullOrEmpty(descOut[0])) {
					certFp = descOut[0];
				}
			}
			fingerprintKey = serverHostKey;
			// The listener sees the current decision in accepted and may change it; the key is
			// rejected with 1030 only if the result is still false afterwards.
			onHostKeyVerify(serverHostKeyBytes, 
					fp, serverHostKeyAlgorithm, hostKeyFp, hostKeyFpSha1, certFp, accepted);
			fingerprintKey = null;
			if (!accepted[0]) {
				String msg = "Server's host key has been rejected by user.";
				throw new SftpException(1030, msg);
			}
		} else {
			logInfo("Verifying that server's host key matches original.");
			PublicKey ourKey = hostKey.getPublicKey();
			PublicKey theirKey = serverHostKey.getPublicKey();
			boolean valid = false;
			if (ourKey != null && theirKey != null) {
				valid = ourKey.equals(theirKey);
			}
			if (!valid) {
				String msg = "Server's host key was different during key renegotiation.";
				throw new SftpException(1030, msg);
			}
			logInfo("Verified server's host key matched original.");
		}
		// The server's ephemeral value must be stored before computeExchangeHash runs; ECDH stores
		// it as bytes, DH as an unsigned integer.
		if (FileSeparator.isEcdhKex(kexAlgorithm)) {
			setClientRandom(packet.readBytes());
		} else {
			setDhPrime(new BigInteger(1, packet.readBytes()));
		}
		byte[] sigM = packet.readBytes();
		computeExchangeHash();
		String aKty = serverHostKeyAlgorithm.equals("") ? "ssh-rsa"
				: serverHostKeyAlgorithm;
		// The host key signature is checked against getSessionId() after the exchange hash is
		// computed; failure throws 1031 and no keys are derived.
		boolean hostKeyVerified = verifySignature(serverHostKey, aKty, sigM,
				getSessionId());
		if (!hostKeyVerified) {
			String msg = "Cannot verify server host key.";
			throw new SftpException(1031, msg);
		}
		logInfo("Diffie-Hellman key exchange complete. Calculating key sets.");
		deriveKeys();
		// When deferNewKeys is set, new keys are not sent here and initCompression is left for
		// later.
		if (!deferNewKeys) {
			initCompression();
		}
	}

	@Override
	protected void initCompression() {
		logInfo("Sending new key packet to server. Setting client keys.");
		// Message 21 is sent before the client keys are switched, so the message itself still goes
		// out under the old keys.
		sendPacket(newPacket((byte) 21), true);
		setClientKeys(clientCipher, clientKey, clientIv, clientMac,
				clientMacKey, clientCompression);
	}

	@Override
	protected void receiveNewKeys() throws SftpException {
		logInfo("Received new key packet from server. Setting server keys.");
		super.setServerKeys(serverCipher, serverKey, serverIv, serverMac,
				serverMacKey, serverCompression);
	}

	private String selectSigningAlgorithm() {
		// A comma is always appended, so the configured list ends in a separator; a null setting
		// leaves only the separator.
		String sigAlgs = ",";
		if (signatureAlgorithms != null) {
			sigAlgs = signatureAlgorithms + sigAlgs;
		}
		String[] sigAlgList = StringUtil.tokenize(sigAlgs, ",", true, true);
		for (int i = 0; i < sigAlgList.length; ++i) {
			String sigAlg = sigAlgList[i].trim();
			// getHostCertKeyType picks which names can match; with no configured list the first
			// token returns that type's default. Example: for type 1 and the list
			// "rsa-sha2-512,ssh-rsa", the first token returns "rsa-sha2-512".
			if (getHostCertKeyType() == 1) {
				if (StringUtil.isNullOrEmpty(signatureAlgorithms)
						|| StringUtil.equalsIgnoreCase(sigAlg, "ssh-rsa")) {
					return "ssh-rsa";
				}
				if (StringUtil.equalsIgnoreCase(sigAlg, "rsa-sha2-256")) {
					return "rsa-sha2-256";
				}
				if (StringUtil.equalsIgnoreCase(sigAlg, "rsa-sha2-512")) {
					return "rsa-sha2-512";
				}
				if (StringUtil.equalsIgnoreCase(sigAlg, "")) {
					return "";
				}
				if (StringUtil.equalsIgnoreCase(sigAlg, "")) {
					return "";
				}
			}
			if (getHostCertKeyType() == 2
					&& (StringUtil.isNullOrEmpty(signatureAlgorithms)
							|| StringUtil.equalsIgnoreCase(sigAlg, ""))) {
				return "";
			}
			if (getHostCertKeyType() == 3
					&& (StringUtil.isNullOrEmpty(signatureAlgorithms)
							|| StringUtil.equalsIgnoreCase(sigAlg, "ecdsa-sha2-nistp256")
							|| StringUtil.equalsIgnoreCase(sigAlg, "ecdsa-sha2-nistp384")
							|| StringUtil.equalsIgnoreCase(sigAlg, "ecdsa-sha2-nistp521"))) {
				// The ECDSA algorithm name is taken from the client key blob
				byte[] keyBlob = getPublicKeyBlob(getHostCert());
				return new NtlmWriter(keyBlob).readString();
			}
			if (getHostCertKeyType() == 4
					&& (StringUtil.isNullOrEmpty(signatureAlgorithms)
							|| StringUtil.equalsIgnoreCase(sigAlg, "ssh-ed448"))) {
				return "ssh-ed448";
			}
			if (getHostCertKeyType() == 4
					&& (StringUtil.isNullOrEmpty(signatureAlgorithms)
							|| StringUtil.equalsIgnoreCase(sigAlg, "ssh-ed25519"))) {
				return "ssh-ed25519";
			}
			if (getHostCertKeyType() == 1
					&& !getHostCert().isKeyOnly()
					&& StringUtil.equalsIgnoreCase(sigAlg, "x509v3-sign-rsa")) {
				return "x509v3-sign-rsa";
			}
			if (getHostCertKeyType() == 2
					&& !getHostCert().isKeyOnly()
					&& StringUtil.equalsIgnoreCase(sigAlg, "")) {
				return "";
			}
		}
		// No token fit the key type; error 1032 names the configured list, or says nothing valid
		// was found if the list is empty.
		if (StringUtil.isNullOrEmpty(signatureAlgorithms)) {
			String msg = "Cannot find a valid client signing algorithm.";
			throw new SftpException(1032, msg);
		}
		String msg2 = "The client signing algorithm is not available: " + signatureAlgorithms;
		throw new SftpException(1032, msg2);
	}

	/**
	 * Runs the user-auth exchange. It asks the server for its method list, then keeps trying
	 * publickey, GSSAPI, password or keyboard-interactive until a reply of type 52 arrives.
	 * Credentials and the listener prompts supply the data, and mechTried stops methods from
	 * repeating when doNotRepeatAuth is set.
	 */
	protected void authenticateUser(String serviceName) {
		requestService("ssh-userauth");
		logInfo("Authenticating user for service \"" + serviceName
				+ "\".");
		NtlmWriter payload = newPacket((byte) 50);
		payload.writeEncodedString(userName, "UTF8");
		payload.writeEncodedString(serviceName, "US-ASCII");
		if (useNoneAuth) {
			payload.writeEncodedString("none", "US-ASCII");
		} else {
			// Without the "none" query, the first request names an empty method; the server's
			// failure reply still carries the method list read below.
			payload.writeString("");
			payload.writeBoolean(false);
		}
		logInfo("Requesting user's authentication mechanism list from SSH host.");
		NtlmWriter reply = sendRequest(payload, new byte[] {});
		String authMechanisms = "";
		// A type-52 reply to the first query means no authentication is needed, so the method loop
		// is skipped.
		if (getPacketType(reply) != 52) {
			authMechanisms = reply.readString();
		}
		// Indexes 2 to 5 track password, publickey, keyboard-interactive and GSSAPI attempts; each
		// is set only when doNotRepeatAuth is true.
		boolean[] mechTried = new boolean[7];
		mechTried[0] = true;
		boolean banner = false;
		while (getPacketType(reply) != 52) {
			String[] mechs = StringUtil.split(authMechanisms,
					",");
			String authName = "Anonymous";
			NtlmWriter authPayload = null;
			authPayload = newPacket((byte) 50);
			authPayload.writeEncodedString(userName, "UTF8");
			authPayload.writeEncodedString(serviceName, "US-ASCII");
			if (getAuthMode() == 6) {
				logInfo("Attempting custom authentication.");
				// Custom mode hands each server message to onAuthInfo and sends back the
				// listener's reply, until a reply of type 51 or 52 ends the exchange.
				while (true) {
					String[] message = new String[] { toCustomAuthMessage(reply
							.toByteArray()) };
					onAuthInfo(message);
					NtlmWriter cusReply = new NtlmWriter();
					cusReply.writeInt(0);
					cusReply.writeByteValue(0);
					cusReply.writeRaw(fromCustomAuthMessage(message[0]));
					reply = sendRequest(cusReply, EMPTY_BYTES);
					if (getPacketType(reply) == 52
							|| getPacketType(reply) == 51) {
						break;
					}
				}
			} else if (StringUtil.contains(mechs, "publickey")
					&& getHostCertKeyType() != 0
					&& !mechTried[3]) {
				authName = "Public key";
				logInfo("Attempting public key authentication.");
				byte[] method = EMPTY_BYTES;
				String authMethod = "";
				// A configured signed certificate replaces the key blob and algorithm taken from
				// the client key; a parse failure is logged and an empty blob is still sent.
				if (!StringUtil.isNullOrEmpty(signedSshCert)) {
					String[] methodArr = new String[1];
					method = parseSignedCert(signedSshCert,
							methodArr);
					authMethod = methodArr[0];
					if (method.length == 0) {
						logInfo("Failed to parse 'SignedSSHCert': \""
								+ signedSshCert + "\".");
					}
				} else {
					authMethod = selectSigningAlgorithm();
					method = getClientKeyBlob(authMethod);
				}
				authPayload.writeEncodedString("publickey", "US-ASCII");
				// First asks whether the key is acceptable without signing; only a type-60 answer
				// leads to the signed request below.
				authPayload.writeBoolean(false);
				authPayload.writeString(authMethod);
				authPayload.writeBytes(method);
				reply = sendRequest(authPayload, new byte[] {});
				if (getPacketType(reply) == 60) {
					NtlmWriter publicPayload = newPacket((byte) 50);
					publicPayload.writeEncodedString(userName, "UTF8");
					publicPayload.writeEncodedString(serviceName, "US-ASCII");
					publicPayload.writeEncodedString("publickey", "US-ASCII");
					publicPayload.writeBoolean(true);
					publicPayload.writeString(authMethod);
					publicPayload.writeBytes(method);
					NtlmWriter signData = new NtlmWriter();
					// The data signed is the first session id followed by the signed request's
					// payload, starting at offset 5 of the packet buffer.
					signData.writeBytes(getFirstSessionId());
					signData.writeRaw(publicPayload.toByteArrayFrom(5));
					addSignature(publicPayload, signData.toByteArray(), authMethod);
					reply = sendRequest(publicPayload, new byte[] {});
					// With allowRejectedSignature, a failure reply whose final byte is 0 (the
					// partial flag is false) is replaced by a type-52 packet and counted as
					// success.
					if (getPacketType(reply) == 51
							&& allowRejectedSignature
							&& reply.byteAt(reply.length() - 1) == 0) {
						reply = newPacket((byte) 52);
					}
				}
				if (doNotRepeatAuth) {
					mechTried[3] = true;
				}
			} else if (gssapiAvailable
					&& StringUtil.contains(mechs,
							"gssapi-with-mic")
					&& getAuthMode() == 5
					&& !mechTried[5]) {
				authName = "";
				logInfo("Attempting GSS-API with MIC authentication.");
				authPayload.writeEncodedString("gssapi-with-mic", "US-ASCII");
				String[] methodArr = FileSeparator.getGssMechanisms(1);
				authPayload.writeInt(methodArr.length);
				for (int i = 0; i < methodArr.length; i++) {
					OidValue mechOid = new OidValue();
					mechOid.setValue(methodArr[i]);
					authPayload.writeBytes(mechOid.getEncoded());
				}
				reply = sendRequest(authPayload, new byte[] {});
				if (getPacketType(reply) == 60) {
					int gssapiMechanism = 1;
					// Credential acquisition uses Kerberos, with the service principal defaulting
					// to "host/" plus the remote host when none is set.
					String kerberosRealm = this.kerberosRealm;
					String serviceprincipal = getServicePrincipal();
					if (gssapiMechanism == 1
							&& (serviceprincipal == null || serviceprincipal
									.length() == 0)) {
						serviceprincipal = "host/" + getRemoteHost();
					}
					if (gssapiMechanism == 1) {
						logInfo("Acquiring client Kerberos credentials with service principal '"
								+ serviceprincipal + "'.");
					}
					final NtlmWriter micPacket = new NtlmWriter();
					micPacket.writeBytes(getFirstSessionId());
					micPacket.writeByte((byte) 50);
					micPacket.writeEncodedString(userName, "UTF8");
					micPacket.writeEncodedString(serviceName, "US-ASCII");
					micPacket.writeString("gssapi-with-mic");
					final NtlmWriter[] replies = new NtlmWriter[1];
					// Starts as a type-51 packet, so if the authenticator never sends a token or
					// MIC the loop sees a failure-type reply.
					replies[0] = newPacket((byte) 51);
					GssApiAuthenticator.authenticate(new GssApiAuthenticator() {

						@Override
						public void log(String message) {
							SshClient.this.logDebugLine(message);
						}

						@Override
						public byte[] exchangeToken(byte[] value) {
							// A null token ends the exchange; a reply other than type 61 also
							// returns null, which ends the exchange with replies[0] holding the
							// server's answer.
							if (value == null) {
								return null;
							}
							NtlmWriter response = newPacket((byte) 61);
							response.writeBytes(value);
							replies[0] = SshClient.this
									.sendRequest(response, new byte[] {});
							if (getPacketType(replies[0]) != 61) {
								logInfo("GSSAPI-WITH-MIC authentication failed - invalid server response");
								return null;
							}
							byte[] serverToken = replies[0]
									.readBytes();
							logInfo("Calling initSecContext."
									+ (serverToken != null ? " Server Token has "
											+ serverToken.length
											+ " bytes."
											: ""));
							return serverToken;
						}

						@Override
						public void onUserName(String message) {
							logInfo("Authenticating with username '"
									+ message + "'.");
						}

						@Override
						public byte[] getMicData() {
							logInfo("Signing GSSAPI MIC packet.");
							// The MIC covers the first session id, request type 50, user, service
							// and method name, in that order.
							return micPacket.toByteArray();
						}

						@Override
						public void sendMic(byte[] data) {
							NtlmWriter micReplay = newPacket((byte) 66);
							micReplay.writeBytes(data);
							replies[0] = SshClient.this
									.sendRequest(micReplay, new byte[] {});
						}
					}, getUserName(),
							null, getPassword(), serviceprincipal,
							kerberosModuleOptions, kerberosRealm, kerberosKdc,
							autoSetKerberosProps);
					reply = replies[0];
				}
				if (doNotRepeatAuth) {
					mechTried[5] = true;
				}
			} else if (StringUtil.contains(mechs, "password")
					&& password != null && password.length() > 0
					&& !mechTried[2]) {
				authName = "Password";
				logInfo("Attempting password authentication.");
				// banner is set only by the one-time password retry below; in that case the stored
				// password is replaced by a new prompt answer before sending.
				if (banner) {
					String[] newPassword = new String[] { "" };
					onPasswordPrompt("",
							"Please enter the password.", "Password: ",
							newPassword, true);
					password = newPassword[0] == null ? "" : newPassword[0];
				}
				authPayload.writeEncodedString("password", "US-ASCII");
				authPayload.writeBoolean(false);
				authPayload.writeEncodedString(password, "UTF8");
				reply = sendRequest(authPayload, new byte[] {});
				// A type-60 reply asks for a password change. The old and new passwords are sent
				// with the flag true, and the new one is kept unless the server replies with a
				// failure.
				if (getPacketType(reply) == 60) {
					logInfo("SSHHost has requested that the user change their password.");
					String[] newPassword = new String[] { "" };
					onPasswordPrompt("",
							"Please enter a new password.",
							"New password: ", newPassword, true);
					if (newPassword[0] == null) {
						newPassword[0] = "";
					}
					logInfo("Requesting new user password.");
					authPayload = newPacket((byte) 50);
					authPayload.writeEncodedString(userName, "UTF8");
					authPayload.writeEncodedString(serviceName, "US-ASCII");
					authPayload.writeEncodedString("password", "US-ASCII");
					authPayload.writeBoolean(true);
					authPayload.writeEncodedString(password, "UTF8");
					authPayload.writeEncodedString(newPassword[0], "UTF8");
					reply = sendRequest(authPayload, new byte[] {});
					if (getPacketType(reply) != 51) {
						password = newPassword[0];
					}
				}
				if (doNotRepeatAuth) {
					mechTried[2] = true;
				}
			} else if (StringUtil.contains(mechs,
					"keyboard-interactive")
					&& !mechTried[4]) {
				authName = "Keyboard-Interactive";
				logInfo("Attempting keyboard-interactive authentication.");
				authPayload.writeEncodedString(
						"keyboard-interactive", "US-ASCII");
				authPayload.writeString("");
				authPayload.writeString("");
				reply = sendRequest(authPayload, new byte[] {});
				// Each type-60 info request is answered in one response. With count 0 the listener
				// is still told once, and a response with no answers is sent.
				while (getPacketType(reply) == 60) {
					String instruction = reply.readString();
					String name = reply.readString();
					reply.readString();
					int count = reply.readInt();
					String[] promptVal = new String[] { "" };
					authPayload = newPacket((byte) 61);
					authPayload.writeInt(count);
					if (count == 0) {
						onPasswordPrompt(instruction,
								name, "", promptVal, false);
					} else {
						for (int i = 0; i < count; i++) {
							String prompt = reply.readString();
							boolean echo = reply.readBoolean();
							// Example: with passwordPrompt "*password*", the prompt "Password: "
							// becomes "password:" and matches, so the stored password is offered
							// first; the listener may still replace it.
							if (GlobMatcher.matches(
									prompt.toLowerCase().trim(),
									passwordPrompt.toLowerCase())) {
								promptVal[0] = password;
							}
							onPasswordPrompt(instruction,
									name, prompt, promptVal, echo);
							if (promptVal[0] == null) {
								promptVal[0] = "";
							}
							authPayload.writeString(promptVal[0]);
							// The answer is cleared so the next prompt is not pre-filled unless it
							// also matches passwordPrompt.
							promptVal[0] = "";
						}
					}
					reply = sendRequest(authPayload, new byte[] {});
				}
				if (doNotRepeatAuth) {
					mechTried[4] = true;
				}
			} else {
				String msg = "Cannot authenticate with provided credentials. The following authentication methods are available for this user: "
						+ authMechanisms + ".";
				// Thrown when no offered method can be used with the current credentials or all
				// have been tried, listing the server's methods.
				throw new SftpException(1032, msg);
			}
			if (getPacketType(reply) == 51) {
				authMechanisms = reply.readString();
				// A partial success skips this block, logs success and continues the loop with the
				// server's new method list.
				boolean partial = reply.readBoolean();
				if (!partial) {
					// Except for one case, a full failure either moves on to another method or
					// throws 1032. The exception: fallbackKeyboardAuth or tryAllAuthMethods is
					// set, password was offered and tried, and no retry has happened yet.
					if (!(fallbackKeyboardAuth || tryAllAuthMethods)
							|| !StringUtil.contains(mechs,
									"password")
							|| !mechTried[2] || banner) {
						if (fallbackKeyboardAuth
								&& StringUtil.contains(
										mechs, "keyboard-interactive")
								&& !mechTried[4]) {
							logInfo(authName
									+ " authentication failed. Attemping keyboard-interactive authentication.");
							continue;
						}
						if (tryAllAuthMethods
								&& (StringUtil.contains(
										mechs, "password")
										&& !mechTried[2]
										&& password != null && password
										.length() > 0
										|| StringUtil.contains(
												mechs, "publickey")
										&& !mechTried[3]
										&& getHostCertKeyType() != 0
										|| StringUtil.contains(
												mechs, "gssapi-with-mic")
										&& !mechTried[5]
										&& gssapiAvailable
										&& getAuthMode() == 5
										|| StringUtil
												.contains(mechs,
														"keyboard-interactive")
										&& !mechTried[4])) {
							logInfo(authName
									+ " authentication failed.");
							continue;
						}
						String msg = authName
								+ " authentication failed. The following authentication methods are available for this user: "
								+ authMechanisms + ".";
						throw new SftpException(1032,
								msg);
					}
					// Retry password authentication once, prompting for the password
					mechTried[2] = false;
					banner = true;
					continue;
				}
			}
			// Also reached on success, when the reply is type 52 and the loop ends.
			logInfo(authName + " authentication succeeded.");
		}
		if (serverCompression.equals("")) {
			afterAuthentication();
		}
		logInfo("Successfully authenticated user for service \""
				+ serviceName + "\".");
		// Set only when all of authentication succeeded; isDecryptEtm reports this flag.
		authenticated = true;
	}

	protected void openTerminal(SshChannel channel, String termType, int rows,
			int columns, boolean pixels, String encodedModes) {
		int channelId = channel.getLocalId();
		logInfo("Attempting to open " + termType + " terminal for channel ["
				+ channelId + "].");
		NtlmWriter termPayload = newPacket((byte) 98);
		termPayload.writeInt(channel.getRemoteId());
		termPayload.writeString("");
		termPayload.writeBoolean(true);
		termPayload.writeString(termType);
		// Character rows and columns are sent when pixels is false, pixel height and width
		// otherwise, with zeros in the unused pair. Example: pixels true with 480 and 640 sends 0,
		// 0, 480, 640.
		termPayload.writeInt(pixels ? 0 : rows);
		termPayload.writeInt(pixels ? 0 : columns);
		termPayload.writeInt(pixels ? rows : 0);
		termPayload.writeInt(pixels ? columns : 0);
		termPayload.writeBytes(StringUtil.toBytes(encodedModes));
		NtlmWriter reply = sendRequest(termPayload, new byte[] {});
		// A type-100 reply to this want-reply request means the terminal was refused, reported as
		// 1033.
		if (getPacketType(reply) == 100) {
			String msg = "Could not open " + termType
					+ " terminal for channel [" + channelId + "].";
			throw new SftpException(1033, msg);
		} else {
			logInfo("Successfully opened " + termType
					+ " terminal for channel [" + channelId + "].");
		}
	}

	protected void updateTerminalSize(SshChannel channel, int rows, int columns, 
			boolean pixels) {
		int channelId = channel.getLocalId();
		logInfo("Attempting to update terminal size for channel ["
				+ channelId + "].");
		NtlmWriter termPayload = newPacket((byte) 98);
		termPayload.writeInt(channel.getRemoteId());
		termPayload.writeString("window-change");
		// Sent with want-reply false and written directly, so no answer is awaited and no failure
		// can be seen here.
		termPayload.writeBoolean(false);
		termPayload.writeInt(pixels ? 0 : rows);
		termPayload.writeInt(pixels ? 0 : columns);
		termPayload.writeInt(pixels ? rows : 0);
		termPayload.writeInt(pixels ? columns : 0);
		writePacket(termPayload);
		logInfo("Successfully update terminal size for channel ["
				+ channelId + "].");
	}

	protected void startChannelService(SshChannel channel, String serviceType, String commandLine)
			throws SftpException {
		String serviceName = "";
		// The combined name is used only in log and error text. Example: "subsystem" with command
		// "sftp" gives "sftp subsystem"; the request itself carries serviceType and the command.
		if (serviceType.equalsIgnoreCase("subsystem") && commandLine != null
				&& commandLine.length() > 0) {
			serviceName = serviceName + commandLine + " ";
		}
		serviceName = serviceName + serviceType;
		int channelId = channel.getLocalId();
		logInfo("Attempting to start service \"" + serviceName
				+ "\" on channel [" + channelId + "].");
		NtlmWriter channelPayload = newPacket((byte) 98);
		channelPayload.writeInt(channel.getRemoteId());
		channelPayload.writeString(serviceType);
		channelPayload.writeBoolean(true);
		if (commandLine != null && commandLine.length() > 0) {
			// The command line is encoded with the session charset and left out entirely when it
			// is null or empty.
			channelPayload.writeEncodedString(commandLine, getCharset());
		}
		NtlmWriter reply = sendRequest(channelPayload, new byte[] {});
		if (getPacketType(reply) == 100) {
			String msg = "Channel request failed: could not start \""
					+ serviceName + "\".";
			throw new SftpException(1033, msg);
		} else {
			logInfo("Successfully started service \""
					+ serviceName + "\" on channel [" + channelId + "].");
		}
	}

	@Override
	protected boolean dispatchPacket(NtlmWriter packet) {
		// Until kexState reaches 4, every packet goes to the key-exchange handler, even banner or
		// debug messages.
		if (kexState != 4) {
			return handleKexMessage(packet);
		}
		boolean handled = true;
		switch (getPacketType(packet)) {
		case 53:
			logInfo("Userauth banner: " + packet.readEncodedString("UTF8"));
			break;
		case 64:
			// Message 64 is reported as error 1032 with two integers read from the packet and the
			// UTF-8 text that follows them.
			onErrorReply(1032, "(" + packet.readInt() + "."
					+ packet.readInt() + ") " + packet.readEncodedString("UTF8"));
			break;
		default:
			handled = super.dispatchPacket(packet);
			break;
		}
		return handled;
	}

	/**
	 * Expects three space-separated fields (type, base64 blob, comment). It returns the decoded
	 * blob and puts the type in type[0] if an array is given. Any other field count, an empty
	 * string or a decode error gives EMPTY_BYTES.
	 */
	protected byte[] parseSignedCert(String signedCert, String[] type) {
		byte[] cert = null;
		try {
			if (StringUtil.isNullOrEmpty(signedCert)) {
				cert = EMPTY_BYTES;
			} else {
				String[] parts = StringUtil.tokenize(signedCert,
						" ", true, false);
				if (parts.length != 3) {
					cert = EMPTY_BYTES;
				} else {
					if (type != null && type.length > 0) {
						type[0] = parts[0];
					}
					cert = StringUtil.decodeBase64(parts[1]);
				}
			}
		} catch (Exception e) {
			cert = EMPTY_BYTES;
		}
		return cert;
	}

	private String formatTime(long time) {
		DateFormatter format = new DateFormatter("");
		// The seconds are cast to int before formatting, so this is only for log messages.
		return format.setEpochSeconds((int) time).format("yyyy-MM-dd HH:mm:ss");
	}

	// Parses a signed RSA host key, checks its validity period and CA signature,
	// and returns the plain host key, the CA key and the check result.
	protected Hashtable parseSignedHostKey(byte[] hostKeyBlob) {
		// Defaults return the unparsed blob, no CA key and a passing result; only a successful
		// parse replaces the key fields, and any failure marks Result False.
		Hashtable ret = new Hashtable();
		CollectionUtil.put(ret, "HostKey", hostKeyBlob);
		CollectionUtil.put(ret, "CAKey", EMPTY_BYTES);
		CollectionUtil.put(ret, "Result", "True");
		try {
			NtlmWriter payload = new NtlmWriter(hostKeyBlob);
			payload.readString();
			payload.readBytes();
			byte[] randomBytes = payload.readBytes();
			byte[] exponent = payload.readBytes();
			payload.readRaw(8);
			payload.readInt();
			payload.readString();
			payload.readBytes();
			long validAfter = payload.readLong();
			long validBefore = payload.readLong();
			payload.readBytes();
			payload.readBytes();
			payload.readBytes();
			byte[] publicKey = payload.readBytes();
			NtlmWriter pubKey = new NtlmWriter(publicKey);
			pubKey.readString();
			byte[] publicModulus = pubKey.readBytes();
			byte[] publicExponent = pubKey.readBytes();
			long now = StringUtil.currentTime();
			// Both bounds are unsigned; a valid-before of all ones means forever.
			if (Long.compareUnsigned(now, validAfter) < 0 || Long.compareUnsigned(now, validBefore) > 0) {
				logInfo("The server host key is expired.(valid after: "
						+ formatTime(validAfter) + "  valid before: "
						+ formatTime(validBefore) + ").");
				CollectionUtil.put(ret, "Result", "False");
			} else {
				int signatureBlobSize = payload.getPosition();
				payload.rewind();
				byte[] signature = payload.readRaw(signatureBlobSize);
				byte[] hostKeyBytes = payload.readBytes();
				NtlmWriter hostKeyPayload = new NtlmWriter(hostKeyBytes);
				hostKeyPayload.readString();
				byte[] hostKeyContent = hostKeyPayload.readBytes();
				RsaPublicKey caKey = new RsaPublicKey();
				caKey.modulus = publicModulus;
				caKey.exponent = publicExponent;
				if (!CryptoUtils.verifyRsaSignature(caKey, hostKeyContent,
						signature, "SHA1")) {
					logInfo("Failed to verify signed host key.");
					CollectionUtil.put(ret, "Result", "False");
				}
			}
			// The returned host key is rebuilt as an "ssh-rsa" blob from the two values read near
			// the start of the certificate.
			NtlmWriter hostKeyWriter = new NtlmWriter();
			hostKeyWriter.writeString("ssh-rsa");
			hostKeyWriter.writeBytes(randomBytes);
			hostKeyWriter.writeBytes(exponent);
			CollectionUtil.put(ret, "HostKey", hostKeyWriter.toByteArray());
			CollectionUtil.put(ret, "CAKey", publicKey);
		} catch (Exception e) {
			logInfo("Failed to parse signed host key: "
					+ SftpException.messageOf(e));
			CollectionUtil.put(ret, "Result", "False");
		}
		return ret;
	}

	/**
	 * Enforces message order: group exchange expects 31 in state 1 (then state 2) and 33 in state
	 * 2 (then state 3); other algorithms expect 31 in state 1 (then state 3). Anything out of
	 * order throws 13003, and other types go to the base dispatcher.
	 */
	private boolean handleKexMessage(NtlmWriter packet) {
		boolean handled = true;
		if (FileSeparator.isGroupExchangeKex(kexAlgorithm)) {
			switch (getPacketType(packet)) {
			case 31:
				if (kexState != 1) {
					throw new SftpException(13003,
							"Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");
				}
				handleDhGroupReply(packet);
				kexState = 2;
				break;
			case 33:
				if (kexState != 2) {
					throw new SftpException(13003,
							"Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");
				}
				makeExtended(packet);
				kexState = 3;
				break;
			default:
				handled = super.dispatchPacket(packet);
				break;
			}
		} else {
			switch (getPacketType(packet)) {
			case 31:
				if (kexState != 1) {
					throw new SftpException(13003,
							"Received unexpected message SSH_MSG_KEXDH_REPLY from server.");
				}
				makeExtended(packet);
				kexState = 3;
				break;
			default:
				handled = super.dispatchPacket(packet);
			}
		}
		return handled;
	}

	/**
	 * Hook for subclasses, called by reconnectOnce before each attempt; setting cancel[0] stops
	 * reconnection.
	 */
	protected void onKexParams(String encryption, int keySize, int retryCount,
			int maxRetryCount, int groupSize, int interval, int delayTime, int continueTime, 
			boolean[] cancel) {
	}

	@Override
	public void onServerError(int code, String description) {
		// The base class is called first, then the listener is told if one is set.
		super.onServerError(code, description);
		if (channelEventListener != null) {
			channelEventListener.fireServerError(code, description);
		}
	}

	@Override
	public void onTerminalEvent(String sessionId, int terminalEvent, String mask, String value) {
		if (channelEventListener != null) {
			channelEventListener.fireTerminalEvent(sessionId, terminalEvent, mask);
		}
	}

	@Override
	public void onClosed(int status, String description) {
		// After the listener is told, the client is marked unauthenticated and every channel entry
		// is removed from the table.
		super.onClosed(status, description);
		if (channelEventListener != null) {
			channelEventListener.fireDisconnected(status, description);
		}
		authenticated = false;
		Hashtable channels = getChannels();
		KeyEnumerator en = CollectionUtil.keys(channels);
		while (en.hasMoreElements()) {
			channels.remove((String) en.nextElement());
		}
	}

	@Override
	public void onErrorReply(int error, String description) {
		if (channelEventListener != null) {
			channelEventListener.fireError(error, description);
		}
	}

	@Override
	protected void onChannelOpened(SshChannel channel) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelOpened("" + channel.getLocalId());
		}
	}

	@Override
	protected void onChannelClosed(SshChannel channel) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelClosed("" + channel.getLocalId());
		}
	}

	@Override
	protected void onChannelEof(SshChannel channel) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelEof("" + channel.getLocalId());
		}
	}

	@Override
	protected void onChannelData(SshChannel channel, NtlmWriter value) {
		if (channelEventListener != null) {
			// The channel data bytes are read from the packet and sent to the listener with the
			// channel's id.
			channelEventListener.fireChannelData(channel.getId(), value.readBytes());
		}
	}

	@Override
	protected void onChannelRequest(SshChannel channel, String request, NtlmWriter value, boolean[] accept) {
		if (channelEventListener != null) {
			// The listener may set accept[0] to accept or refuse the request; with no listener it
			// keeps the caller's starting value.
			channelEventListener.fireChannelRequest(channel.getId(), request, value.toByteArray(), accept);
		}
	}

	@Override
	protected void onChannelSignal(SshChannel channel, String signal, NtlmWriter value) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelSignal(channel.getId(), signal, value.toByteArray());
		}
	}

	@Override
	protected void notifyChannelReady(SshChannel channel) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelReady(channel.getId());
		}
	}

	protected void onAuthInfo(String[] serverMesage) {
		if (authPromptListener != null) {
			authPromptListener.fireAuthInfo(serverMesage);
		}
	}

	protected void onHostKeyVerify(byte[] hostKeyBlob, 
			String hostKeyFP, String hostKeyFpAlgorithm, 
			String hostKeyFPsha1, String hostKeyFpmd5, String certFp, boolean[] accept) {
		if (authPromptListener != null) {
			authPromptListener.fireHostKeyVerify(hostKeyBlob, hostKeyFP, 
					hostKeyFpAlgorithm, hostKeyFPsha1, hostKeyFpmd5, certFp, accept);
		}
	}

	@Override
	protected void logDebugLine(String message) {
		if (authPromptListener != null) {
			authPromptListener.fireLog(message);
		}
	}

	@Override
	public void onAuthMessage(int kind, String message, String language) {
		if (authPromptListener != null) {
			authPromptListener.fireAuthMessage(kind, message, language);
		}
	}

	protected void onPasswordPrompt(String fname, String instructions, 
			String prompt, String[] response,boolean echoPwd) {
		if (authPromptListener != null) {
			authPromptListener.firePasswordPrompt(fname, instructions, prompt, response, echoPwd);
		}
	}

	@Override
	protected void onChannelOpen(String type, String originatingHost, byte[] originatingIp, 
			boolean[] allow) {
		if (channelEventListener != null) {
			channelEventListener.fireChannelOpenRequest(type, originatingHost, originatingIp, allow);
		}
	}

}
