package ValvoTo;

/**
 * Reads the service string advice "UNA:+.? '": component, element, decimal mark, escape,
 * repeat (a space means none) and segment terminator.
 */
class UnaParser {
    public static void parse(String header, DelimiterSet set) {
        if (header == null || header.length() < 8 || !header.startsWith("UNA"))
            throw new SftpException(1099, "Invalid UNA segment: " + header);
        set.setCompositeSeparator(header.charAt(3));
        set.setElementSeparator(header.charAt(4));
        set.setEscapeCharacter(header.charAt(6) == ' ' ? '\0' : header.charAt(6));
        set.setRepeatSeparator(header.charAt(7) == ' ' ? '\0' : header.charAt(7));
        if (header.length() > 8) set.setSegmentSeparator(header.charAt(8));
    }
}
