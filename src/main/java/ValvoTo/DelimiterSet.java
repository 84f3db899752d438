package ValvoTo;

/**
 * The separators of an EDI document. A repeat separator of '\0' means none.
 */
class DelimiterSet {
    private char elementSeparator = '+';
    private char segmentSeparator = '\'';
    private char compositeSeparator = ':';
    private char repeatSeparator = '\0';
    private char escapeCharacter = '?';
    private char namespaceSeparator = '\0';

    public char getElementSeparator() { return elementSeparator; }
    public void setElementSeparator(char c) { elementSeparator = c; }
    public char getSegmentSeparator() { return segmentSeparator; }
    public void setSegmentSeparator(char c) { segmentSeparator = c; }
    public char getCompositeSeparator() { return compositeSeparator; }
    public void setCompositeSeparator(char c) { compositeSeparator = c; }
    public char getRepeatSeparator() { return repeatSeparator; }
    public void setRepeatSeparator(char c) { repeatSeparator = c; }
    public char getEscapeCharacter() { return escapeCharacter; }
    public void setEscapeCharacter(char c) { escapeCharacter = c; }
    /** The character between a segment tag and its data, as '=' in "STX=..."; '\0' when none. */
    public char getNamespaceSeparator() { return namespaceSeparator; }
    public void setNamespaceSeparator(char c) { namespaceSeparator = c; }
}
