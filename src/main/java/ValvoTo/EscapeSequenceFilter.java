package ValvoTo;

/**
 *
 * This class is used to strip out escape sequences.
 */
class EscapeSequenceFilter {
	/**
	 * Holds the bytes after the ESC of the sequence in progress. It lives on the instance, so a
	 * sequence cut off at the end of one filter call carries on in the next call.
	 */
	private DigestCalculator buffer = new DigestCalculator();
	private boolean inEscape = false;
	private int sequenceStart = 0;
	private boolean inQuotes = false;
	/**
	 * Window-title sequences carry free text. They end only at BEL, not at any of the final bytes
	 * in the switch below.
	 */
	private static final byte[] oscPrefix0 = new byte[]{0x5D, 0x30, 0x3B};//]0;
	private static final byte[] oscPrefix2 = new byte[]{0x5D, 0x32, 0x3B};//]2;

	/**
	 *
	 * @param data the raw data
	 * @return the data with the escape sequences removed.
	 */
	public byte[] filter(byte[] data) {
		DigestCalculator stripped = new DigestCalculator();
		// Start of plain text in this chunk that has not been copied yet. An escape that ends in
		// this chunk moves it past its final byte.
		this.sequenceStart = 0;
		for (int i = 0; i < data.length; i++) {
			if (inEscape) {
				// The ESC byte itself is never buffered, so patterns such as "c" or "[5n" are
				// compared against what follows ESC.
				buffer.append(data[i]);
				if (this.handleEscapeByte(data[i])) {
					this.sequenceStart = i + 1;
					this.setInEscape(false);
					continue;
				}
			} else {
				if (data[i] == (byte) 0x1B) { // Start new escape sequence
					// Copies plain text up to, but not including, the ESC.
					stripped.appendRange(data, this.sequenceStart, i);
					this.setInEscape(true);
				} 
			}
		}

		// If the chunk ends inside a sequence, nothing from the ESC onward is emitted. The rest of
		// the sequence is expected in the next call.
		if (!inEscape) {
			stripped.appendRange(data, this.sequenceStart, data.length);
		}

		return stripped.toByteArray();
	}

	/**
	 *
	 * @param data
	 * @return true if this sequence completes
	 */
	private boolean handleEscapeByte(byte data) {
		//An escape byte, check to see if the current escape sequence is complete.
		String description = "";
		// A quote toggles quoted mode, except in a window title's free text. While quoted, no byte
		// ends the sequence. The mode is cleared whenever escape state changes.
		if (data == (byte) 0x22 && !buffer.startsWith(oscPrefix0) && !buffer.startsWith(oscPrefix2)) { //Quotes
			inQuotes = !inQuotes;
		}
		if (inQuotes) {
			return false;
		}

		// "ESC ]0" - Set Window Title && "ESC ]2" - Set Window Title
		if (buffer.startsWith(oscPrefix0) || buffer.startsWith(oscPrefix2)) {
			return (data == (byte) 0x07); // BEL
		}

		// "ESC ( B" - Font Set G0 && "ESC ) B" - Font Set G1 end at the byte after the parenthesis
		if (buffer.length() == 2 && (buffer.byteAt(0) == 0x28 || buffer.byteAt(0) == 0x29)) {
			this.emitEvent(buffer.byteAt(0) == 0x28 ? "Font Set G0" : "Font Set G1");
			return true;
		}

		// Any byte not listed keeps the sequence open. A listed byte ends the sequence even when
		// no pattern matches, and the sequence is then reported as unknown.
		switch (data) {
			case (byte) 0x63: // ESC OR CSI c

				if (matchesSequence("c")) {
					description = "Reset Device";
				} else if (matchesSequence("[c")) {
					description = "Query Device Code";
				} else if (hasNumericParams()) {
					description = "Report Device Code"; // ESC [ 1 ; 2 c
				}

				break;
			case (byte) 0x6E: // ESC OR CSI n
				if (matchesSequence("[5n")) {
					description = "Query Device Status"; // ESC [ 5 n
				}

				if (matchesSequence("[0n")) {
					description = "Report Device OK"; // ESC [ 0 n
				}

				if (matchesSequence("[3n")) {
					description = "Report Device Failure"; // ESC [ 3 n
				}

				if (matchesSequence("[6n")) {
					description = "Query Cursor Position"; // ESC [ 6 n
				}

				break;
			case (byte) 0x52: // ESC OR CSI R
				if (hasNumericParams()) {
					description = "Report Cursor Position"; // ESC [ 1 ; 2 R
				}
				break;
			case (byte) 0x68: // ESC OR CSI h

				if (matchesSequence("[7h")) {
					description = "Enable Line Wrap"; // ESC [ 7 h
				} else if (matchesSequence("[?12h")) {
					description = "Text Cursor Enable Blinking"; // ESC [ ? 12 h
				} else if (matchesSequence("[?25h")) {
					description = "Text Cursor Enable Mode Show"; // ESC [ ? 25 h
				}

				break;
			case (byte) 0x6C: // ESC OR CSI l
				if (matchesSequence("[7l")) {
					description = "Disable Line Wrap"; // ESC [ 7 l
				} else if (matchesSequence("[?12l")) {
					description = "Text Cursor Disable Blinking"; // ESC [ ? 12 l
				} else if(matchesSequence("[?25l")) {
					description = "Text Cursor Enable Mode Hide"; // ESC [ ? 25 l
				}
				break;
			case (byte) 0x28: // ESC (
				if (matchesSequence("(")) {
					return false; // the set's byte follows: ESC ( B
				}
				break;
			case (byte) 0x29: // ESC )
				if (matchesSequence(")")) {
					return false; // the set's byte follows: ESC ) B
				}
				break;
			case (byte) 0x48: // ESC OR CSI H
				if (matchesSequence("H")) {
					description = "Set Tab"; // ESC H
				} else if (hasNumericParams()) {
					description = "Cursor Home"; // ESC [ PnH
				}
				break;
			case (byte) 0x41: // CSI A
				if (hasNumericParams()) {
					description = "Cursor Up"; // ESC [ PnA
				}
				break;
			case (byte) 0x42: // CSI B
				if (hasNumericParams()) {
					description = "Cursor Down"; // ESC [ PnB
				}
				break;
			case (byte) 0x43: // CSI C
				if (hasNumericParams()) {
					description = "Cursor Forward"; // ESC [ PnC
				}
				break;
			case (byte) 0x44: // ESC OR CSI D
				if (matchesSequence("D")) {
					description = "Scroll Down"; // ESC D
				} else if (hasNumericParams()) {
					description = "Cursor Backward"; // ESC [ PnD
				}
				break;
			case (byte) 0x66: // CSI f
				if (hasNumericParams()) {
					description = "Force Cursor Position"; // ESC [ 1 ; 2 f
				}
				break;
			case (byte) 0x73: // CSI s
				if (matchesSequence("[s")) {
					description = "Save Cursor"; // ESC [ s
				}
				break;
			case (byte) 0x75: // CSI u
				if (matchesSequence("[s")) {
					description = "Unsave Cursor"; // ESC [ u
				}
				break;
			case (byte) 0x37: // ESC 7
				// '7' and '8' can also be parameter digits, as in "[17". They end the sequence
				// only when they are the sole byte after ESC.
				if (!matchesSequence("7")) {
					return false;
				}
				description = "Save Cursor & Attrs"; // ESC 7
				break;
			case (byte) 0x38: // ESC 8
				if (!matchesSequence("8")) {
					return false;
				}
				description = "Restore Cursor & Attrs"; // ESC 8
				break;
			case (byte) 0x72: // ESC OR CSI r
				if (matchesSequence("[r")) {
					description = "Scroll Screen"; //ESC [ r
				} else if (hasNumericParams()) {
					description = "Scroll Screen"; //ESC [ d ; d r
				}
				break;
			case (byte) 0x4D: // ESC OR CSI M
				if (matchesSequence("M")) {
					description = "Scroll Up"; // ESC M
				}
				break;
			case (byte) 0x67: // ESC OR CSI g
				if (matchesSequence("[g")) {
					description = "Clear Tab"; // ESC [ g
				} else if (matchesSequence("[3g")) {
					description = "Clear All Tabs"; // ESC [ 3 g
				}
				break;
			case (byte) 0x4B: // ESC OR CSI K
				if (matchesSequence("[K")) {
					description = "Erase End of Line"; // ESC [ K
				} else if (matchesSequence("[1K")) {
					description = "Erase Start of Line"; // ESC [ 1 K
				} else if (matchesSequence("[2K")) {
					description = "Erase Line"; // ESC [ 2 K
				}
				break;
			case (byte) 0x4A: // ESC OR CSI J
				if (matchesSequence("[J")) {
					description = "Erase Down"; // ESC [ J
				} else if (matchesSequence("[1J")) {
					description = "Erase Up"; // ESC [ 1 J
				} else if (matchesSequence("[2J")) {
					description = "Erase Screen"; // ESC [ 2 J
				}
				break;
			case (byte) 0x69: // ESC OR CSI i
				if (matchesSequence("[i")) {
					description = "Print Screen"; //ESC [ i
				} else if (matchesSequence("[1i")) {
					description = "Print Line"; // ESC [ 1 i
				} else if (matchesSequence("[4i")) {
					description = "Stop Print Log"; // ESC [ 4 i
				} else if (matchesSequence("[5i")) {
					description = "Start Print Log"; // ESC [ 5 i
				}
				break;
			// Ends the sequence without a description, so it is reported as unknown.
			case (byte) 0x70:
				break;
			case (byte) 0x6D: // ESC OR CSI m
				if (hasNumericParams()) {
					description = "Set Attribute Mode"; // ESC [ ... m
				}
				break;
			case (byte) 0x58: // ESC OR CSI X
				if (hasNumericParams()) {
					description = "Erase Character"; // ESC [ PnX
				}
				break;
			default:
				return false;
		}

		// Reaching here always ends the sequence, whether or not a description was found.
		if (description.length() == 0) {
			description = "Unknown Escape sequence '" + buffer.toText() + "'";
		}

		this.emitEvent(description);
		return true;
	}

	/**
	 * Checks some ANSI sequences that contain numeric parameters.
	 *
	 * @return true if this sequence contains the CSI and at least one
	 * parameter. Separated by semi-colons.
	 */
	private boolean hasNumericParams() {
		byte[] value = buffer.toByteArray();
		// The buffer is never empty here because the current byte was appended before this call.
		if (value[0] != 0x5B) {
			return false; // No... CSI is an escape, then '['
		}

		String params = StringUtil.bytesToString(value, 1, value.length - 1);
		String tmp[] = StringUtil.split(params, ";");
		if (tmp.length <= 0) {
			return false;		// Must have at least one value
		}
		for (int i = 0; i < tmp.length; i++) {
		}
		return true;
	}

	/*
	 * Placeholder to get escape data.
	 */
	private void emitEvent(String description) {
	}

	private boolean matchesSequence(String compare) {
		// The length check first means a buffer that merely starts with the pattern never matches.
		if(buffer.length() != compare.length()) {
			return false;
		}
		return StringUtil.bytesEqual(buffer.toByteArray(), StringUtil.toBytes(compare));
	}

	private void setInEscape(boolean value) {
		// Both entering and leaving an escape start from an empty buffer with quoted mode off.
		buffer.clear();
		this.inEscape = value;
		inQuotes = false;
	}
}
