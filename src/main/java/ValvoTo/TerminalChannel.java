package ValvoTo;

/**
 * A shell channel that can request a pseudo terminal and answers the configured prompts. When the
 * expected bytes or text appear, it raises the EOF flag to end a phase.
 */
class TerminalChannel extends SshExecChannel {
	private boolean usePty = true;
	private boolean forwardAgent = false;
	private int ptyColumns = 80;
	private int ptyRows = 24;
	/**
	 * An empty array disables that prompt or marker, because matchesTrimmed never matches an empty
	 * pattern. Null is not allowed, since the length is read directly.
	 */
	private byte[] ttyModes = EMPTY_BYTES;
	private byte[] promptBytes = EMPTY_BYTES;
	private byte[] responseBytes = EMPTY_BYTES;
	private byte[] passwordPromptBytes = EMPTY_BYTES;
	private byte[] passwordBytes = EMPTY_BYTES;
	private byte[] expectBytes = EMPTY_BYTES;
	private String termType = "vt100";
	private String expectText = "";
	private DigestCalculator lineBuffer = new DigestCalculator();
	private EscapeSequenceFilter inputFilter = null;

	/**
	 * Constructor of the class.
	 * 
	 * @param channelType The channel type.
	 */
	public TerminalChannel(String channelType) {
		super(channelType);
	}

	/**
	 * @param usePty The usePty to set.
	 */
	public void setUsePty(boolean usePty) {
		this.usePty = usePty;
	}

	/**
	 * @param forwardAgent The forwardAgent to set.
	 */
	public void setForwardAgent(boolean forwardAgent) {
		this.forwardAgent = forwardAgent;
	}

	/**
	 * @param ptyColumns The ptyColumns to set.
	 */
	public void setPtyColumns(int ptyColumns) {
		this.ptyColumns = ptyColumns;
	}

	/**
	 * @param ptyRows The ptyRows to set.
	 */
	public void setPtyRows(int ptyRows) {
		this.ptyRows = ptyRows;
	}

	/**
	 * @param ttyModes The ttyModes to set.
	 */
	public void setTtyModes(byte[] ttyModes) {
		this.ttyModes = ttyModes;
	}

	/**
	 * @param promptBytes The promptBytes to set.
	 */
	public void setPromptBytes(byte[] promptBytes) {
		this.promptBytes = promptBytes;
	}

	/**
	 * @param responseBytes The responseBytes to set.
	 */
	public void setResponseBytes(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}

	/**
	 * @param passwordPromptBytes The passwordPromptBytes to set.
	 */
	public void setPasswordPromptBytes(byte[] passwordPromptBytes) {
		this.passwordPromptBytes = passwordPromptBytes;
	}

	/**
	 * @param passwordBytes The passwordBytes to set.
	 */
	public void setPasswordBytes(byte[] passwordBytes) {
		this.passwordBytes = passwordBytes;
	}

	/**
	 * @param expectBytes The expectBytes to set.
	 */
	public void setExpectBytes(byte[] expectBytes) {
		// Must not be null: open, drive and onData all read its length.
		this.expectBytes = expectBytes;
	}

	/**
	 * @param termType The termType to set.
	 */
	public void setTermType(String termType) {
		this.termType = termType;
	}

	/**
	 * @param expectText The expectText to set.
	 */
	public void setExpectText(String expectText) {
		this.expectText = expectText;
	}

	/**
	 * @return The usePty.
	 */
	public boolean isUsePty() {
		return usePty;
	}

	/**
	 * @return The forwardAgent.
	 */
	public boolean isForwardAgent() {
		return forwardAgent;
	}

	/**
	 * @return The ptyColumns.
	 */
	public int getPtyColumns() {
		return ptyColumns;
	}

	/**
	 * @return The ptyRows.
	 */
	public int getPtyRows() {
		return ptyRows;
	}

	/**
	 * @return The ttyModes.
	 */
	public byte[] getTtyModes() {
		return ttyModes;
	}

	/**
	 * @return The promptBytes.
	 */
	public byte[] getPromptBytes() {
		return promptBytes;
	}

	/**
	 * @return The responseBytes.
	 */
	public byte[] getResponseBytes() {
		return responseBytes;
	}

	/**
	 * @return The passwordPromptBytes.
	 */
	public byte[] getPasswordPromptBytes() {
		return passwordPromptBytes;
	}

	/**
	 * @return The passwordBytes.
	 */
	public byte[] getPasswordBytes() {
		return passwordBytes;
	}

	/**
	 * @return The expectBytes.
	 */
	public byte[] getExpectBytes() {
		return expectBytes;
	}

	/**
	 * @return The termType.
	 */
	public String getTermType() {
		return termType;
	}

	/**
	 * @return The expectText.
	 */
	public String getExpectText() {
		return expectText;
	}

	/**
	 * @return The lineBuffer.
	 */
	public DigestCalculator getLineBuffer() {
		return lineBuffer;
	}

	/**
	 * Sets the inputFilter value.
	 * 
	 * @param inputFilter The inputFilter to set.
	 */
	public void setInputFilter(EscapeSequenceFilter inputFilter) {
		this.inputFilter = inputFilter;
	}

	/**
	 * Gets the inputFilter value.
	 * 
	 * @return Returns the inputFilter.
	 */
	public EscapeSequenceFilter getInputFilter() {
		return inputFilter;
	}

	/**
	 * Restores the same defaults as the field initialisers. The input filter is left as it is.
	 */
	@Override
	public void reset() {
		usePty = true;
		forwardAgent = false;
		ptyColumns = 80;
		ptyRows = 24;
		ttyModes = EMPTY_BYTES;
		promptBytes = EMPTY_BYTES;
		responseBytes = EMPTY_BYTES;
		passwordPromptBytes = EMPTY_BYTES;
		passwordBytes = EMPTY_BYTES;
		expectBytes = EMPTY_BYTES;
		termType = "vt100";
		expectText = "";
		lineBuffer.clear();
		super.reset();
	}

	@Override
	public void open(SshConnection connection) {
		super.open(connection);

		// Request a pseudo terminal
		if (usePty) {
			// The pseudo terminal is requested before the shell channel so that the shell starts
			// with it.
			connection.requestPty(this, termType, ptyColumns, ptyRows, forwardAgent, ByteUtils.decode(ttyModes));
		}

		// Open a shell.
		connection.requestChannel((ChannelHandler) this, "shell", (String) null);

		// Wait for the expected prompt text
		if ((expectBytes.length > 0) || ((expectText != null) && (expectText.length() > 0))) {
			// Blocks until onData sees the expected text and raises the EOF flag.
			while (!isEof()) {
				session.processEvents();
			}
		}

		// Clears the flag and the buffer so that the login prompt is not taken as the first
		// command's reply. State 0 lets drive start a new phase.
		setEof(false);
		getLineBuffer().clear();
		state = 0;
	}

	@Override
	public void copyFrom(ChannelBase channel) {
		usePty = ((TerminalChannel) channel).usePty;
		forwardAgent = ((TerminalChannel) channel).forwardAgent;
		ptyColumns = ((TerminalChannel) channel).ptyColumns;
		ptyRows = ((TerminalChannel) channel).ptyRows;
		ttyModes = ((TerminalChannel) channel).ttyModes;
		promptBytes = ((TerminalChannel) channel).promptBytes;
		responseBytes = ((TerminalChannel) channel).responseBytes;
		passwordPromptBytes = ((TerminalChannel) channel).passwordPromptBytes;
		passwordBytes = ((TerminalChannel) channel).passwordBytes;
		expectBytes = ((TerminalChannel) channel).expectBytes;
		termType = ((TerminalChannel) channel).termType;
		expectText = ((TerminalChannel) channel).expectText;
		// The line buffer, the arrays and the filter are shared with the source channel by
		// reference, not copied.
		lineBuffer = ((TerminalChannel) channel).lineBuffer;
		inputFilter = ((TerminalChannel) channel).inputFilter;
		super.copyFrom(channel);
	}

	@Override
	public void poll() {
		// Only asynchronous channels advance here. Synchronous callers run drive to completion
		// themselves.
		if (asynchronous) {
			drive();
		}
	}

	/**
	 * Sends the output text and waits for the expected prompt.
	 * 
	 * @throws SftpException all exceptions are wrapped in a SftpException
	 * @return String the request id
	 */
	public String drive() throws SftpException {
		// States: 0 sends the output text, 2 waits for the expected prompt, and 3 reports
		// completion and returns to 0. Asynchronous mode takes one step per call, while
		// synchronous mode loops until state 3.
		while (true) {
			try {
				switch (state) {
					case 0: // Start the session phase.
						if (ByteUtils.isEmpty(getOutputText())) {
							// With nothing to send, a synchronous call ends the phase at once.
							if (!asynchronous)
								state = 3;
							break;
						}
						if (asynchronous) {
							// A request id is allocated only in asynchronous mode. Otherwise the
							// previous id is kept.
							requestId = session.nextRequestId();
						}

						byte[] message = ByteUtils.encode(getOutputText());
						write(message, 0, message.length);
						state = 2;
						break;
					case 2:
						// Wait for the expected prompt text
						if ((expectBytes.length > 0) || ((expectText != null) && (expectText.length() > 0))) {
							// Asynchronous mode processes one batch of events per call.
							// Synchronous mode keeps processing until the EOF flag is set.
							do {
								session.processEvents();
							} while ((!asynchronous) && (!isEof()));
							if (isEof()) {
								state = 3;
							}
							break;
						}
						// With no expected marker configured, the phase ends as soon as the text
						// is written.
						state = 3;
						break;
					default:
						break;

				}
			} catch (Exception ex) {
				// All exceptions are wrapped in an SftpException
				if (ex instanceof SftpException) {
					error = (SftpException) ex;
				} else {
					error = new SftpException(ex);
				}

				// Any failure is reported and ends the phase. In synchronous mode it is rethrown
				// after the loop.
				session.fireError(requestId, error.getCode(),
						error.getMessage());
				// Finished with the session phase.
				state = 3;
			}
			if (state == 3) {
				if (asynchronous) {
					int resultCode = (error == null) ? 0 : error.getCode();
					String message = (error == null) ? "" : error.getMessage();
					session.fireCompleted(requestId, resultCode, message,
							getExitStatus());
					// Reset the result text after
					// the events have been processed
					setResultText("");
				}
				// Initialize to be started again.
				state = 0;
				break;
			}
			if (asynchronous)
				break;
		}
		if ((!asynchronous) && (error != null)) {
			// Rethrow the error in synchronous mode
			throw error;
		}
		return requestId;
	}

	/**
	 * Passes stderr data to the session.
	 * 
	 * @param data The new data.
	 */
	@Override
	public void onErrorData(byte[] data) {
		if (session != null) {
			session.fireData(requestId, this, data);
		}
	}

	/**
	 * Handles received data and answers the configured prompts.
	 * 
	 * @param data The new data.
	 */
	@Override
	public void onData(byte[] data) {
		super.onData(data);

		// Wait for the expected prompt text
		if ((expectBytes.length > 0) || ((expectText != null) && (expectText.length() > 0))) {
			// Prompts are answered only while an expected marker is configured. The reply prompt
			// is checked before the password prompt, and both before the end marker.
			lineBuffer.append(data);
			if (matchesTrimmed(lineBuffer.toByteArray(), promptBytes)) {
				send(appendLineEnding(responseBytes));
			} else if (matchesTrimmed(lineBuffer.toByteArray(), passwordPromptBytes)) {
				send(appendLineEnding(passwordBytes));
			} else {
				setEof(matchesTrimmed(lineBuffer.toByteArray(), expectBytes)
						|| matchesPattern(lineBuffer.toByteArray(), expectText));
			}
			lineBuffer.compact(data);
		}
	}

	/**
	 * Handles a channel data packet.
	 * 
	 * @param data The packet containing the data.
	 */
	@Override
	public void onDataPacket(NtlmWriter data) {
		// Get the input data
		byte[] inputData = data.getData();

		// Filter the input data to strip unwanted input characters
		if (inputFilter != null) {
			inputData = inputFilter.filter(inputData);
		}

		onData(inputData);
	}

	/**
	 * Handles a channel extended data packet; type 1 carries stderr data.
	 * 
	 * @param data The packet containing the extended data.
	 */
	@Override
	public void onExtendedDataPacket(NtlmWriter data) {
		int dataType = data.getDataType();
		// Only extended data type 1 is passed on as stderr. Any other type is reported as error
		// 304.
		if (dataType == 1) {
			// Get the input data
			byte[] inputData = data.getData();

			// Filter the input data to strip unwanted input characters
			if (inputFilter != null) {
				inputData = inputFilter.filter(inputData);
			}
			onErrorData(inputData);
		} else {
			session.fireError(requestId, 304,
					"Unexpected channel extended data type: " + dataType + ".");
		}
	}

	/**
	 * Appends a line separator if the content doesn't end with it.
	 */
	private byte[] appendLineEnding(byte[] content) {
		String str = ByteUtils.decode(content);
		// Adds the separator only when it is missing, for example "yes" becomes "yes" plus the
		// separator.
		if (!str.endsWith(getLineSeparator()))
			str += getLineSeparator();
		return ByteUtils.encode(str);
	}

	/**
	 * Matches a pattern to a buffer whereby trailing spaces are ignored.
	 * 
	 * @param buffer The buffer in which the search should take place.
	 * @param pattern The pattern for which to look for.
	 * @return true if the pattern is found, and false if the pattern is not
	 *         found.
	 */
	private boolean matchesTrimmed(byte[] buffer, byte[] pattern) {
		if (pattern.length <= 0)
			return false;

		boolean isMatched = DigestCalculator.matches(buffer, pattern);
		if (!isMatched) {
			// Try to match without trailing spaces
			int length;
			// Only trailing spaces are trimmed, not tabs or line breaks, for example "$  " is
			// retried as "$". A buffer of spaces only, or one without trailing spaces, gets no
			// second try.
			for (length = buffer.length; length > 0; length--) {
				if (buffer[length - 1] != ' ') {
					break;
				}
			}
			if ((length > 0) && (length < buffer.length)) {
				byte[] result = new byte[length];
				System.arraycopy(buffer, 0, result, 0, length);
				isMatched = DigestCalculator.matches(result, pattern);
			}
		}
		return isMatched;
	}

	/**
	 * Matches a regular expression to a buffer.
	 * 
	 * @param buffer The buffer in which the search should take place.
	 * @param pattern The pattern to be matched.
	 * @return true if the pattern is found, and false if the pattern is not
	 *         found.
	 */
	private boolean matchesPattern(byte[] buffer, String pattern) {
		if ((pattern == null) || (pattern.length() <= 0))
			return false;

		// The pattern is compiled on every call and searched against the whole decoded buffer.
		PatternMatcher expr = new PatternMatcher(pattern, 2);
		return expr.find(ByteUtils.decode(buffer));
	}
}
