/*
 * Exercises the EDI pipeline from several directions. One path feeds start, text and end events to
 * a parser that builds segment nodes. Another has a segment profile split a raw interchange into
 * an envelope tree. A schema loader reads both XML dictionaries and SEF files, and document
 * options read EDI, XML or JSON and write any of them back. Round trips compare regenerated EDI
 * with the original TRADACOMS string, so separators and escapes must be reproduced exactly. The
 * last test covers the indented XML writer's escaping, CDATA handling and end-tag checks.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class EdiTest {
    /**
     * Apostrophes end segments, + separates elements, : separates components and = follows the
     * tag. ? escapes the next character, so NEW?+ORDERS holds a literal plus.
     */
    static final String TRADACOMS = "STX=ANA:1+5000000000000:SOME STORES LTD+5010000000000:SUPPLIER UK LTD+070315:130233+000007+PASSW+ORDHDR+B'"
        + "BAT=1'MHD=1+ORDHDR:9'TYP=0430+NEW?+ORDERS'MTR=3'EOB=1'END=1'";

    /** Feeds a nested {tag, text or children...} structure to the parser as start, text and end events. */
    private static EdiParser feed(EdiParser node, Object[] item) {
        // advance opens a child for the tag. Its text and nested items are then applied in the
        // order given, and complete closes it. The top-level call is expected to return root
        // itself, so complete hands back the node the caller continues from.
        EdiParser child = node.advance((String) item[0]);
        for (int i = 1; i < item.length; i++) {
            // A String entry sets the node's text, and any array entry is a nested child fed
            // recursively.
            if (item[i] instanceof String) child.text = (String) item[i];
            else feed(child, (Object[]) item[i]);
        }
        return child.complete();
    }

    @Test
    void ediParserReadsInterchangeSegmentIntoNodes() {
        EdiParser root = new EdiParser();
        // root serves as its own root, with a syntax built from a fresh segment profile; the
        // finished segment is read from its result field after feeding.
        root.init(root, new EdiSyntax(new EdiSegmentProfile()));
        // Path names the segment, and Composite gives STX01 two components. STX05 holds a plain
        // Value, so the node ends up with two elements and STX05 sits at index 1.
        Object[] interchange = { "Interchange", new Object[] { "STX",
            new Object[] { "Path", "STX" },
            new Object[] { "STX01", new Object[] { "Name", "Composite" }, new Object[] { "STX0101", new Object[] { "Value", "ANA" } },
                new Object[] { "STX0102", new Object[] { "Value", "1" } } },
            new Object[] { "STX05", new Object[] { "Value", "000007" } } } };
        assertSame(root, feed(root, interchange));
        PathNode result = root.result;
        assertEquals("/Interchange/STX", result.getPath());
        assertEquals("STX", result.getTag());
        assertEquals(2, result.getElementCount());
        assertEquals(2, result.getElement(0).getComponentCount());
        assertEquals("ANA", result.getElement(0).getComponent(0).getValue());
        assertEquals("1", result.getElement(0).getComponent(1).getValue());
        assertEquals("000007", result.getElementValue(1));
    }

    @Test
    void segmentProfileParsesEnvelopeTree() {
        EdiSegmentProfile profile = new EdiSegmentProfile();
        // The returned node is the STX envelope, with BAT and END as its children and MHD nested
        // under BAT.
        PathNode stx = profile.parse(new DocumentContext(profile, new SchemaLoader()), TRADACOMS);
        assertEquals("STX", stx.getTag());
        // The control number keeps its component separator: ANA:1.
        assertEquals("ANA:1", profile.getControlNumber(stx));
        PathNode bat = stx.getChild(0), mhd = bat.getChild(0);
        assertEquals("BAT", bat.getTag());
        assertEquals("ORDHDR", profile.getDocumentType(mhd));
        // getVersion reports 9, taken from the ORDHDR:9 composite in MHD, so the profile holds
        // what the last parse found.
        assertEquals("9", profile.getVersion());
        assertEquals("MHD", mhd.getSegmentName());
        // TYP=0430+NEW?+ORDERS: element 1 is the escaped value with the ? removed.
        assertEquals("NEW+ORDERS", mhd.getChild(0).getElementValue(1));
        assertEquals("MTR", mhd.getChild(1).getTag());
        assertEquals("END", stx.getChild(1).getTag());
    }

    @Test
    void brokenInterchangesAreRejected() {
        EdiSegmentProfile profile = new EdiSegmentProfile();
        // No schema loader is passed; both parses below are expected to throw.
        DocumentContext ctx = new DocumentContext(profile, null);
        // A byte order mark in front of STX is not accepted and fails with code 1099.
        SftpException e = assertThrows(SftpException.class, () -> profile.parse(ctx, "\uFEFF" + TRADACOMS));
        assertEquals(1099, e.getCode());
        // Removing the END segment leaves the interchange without its trailer.
        e = assertThrows(SftpException.class, () -> profile.parse(ctx, TRADACOMS.replace("END=1'", "")));
        assertTrue(e.getMessage().contains("no trailer"), e.getMessage());
    }

    @Test
    void schemaLoaderBuildsSchemaFromDictionary(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("00401_850.config");
        // Structure gives the order of segments and groups. Segments, Elements and Composite
        // define the fields, and Codes holds the values allowed by an element's codes attribute.
        Files.writeString(file, "<Dictionary standard=\"X12\" version=\"004010\" release=\"2\">"
            + "<Structure><Segment ref=\"BEG\" usage=\"M\"/><Group id=\"N1\" usage=\"O\" maxUse=\"200\"><Segment ref=\"N1\" usage=\"M\"/></Group></Structure>"
            + "<Segments><Segment id=\"BEG\" description=\"Beginning\"><Element ref=\"353\" name=\"BEG01\" usage=\"M\"/><Element ref=\"C001\" name=\"BEG02\" usage=\"O\"/></Segment>"
            + "<Segment id=\"N1\" description=\"Name\"><Element ref=\"98\" name=\"N101\" usage=\"M\" repeat=\"2\"/></Segment></Segments>"
            + "<Elements><Element id=\"353\" type=\"String\" minLength=\"2\" maxLength=\"2\" codes=\"353\" description=\"Purpose\"/>"
            + "<Element id=\"98\" type=\"decimal\" minLength=\"1\" maxLength=\"3\"/>"
            + "<Composite id=\"C001\" description=\"Unit\"><Element ref=\"98\" name=\"C00101\"/><Element ref=\"353\" name=\"C00102\"/></Composite></Elements>"
            + "<Codes><CodeList id=\"353\"><Code>00</Code><Code>05</Code></CodeList></Codes></Dictionary>");
        SchemaLoader loader = new SchemaLoader();
        loader.loadSchema(file.toString(), 0);
        EdiSegmentProfile profile = new EdiSegmentProfile();
        profile.setVersion("004010");
        // The lookup uses the profile's version and the set id. With one schema loaded, it must
        // return that same instance.
        Schema schema = loader.findSchema(profile, "850");
        assertSame(loader.getSchemas().get(0), schema);
        assertEquals("X12", schema.getStandard());
        assertEquals("004010", schema.getVersion());
        assertEquals(2, schema.getChildCount());

        SchemaSequence beg = (SchemaSequence) schema.getChild(0);
        assertEquals("Beginning", beg.getDescription());
        SchemaElement beg01 = (SchemaElement) beg.getItem(0);
        assertEquals("BEG01", beg01.getName());
        // usage M gives minOccurs 1; the O group further down gives 0.
        assertEquals(1, beg01.getMinOccurs());
        // check returns null for a value in code list 353 and a message otherwise, so 07 fails
        // even though its length of 2 is valid.
        assertNull(beg01.check("05"));
        assertNotNull(beg01.check("07"));
        SchemaComposite beg02 = (SchemaComposite) beg.getItem(1);
        assertEquals(2, beg02.getFieldCount());
        assertEquals("C00101", beg02.getField(0).getName());
        // C00101 takes its data type from element 98, which is declared decimal.
        assertEquals(4, beg02.getField(0).getDataType());

        SchemaLoop loop = (SchemaLoop) schema.getChild(1);
        // The loop name is the group id plus a suffix, so only the prefix is checked.
        assertTrue(loop.getName().startsWith("N1Loop"), loop.getName());
        assertEquals(200, loop.getMaxUse());
        assertEquals(0, loop.getMinOccurs());
        SchemaSequence n1 = (SchemaSequence) loop.getChild(0);
        // repeat=2 on N101 yields two items whose names both start with N101 but differ from each
        // other.
        assertEquals(2, n1.getItemCount());
        assertEquals("N101", n1.getItem(0).getName().substring(0, 4));
        assertNotEquals(n1.getItem(0).getName(), n1.getItem(1).getName());
    }

    @Test
    void schemaLoaderReadsEverySetOfSefFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("x12.sef");
        // .SETS lists each set as [segment,usage,count] entries, with {id:max ...} marking a loop.
        // .SEGS, .COMS and .ELMS then define segments, composites and elements, the elements as
        // type,min,max.
        Files.writeString(file, ".VER 004010\n.SETS\n850=^[ST,M][BEG,M]{N1:200[N1,O][N3,O,2]}[SE,M]\n997=[ST,M][SE,M]\n"
            + ".SEGS\nST=[143,M][329,M]\nBEG=[353,M][C001,O]\nN1=[98,M]\nN3=[98,O]\nSE=[96,M]\n"
            + ".COMS\nC001=[355,M][98,O]\n.ELMS\n143=ID,3,3\n329=AN,4,9\n353=ID,2,2\n98=ID,2,3\n355=ID,2,2\n96=N0,1,10\n");
        SchemaLoader loader = new SchemaLoader();
        loader.loadSchema(file.toString(), 3);
        // Both 850 and 997 under .SETS become schemas.
        assertEquals(2, loader.getSchemas().size());
        EdiSegmentProfile profile = new EdiSegmentProfile();
        profile.setVersion("004010");
        Schema s850 = loader.findSchema(profile, "850");
        // The name joins the shortened version 00401, taken from .VER 004010, with the set id.
        assertEquals("00401-850", s850.getName());
        // Child 2 is the N1 loop after ST and BEG. Its limit of 200 comes from {N1:200, and the
        // count 2 on the N3 entry becomes that sequence's maxOccurs.
        SchemaLoop loop = (SchemaLoop) s850.getChild(2);
        assertEquals(200, loop.getMaxOccurs());
        assertEquals(2, ((SchemaSequence) loop.getChild(1)).getMaxOccurs());
        // Child 3 is SE. Its element 96 has type N0, which gives the same data type code as the
        // decimal element in the XML dictionary.
        assertEquals(4, ((SchemaElement) ((SchemaSequence) s850.getChild(3)).getItem(0)).getDataType());
        assertEquals("00401-997", loader.findSchema(profile, "997").getName());

        // The rewritten file has no .VER and never closes its loop brace, so loading fails with
        // code 1044.
        Files.writeString(file, ".SETS\n850={N1:2[N1,O]\n.SEGS\nN1=[98,M]\n.ELMS\n98=ID,2,3\n");
        SftpException e = assertThrows(SftpException.class, () -> loader.loadSchema(file.toString(), 3));
        assertEquals(1044, e.getCode());
    }

    /**
     * Records group starts, segments, errors, properties, completion and validation errors as
     * short strings and ignores the other callbacks. The tests check only containment, not order.
     */
    static class Recorder implements DocumentEventHandler {
        final List<String> seen = new ArrayList<>();
        public void onStartElement(String tag, String name, int index, String value) {}
        public void onStartGroup(String tag, String name, String value) { seen.add("group " + tag); }
        public void onEndRecord(String tag, String name, String value, String detail) {}
        public void onEndElement(String tag, String name, int index, String value) {}
        public void onSegment(String tag, String name, String value) { seen.add("segment " + tag); }
        public void onStartRecord(String tag, String name, String value, String detail) {}
        public void onEndGroup(String tag, String name, String value) {}
        public void onError(int code, String message) { seen.add("error " + code); }
        public void onLog(String message) {}
        /**
         * Properties are recorded as name=value, which is how Version=9 is matched.
         */
        public void onProperty(String name, String value) { seen.add(name + "=" + value); }
        public void onComplete() { seen.add("complete"); }
        public void onValidationError(int code, String message, int line, String tag, String name, String element, String value, int column) {
            seen.add("invalid " + tag + " " + element);
        }
    }

    private static Document xml(String text) throws Exception {
        // Encodes the text as UTF-8 and parses it with the JDK DOM parser, so any writer output
        // passed here must be well-formed XML.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void documentOptionsWriteXmlJsonAndEdiThatReadBack() throws Exception {
        Recorder rec = new Recorder();
        DocumentOptions doc = new DocumentOptions(rec);
        doc.setInputFormatName("X12");
        // With validation on, the valid interchange must produce no invalid entries.
        doc.setValidating(true);
        // The pattern turns the six-digit date 070315 into 2007-03-15 in the XML output.
        doc.setDateFormat("yyyy-MM-dd");
        doc.readFrom(new ByteArrayInputStream(TRADACOMS.getBytes(StandardCharsets.UTF_8)));
        assertTrue(rec.seen.containsAll(List.of("group STX", "segment TYP", "Version=9", "complete")), rec.seen.toString());
        assertFalse(rec.seen.stream().anyMatch(s -> s.startsWith("invalid")), rec.seen.toString());

        // Changing the output format after reading makes getText render the already parsed
        // document again.
        doc.setOutputFormat(DocumentOptions.OUTPUT_FORMAT_XML);
        Element root = xml(doc.getText()).getDocumentElement();
        assertEquals("Document", root.getTagName());
        Element stx = (Element) root.getElementsByTagName("Segment").item(0);
        assertEquals("STX", stx.getAttribute("tag"));
        // Element index 3 is STX4, and its first component carries the reformatted date.
        Element stx4 = (Element) stx.getElementsByTagName("Element").item(3);
        assertEquals("STX4", stx4.getAttribute("name"));
        assertEquals("2007-03-15", stx4.getElementsByTagName("Component").item(0).getTextContent());

        // The XML is read back and written as EDI: the date format only applies to XML output.
        DocumentOptions back = new DocumentOptions();
        back.setDateFormat("");
        // The date text is put back to 070315 before reading, so the X12 written back with no line
        // ending equals the original string.
        back.readFrom(new ByteArrayInputStream(doc.getText().replace("2007-03-15", "070315").getBytes(StandardCharsets.UTF_8)));
        back.setOutputFormatName("x12");
        back.setLineEnding(DocumentOptions.LINE_ENDING_NONE);
        assertEquals(TRADACOMS, back.getText());
        // XML in another encoding, which its prolog declares, keeps its characters.
        DocumentOptions latin = new DocumentOptions();
        latin.setDateFormat("");
        latin.setEncoding("ISO-8859-1");
        // The prolog is switched to ISO-8859-1 and the bytes are encoded the same way. É comes out
        // intact only if the reader decodes by the declared encoding.
        String xmlText = doc.getText().replace("2007-03-15", "070315").replace("SOME STORES", "SOMÉ STORES")
                .replaceFirst("encoding=\"[^\"]*\"", "encoding=\"ISO-8859-1\"");
        assertTrue(xmlText.contains("encoding=\"ISO-8859-1\""), xmlText);
        latin.readFrom(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.ISO_8859_1)));
        latin.setOutputFormatName("x12");
        latin.setLineEnding(DocumentOptions.LINE_ENDING_NONE);
        assertEquals(TRADACOMS.replace("SOME STORES", "SOMÉ STORES"), latin.getText());

        doc.setOutputFormat(DocumentOptions.OUTPUT_FORMAT_JSON);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // save writes the JSON to a stream. It is read back and written as X12 with LF, which adds
        // a newline after every segment terminator.
        doc.save(json);
        DocumentOptions fromJson = new DocumentOptions();
        fromJson.setInputFormat(DocumentOptions.INPUT_FORMAT_JSON);
        fromJson.readFrom(new ByteArrayInputStream(json.toByteArray()));
        fromJson.setOutputFormat(DocumentOptions.OUTPUT_FORMAT_X12);
        fromJson.setLineEnding(DocumentOptions.LINE_ENDING_LF);
        assertEquals(TRADACOMS.replace("'", "'\n"), fromJson.getText());
    }

    @Test
    void validationReportsBadValues() {
        Recorder rec = new Recorder();
        DocumentOptions doc = new DocumentOptions(rec);
        doc.setInputFormat(DocumentOptions.INPUT_FORMAT_X12);
        doc.setValidating(true);
        // Cutting the date to four digits breaks its minimum length of six.
        String bad = TRADACOMS.replace("070315:130233", "0703:130233");
        doc.readFrom(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
        assertTrue(rec.seen.contains("invalid STX STX4"), rec.seen.toString());
        // The validation message is still available after readFrom returns without throwing.
        assertTrue(doc.getErrorMessage().contains("shorter than 6"), doc.getErrorMessage());
        // In strict mode the same input throws instead of only being reported. Setting the mode
        // name XSD also throws.
        doc.setStrictMode(true);
        assertThrows(WrappedException.class, () -> doc.readFrom(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
        assertThrows(WrappedException.class, () -> doc.setModeName("XSD"));
    }

    @Test
    void indentedTextWriterOutputReadsBack() throws Exception {
        List<String> messages = new ArrayList<>();
        // Writer messages go to this callback; the test only requires that at least one arrives.
        IndentedTextWriter w = new IndentedTextWriter((v, m) -> messages.add(m));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is bound before startDocument, and at the end its bytes must equal getText.
        w.writeTo(out);
        w.startDocument();
        w.writeStart("Order");
        w.writeEntry("id", "7");
        // & and < must be escaped for the DOM parse to succeed and return the text unchanged.
        w.writeElement("", "Item", "A&B <1>");
        w.writeStart("Note");
        // The CDATA section must not end early at the embedded ]]>, and the parsed text must still
        // be x]]>y.
        w.writeCData("x]]>y");
        w.writeEnd("Note");
        // Closing Item while Note is the innermost open element is rejected. Order is never ended
        // explicitly, so endDocument must close it for the later parse to succeed.
        assertThrows(WrappedException.class, () -> w.writeEnd("Item"));
        w.endDocument();
        String text = w.getText();
        // Children go on new lines after CRLF, indented with one tab per nesting level.
        assertTrue(text.contains("\r\n\t<Item>"), text);
        Element order = xml(text).getDocumentElement();
        assertEquals("7", order.getAttribute("id"));
        assertEquals("A&B <1>", order.getElementsByTagName("Item").item(0).getTextContent());
        assertEquals("x]]>y", order.getElementsByTagName("Note").item(0).getTextContent());
        // getNamedValue returns Item's text unescaped.
        assertEquals("A&B <1>", w.getNamedValue("Item"));
        assertEquals(text, out.toString(StandardCharsets.UTF_8));
        // getContent is empty once the document has ended.
        assertEquals("", w.getContent());
        assertFalse(messages.isEmpty());
    }
}
