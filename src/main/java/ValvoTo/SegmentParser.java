/*
 * Parses EDI text segment by segment into a tree rooted at the interchange node, using the
 * profile's roleOf to decide whether each segment opens or closes an envelope or is data. The
 * interchange, group and message fields hold the open envelopes across parse calls. Call
 * setDelimiters before parse and finish after the last parse, and call reset before reusing the
 * parser; getResult returns the root.
 */
package ValvoTo;

import java.util.Vector;

/**
 * Splits EDI text into segments, elements and components and places each segment in a tree:
 * interchange, group (batch), message, data segments, as the profile's segment names tell.
 */
class SegmentParser {
    private ParseListener listener;
    private DelimiterSet delimiters = new DelimiterSet();
    private SchemaSequence startSegment;
    private PathNode interchange, group, message;
    private boolean closed;
    /**
     * Counts non-blank segments until reset; it only appears in error messages.
     */
    private int count;

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    public void setDelimiters(DelimiterSet delimiters) {
        this.delimiters = delimiters;
    }

    /** The segment the document must begin with. */
    public void setStartSegment(SchemaSequence segment) {
        this.startSegment = segment;
    }

    public void reset() {
        interchange = group = message = null;
        closed = false;
        count = 0;
    }

    public void dispose() {
        reset();
        listener = null;
        startSegment = null;
    }

    public PathNode getResult() {
        return interchange;
    }

    public void parse(DocumentContext context, String data) {
        SchemaNode profile = context.getProfile();
        // Segments are split without removing escapes, so escaped element and component separators
        // survive to readSegment.
        Vector segments = split(data, delimiters.getSegmentSeparator(), false);
        for (int i = 0; i < segments.size(); i++) {
            String text = ((String) segments.get(i)).trim();
            if (text.length() == 0) continue;
            count++;
            PathNode node = readSegment(text, profile.getTagLength());
            String tag = node.getTag();
            // Roles: 0 interchange header, 1 group header, 2 message header, 3 message trailer, 4
            // group trailer, 5 interchange trailer, -1 data.
            int role = profile.roleOf(tag);
            if (closed)
                throw new SftpException(1099, "Segment " + count + " (" + tag + ") follows the interchange trailer.");
            if (interchange == null) {
                // The first segment must have role 0 and, when a start segment is set, that
                // segment's tag too.
                if (role != 0 || (startSegment != null && !tag.equals(startSegment.getTag())))
                    throw new SftpException(1099, "The document must begin with an interchange header, found " + tag + ".");
                interchange = node;
                profile.initInterchange(node);
            } else if (role == 0) {
                throw new SftpException(1099, "Second interchange header at segment " + count + ".");
            } else if (role == 1) {
                group = node;
                interchange.addChild(node);
                // A group header replaces the current group; profiles with groups start it as a
                // group, others as a batch.
                if (profile.hasGroups()) profile.initGroup(node); else profile.initBatch(node);
            } else if (role == 2) {
                // The previous message must have had its trailer. The new one hangs under the open
                // group, else the interchange, and its schema is found by the document type code
                // read from it.
                if (message != null) throw new SftpException(1099, "Message " + message.getTag() + " has no trailer before segment " + count + ".");
                message = node;
                (group != null ? group : interchange).addChild(node);
                profile.readVersion(node);
                String code = profile.getDocumentType(node);
                profile.initMessage(context.findSchema(code), code, node);
            } else if (role == 3) {
                if (message == null) throw new SftpException(1099, tag + " at segment " + count + " closes no message.");
                message.addChild(node);
                message = null;
            } else if (role == 4) {
                if (group == null) throw new SftpException(1099, tag + " at segment " + count + " closes no group.");
                group.addChild(node);
                group = null;
            } else if (role == 5) {
                interchange.addChild(node);
                closed = true;
            } else {
                (message != null ? message : group != null ? group : interchange).addChild(node);
            }
            // Data segments go under the innermost open envelope: message, else group, else
            // interchange. The listener hears each segment only after it is attached.
            if (listener != null) listener.onSegment(node, role);
        }
    }

    /** Checks that every envelope opened was closed. */
    public void finish() {
        if (interchange == null) throw new SftpException(1099, "The document holds no segments.");
        if (message != null) throw new SftpException(1099, "Message " + message.getTag() + " has no trailer.");
        if (group != null) throw new SftpException(1099, "Group " + group.getTag() + " has no trailer.");
        if (!closed) throw new SftpException(1099, "The interchange has no trailer.");
    }

    private PathNode readSegment(String text, int tagLength) {
        char tagSep = delimiters.getNamespaceSeparator();
        char elemSep = delimiters.getElementSeparator();
        // The tag ends at the element separator, or at the namespace separator when that is not
        // '\0'; with '*', "ST*850" gives "ST".
        int end = 0;
        while (end < text.length() && text.charAt(end) != elemSep && (tagSep == '\0' || text.charAt(end) != tagSep)) end++;
        String tag = text.substring(0, end);
        if (tag.length() == 0 || tag.length() > tagLength)
            throw new SftpException(1099, "Invalid segment tag '" + tag + "' in segment " + count + ".");
        PathNode node = new PathNode();
        node.add(tag);
        if (end >= text.length()) return node;
        Vector elements = split(text.substring(end + 1), elemSep, false);
        for (int i = 0; i < elements.size(); i++) {
            String raw = (String) elements.get(i);
            ElementData element = new ElementData();
            // Components are split with escapes removed; the element value keeps them joined, with
            // escapes removed.
            Vector parts = split(raw, delimiters.getCompositeSeparator(), true);
            element.setValue(unescape(raw));
            if (parts.size() > 1) {
                for (int j = 0; j < parts.size(); j++) {
                    SubElementData sub = new SubElementData();
                    // Tag, element position padded to two digits, then component position: element
                    // 1, component 2 of N1 gives "N101-2"; element 10 gives "N110-1".
                    sub.setName(node.getTag() + (i < 9 ? "0" : "") + (i + 1) + "-" + (j + 1));
                    sub.setValue((String) parts.get(j));
                    element.addSubElement(sub);
                }
            }
            node.addElement(element);
        }
        return node;
    }

    /** Splits on sep where it is not escaped; unescape removes the escape characters from the parts. */
    private Vector split(String s, char sep, boolean unescape) {
        char esc = delimiters.getEscapeCharacter();
        Vector out = new Vector();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape makes the next character literal; with unescape false the escape is kept
            // for a later split. With '*' as separator and '?' as escape, "A?*B*C" gives
            // "A?*B","C", or "A*B","C" when unescaping.
            if (esc != '\0' && c == esc && i + 1 < s.length()) {
                if (!unescape) cur.append(c);
                cur.append(s.charAt(++i));
            } else if (c == sep) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last part is always added, so "" gives one empty part and a trailing separator an
        // empty final part.
        out.add(cur.toString());
        return out;
    }

    private String unescape(String s) {
        char esc = delimiters.getEscapeCharacter();
        if (esc == '\0' || s.indexOf(esc) < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each escape followed by a character is dropped and that character kept; a final lone
            // escape stays.
            if (c == esc && i + 1 < s.length()) c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }
}
