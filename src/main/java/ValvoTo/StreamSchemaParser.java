/*
 * Turns a JSON schema description into a Schema tree of loops, segments, elements and composite
 * fields. A small recursive reader (value and string) first parses the text into maps, Vectors,
 * Doubles, Booleans and Strings; addSegments then walks that tree, building a loop for each object
 * with a "loop" key and a segment for any other object. The text and the read position are
 * instance fields that every reading method shares, so one instance parses one document at a time.
 * Read and format errors are raised as SftpException code 1044.
 */
package ValvoTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Loads a schema from JSON:
 * {"name":"00401-850","version":"004010","segments":[
 *   {"id":"BEG","usage":"M","max":1,"elements":[{"name":"BEG01","type":"string","min":2,"max":2,"usage":"M","codes":["00"]},
 *     {"name":"C001","fields":[{"name":"C00101","type":"string"}]}]},
 *   {"loop":"N1Loop","max":200,"segments":[...]}]}
 * When a root element is given and the top object has that key, the schema is read from its value.
 */
class StreamSchemaParser {
    private String text;
    private int pos;

    /**
     * A null stream means the schema is read from fileName; either way the bytes are decoded as
     * UTF-8.
     */
    public Schema parse(String fileName, InputStream in, String rootElement) {
        try {
            if (in == null) {
                try (InputStream f = new FileInputStream(fileName)) {
                    text = new String(f.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new SftpException(e, 1044, "Could not read the JSON schema: " + SftpException.messageOf(e));
        }
        // The top value must be an object; when the root element is one of its keys, that key's
        // value is used in its place.
        Map root = map(readJson(text), "schema");
        if (rootElement != null && rootElement.length() > 0 && root.containsKey(rootElement)) root = map(root.get(rootElement), rootElement);
        Schema schema = new Schema();
        schema.setName(str(root, "name", ""));
        schema.setVersion(str(root, "version", ""));
        schema.setStandard(str(root, "standard", ""));
        addSegments(schema, list(root.get("segments")));
        return schema;
    }

    /** Reads one JSON value: objects become maps, arrays Vectors, numbers Doubles. */
    public Object readJson(String json) {
        text = json;
        // Resetting pos lets one instance read another text.
        pos = 0;
        Object top = value();
        skip();
        // Trailing non-blank text, as in {} x, is refused rather than ignored.
        if (pos < text.length()) fail("text after the value");
        return top;
    }

    private void addSegments(SchemaGroup parent, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Map m = map(items.get(i), "segment");
            // An object with a "loop" key becomes a loop whose own "segments" list is read by this
            // same method, so loops nest to any depth.
            if (m.containsKey("loop")) {
                SchemaLoop loop = new SchemaLoop();
                loop.setName(str(m, "loop", ""));
                occurs(loop, m);
                addSegments(loop, list(m.get("segments")));
                parent.addChild(loop);
                continue;
            }
            SchemaSequence seq = new SchemaSequence();
            seq.setName(str(m, "id", ""));
            // A segment's id serves as both its name and its tag.
            seq.setTag(seq.getName());
            occurs(seq, m);
            Vector els = list(m.get("elements"));
            for (int j = 0; j < els.size(); j++) {
                Map e = map(els.get(j), "element");
                SchemaElement el;
                // An element with a "fields" list becomes a composite, and each field is filled by
                // element just like a plain element.
                if (e.containsKey("fields")) {
                    SchemaComposite c = new SchemaComposite();
                    Vector fs = list(e.get("fields"));
                    for (int k = 0; k < fs.size(); k++) c.addField((SchemaField) element(new SchemaField(), map(fs.get(k), "field")));
                    el = c;
                } else {
                    el = new SchemaElement();
                }
                seq.addElement(element(el, e));
            }
            parent.addChild(seq);
        }
    }

    private SchemaElement element(SchemaElement el, Map m) {
        el.setName(str(m, "name", ""));
        occurs(el, m);
        // For elements, "min" and "max" are lengths: a missing min gives 0 and a missing max gives
        // -1.
        el.setMinLength(num(m, "min", 0));
        el.setMaxLength(num(m, "max", -1));
        String t = str(m, "type", "string");
        // The types "decimal", "date" and "time" give 4, 5 and 6; any other name, or none, gives
        // 3.
        el.setDataType(t.equals("decimal") ? 4 : t.equals("date") ? 5 : t.equals("time") ? 6 : 3);
        if (m.containsKey("codes")) el.setCodes(list(m.get("codes")));
        return el;
    }

    private void occurs(SchemaItem item, Map m) {
        item.setUsage(str(m, "usage", "O"));
        // Segments and loops read their occurrence limit from "max", but elements read it from
        // "repeat", because an element's "max" is its length.
        if (!(item instanceof SchemaElement)) item.setMaxOccurs(num(m, "max", 1));
        else item.setMaxOccurs(num(m, "repeat", 1));
    }

    private String str(Map m, String key, String dflt) {
        Object v = m.get(key);
        return v == null ? dflt : v.toString();
    }

    private int num(Map m, String key, int dflt) {
        Object v = m.get(key);
        if (v == null) return dflt;
        if (!(v instanceof Double)) fail("'" + key + "' must be a number");
        // JSON numbers arrive as Doubles and are truncated here, so 2.9 gives 2.
        return ((Double) v).intValue();
    }

    private Map map(Object o, String what) {
        if (!(o instanceof Map)) fail(what + " must be an object");
        return (Map) o;
    }

    private Vector list(Object o) {
        // A missing list reads as empty, so a segment without "elements" simply has none.
        if (o == null) return new Vector();
        if (!(o instanceof Vector)) fail("a list was expected");
        return (Vector) o;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private void fail(String what) {
        // pos is where reading stopped, which in some cases is just past the character at fault.
        throw new SftpException(1044, "Invalid JSON at position " + pos + ": " + what + ".");
    }

    private Object value() {
        skip();
        if (pos >= text.length()) fail("unexpected end");
        char c = text.charAt(pos);
        if (c == '{') {
            // A LinkedHashMap keeps the keys in document order.
            Map m = new LinkedHashMap();
            pos++;
            skip();
            // The empty object is handled before the loop, because the loop needs a key after
            // every comma, so {"a":1,} fails.
            if (pos < text.length() && text.charAt(pos) == '}') { pos++; return m; }
            while (true) {
                skip();
                if (pos >= text.length() || text.charAt(pos) != '"') fail("a key was expected");
                String k = string();
                skip();
                if (pos >= text.length() || text.charAt(pos++) != ':') fail("':' was expected");
                m.put(k, value());
                skip();
                if (pos >= text.length()) fail("unexpected end");
                char d = text.charAt(pos++);
                if (d == '}') return m;
                if (d != ',') fail("',' or '}' was expected");
            }
        }
        if (c == '[') {
            Vector v = new Vector();
            pos++;
            skip();
            if (pos < text.length() && text.charAt(pos) == ']') { pos++; return v; }
            while (true) {
                v.add(value());
                skip();
                if (pos >= text.length()) fail("unexpected end");
                char d = text.charAt(pos++);
                if (d == ']') return v;
                if (d != ',') fail("',' or ']' was expected");
            }
        }
        if (c == '"') return string();
        int start = pos;
        while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.equals("null")) return null;
        try {
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            fail("unknown value '" + word + "'");
            // fail always throws; this return only completes the method.
            return null;
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote, which the caller has already checked.
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    // Any other escaped character stands for itself, so \" gives a quote and \\ a
                    // backslash.
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        // Reaching the end of the text without a closing quote fails.
        fail("unterminated string");
        return null;
    }
}
