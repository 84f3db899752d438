/*
 * Reads a SEF text in one pass: set bodies are kept in file order, and segment, composite and
 * element definitions go into lookup tables. One schema is then built per set by walking its body.
 * Loops are read by a nested call that stops at the matching '}', and each segment reference is
 * expanded into numbered elements and composite fields. The tables and the version are never
 * cleared, so a second parse on the same instance still sees the first file's definitions and
 * version.
 */
package ValvoTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads every message of a standard exchange format (SEF) file, one schema per set. Sections read:
 * .VER (version), .SETS ("850=[ST,M][BEG,M]{N1:200[N1,O][N3,O,2]}[SE,M]", where braces hold a
 * loop with its id and maximum), .SEGS ("N1=[98,M][93,O]"), .COMS ("C001=[355,M][1018,O]") and
 * .ELMS ("98=ID,2,3"). Schemas are named by the version cut to 5 and the set id: "00401-850".
 */
class MultiSchemaParser {
    /**
     * Definitions by id from .SEGS, .COMS and .ELMS; a repeated id keeps the last body, and
     * element bodies are stored already split on commas, e.g. {ID, 2, 3}.
     */
    private final Hashtable segs = new Hashtable(), coms = new Hashtable(), elms = new Hashtable();
    private String version = "";

    public Schema[] parse(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return parse(in);
        } catch (IOException e) {
            // Only read failures are wrapped here; format errors thrown while parsing the stream
            // pass through unchanged.
            throw new SftpException(e, 1044, "Could not read the SEF file " + path + ": " + SftpException.messageOf(e));
        }
    }

    public Schema[] parse(InputStream in) {
        String text;
        try {
            // ISO-8859-1 maps each byte to one character, so any byte content decodes without
            // error.
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new SftpException(e, 1044, "Could not read the SEF file: " + SftpException.messageOf(e));
        }
        Vector sets = new Vector();
        String section = "";
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.length() == 0) continue;
            if (line.startsWith(".")) {
                int sp = line.indexOf(' ');
                // A dot line starts a new section named up to its first space; lines in sections
                // other than the four below are skipped until the next dot line.
                section = sp < 0 ? line : line.substring(0, sp);
                if (section.equals(".VER")) version = line.substring(sp + 1).trim();
                continue;
            }
            if (!section.equals(".SETS") && !section.equals(".SEGS") && !section.equals(".COMS") && !section.equals(".ELMS")) continue;
            int eq = line.indexOf('=');
            // eq <= 0 rejects both a line with no '=' and one starting with '=', which would have
            // an empty id.
            if (eq <= 0) throw new SftpException(1044, "Invalid SEF line: " + line);
            String id = line.substring(0, eq), body = line.substring(eq + 1);
            if (section.equals(".SETS")) sets.add(new String[] { id, body });
            else if (section.equals(".SEGS")) segs.put(id, body);
            else if (section.equals(".COMS")) coms.put(id, body);
            else if (section.equals(".ELMS")) elms.put(id, body.split(","));
        }
        Schema[] out = new Schema[sets.size()];
        for (int i = 0; i < out.length; i++) {
            String[] set = (String[]) sets.get(i);
            Schema s = new Schema();
            // Version "004010" and set "850" give "00401-850"; a version of 5 characters or fewer
            // is used whole.
            s.setName((version.length() > 5 ? version.substring(0, 5) : version) + "-" + set[0]);
            s.setVersion(version);
            // '^' characters are removed before the walk, and the length check below uses the same
            // stripped text.
            int end = readGroup(s, set[1].replace("^", ""), 0);
            // readGroup stops early only at a '}' with no open loop, so ending short of the body's
            // length means an extra closing brace.
            if (end != set[1].replace("^", "").length()) throw new SftpException(1044, "Unbalanced loop in set " + set[0] + ".");
            out[i] = s;
        }
        return out;
    }

    /** Reads segment references and loops from pos until '}' or the end; returns the position reached. */
    private int readGroup(SchemaGroup parent, String s, int pos) {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '}') return pos;
            // A reference "[N3,O,2]" becomes the parts {N3, O, 2}, and the walk resumes after the
            // ']'.
            if (c == '[') {
                int close = s.indexOf(']', pos);
                String[] ref = s.substring(pos + 1, close).split(",");
                parent.addChild(segment(ref));
                pos = close + 1;
            } else if (c == '{') {
                // For "{N1:200[N1,O]...}" the id is the text before ':' and the maximum the text
                // between ':' and the first '[', giving N1Loop with 200.
                int colon = s.indexOf(':', pos), open = s.indexOf('[', pos);
                SchemaLoop loop = new SchemaLoop();
                loop.setName(s.substring(pos + 1, colon) + "Loop");
                loop.setMaxOccurs(number(s.substring(colon + 1, open)));
                // The nested call reads the loop's children from its first '[' and returns at its
                // '}'; reaching the end instead means that brace is missing. Loops can nest to any
                // depth this way.
                pos = readGroup(loop, s, open);
                if (pos >= s.length()) throw new SftpException(1044, "Loop " + loop.getName() + " is not closed.");
                parent.addChild(loop);
                pos++;
            } else {
                // Anything outside brackets and braces, including spaces or commas between
                // references, is rejected.
                throw new SftpException(1044, "Unexpected '" + c + "' in SEF set.");
            }
        }
        return pos;
    }

    private SchemaSequence segment(String[] ref) {
        String body = (String) segs.get(ref[0]);
        if (body == null) throw new SftpException(1044, "Segment " + ref[0] + " is not defined.");
        SchemaSequence seq = new SchemaSequence();
        seq.setName(ref[0]);
        seq.setTag(ref[0]);
        usage(seq, ref);
        String[] items = refs(body);
        for (int i = 0; i < items.length; i++) {
            String[] r = items[i].split(",");
            // Element names are the segment id plus a two-digit position: the first element of N1
            // is N101 and the tenth is N110.
            String name = ref[0] + (i < 9 ? "0" : "") + (i + 1);
            SchemaElement el;
            String com = (String) coms.get(r[0]);
            // An id defined under .COMS is built as a composite even if .ELMS also defines it; its
            // fields extend the element name, so the second field of N103 is N10302.
            if (com != null) {
                SchemaComposite c = new SchemaComposite();
                String[] fields = refs(com);
                for (int j = 0; j < fields.length; j++) {
                    String[] fr = fields[j].split(",");
                    SchemaField f = new SchemaField();
                    element(f, fr[0]);
                    usage(f, fr);
                    f.setName(name + (j < 9 ? "0" : "") + (j + 1));
                    c.addField(f);
                }
                el = c;
            } else {
                el = new SchemaElement();
                element(el, r[0]);
            }
            el.setName(name);
            // The requirement and repeat count come from the segment's reference, not from the
            // composite definition.
            usage(el, r);
            seq.addElement(el);
        }
        return seq;
    }

    private void element(SchemaElement el, String id) {
        String[] def = (String[]) elms.get(id);
        if (def == null) throw new SftpException(1044, "Element " + id + " is not defined.");
        el.setId(id);
        String t = def[0].trim().toUpperCase();
        // R or anything starting with N gives 4, DT gives 5, TM gives 6 and all others 3;
        // "98=ID,2,3" yields type 3 with lengths 2 to 3.
        el.setDataType(t.equals("R") || t.startsWith("N") ? 4 : t.equals("DT") ? 5 : t.equals("TM") ? 6 : 3);
        // Lengths are set only when the definition has at least three parts.
        if (def.length > 2) {
            el.setMinLength(number(def[1]));
            el.setMaxLength(number(def[2]));
        }
    }

    private static String[] refs(String body) {
        String b = body.trim();
        if (!b.startsWith("[") || !b.endsWith("]")) throw new SftpException(1044, "Invalid SEF definition: " + body);
        // Strips the outer brackets and splits on "][": "[98,M][93,O]" gives {"98,M", "93,O"}.
        return b.substring(1, b.length() - 1).split("\\]\\[");
    }

    /** [id,requirement,max]: M is mandatory, anything else optional; max defaults to 1. */
    private static void usage(SchemaItem item, String[] ref) {
        item.setUsage(ref.length > 1 ? ref[1].trim() : "O");
        item.setMaxOccurs(ref.length > 2 ? number(ref[2]) : 1);
    }

    private static int number(String s) {
        s = s.trim();
        // The text ">1" maps to -1 instead of a count.
        if (s.equals(">1")) return -1;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new SftpException(1044, "Invalid number '" + s + "' in SEF file.");
        }
    }
}
