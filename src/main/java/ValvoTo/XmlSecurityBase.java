package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Shared part of the XML security components: the input (XML text, a stream or a file), the DOM
 * document built from it, the output (XML text and an optional file), progress, log events and
 * configuration settings.
 */
public abstract class XmlSecurityBase implements ComponentOwner, EncodingOwner {
    private static final Charset[] CHARSETS = {StandardCharsets.US_ASCII, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8, StandardCharsets.UTF_16};

    protected final Object owner;
    /** The second object the component was created with, kept for its owner. */
    protected final Object runtimeTag;
    protected InputStream inputSource;
    protected boolean useInputFile;
    private String inputFile = "";
    private String inputXml = "";
    private String outputXml = "";
    private String outputPath = "";
    private boolean outputPending;
    private Document document;
    private int encoding = 2;
    private int progressLow;
    private int progressHigh = 100;
    private final Hashtable<String, String> settings = new Hashtable<>();

    protected XmlSecurityBase(Object owner, Object runtimeTag) {
        this.owner = owner;
        this.runtimeTag = runtimeTag;
    }

    public void reset() throws ComponentException {
        inputSource = null;
        useInputFile = false;
        inputFile = "";
        inputXml = "";
        outputXml = "";
        outputPath = "";
        outputPending = false;
        document = null;
        settings.clear();
        encoding = 2;
    }

    @Override
    public void setEncoding(int encoding) {
        if (encoding < 0 || encoding >= CHARSETS.length) throw new ComponentException(601, "Unsupported encoding " + encoding + ".");
        this.encoding = encoding;
    }

    @Override
    public int getEncoding() {
        return encoding;
    }

    public void setInputXml(String xml) {
        inputXml = xml == null ? "" : xml;
        document = null;
    }

    public String getInputXml() {
        return inputXml;
    }

    public void setInputFile(String path) {
        inputFile = path == null ? "" : path;
        useInputFile = inputFile.length() > 0;
    }

    public void setInputStream(InputStream in) {
        inputSource = in;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputFile(String path) {
        outputPath = path == null ? "" : path;
    }

    public String getOutputXml() {
        return outputXml;
    }

    @Override
    public void log(String message) {
        if (this instanceof EventSink) ((EventSink) this).fireLog(message, 1, "Info");
    }

    /** Starts a run: the output is cleared and some input must be set. */
    protected void prepare() throws ComponentException {
        outputXml = "";
        outputPending = false;
        progressLow = 0;
        progressHigh = 100;
        if (inputXml.length() == 0 && inputSource == null && !useInputFile)
            throw new ComponentException(602, "No input XML specified.");
    }

    /** Reads the whole input stream or input file into xml. */
    protected void readInput(StringProperty xml) throws ComponentException {
        try (InputStream in = inputSource != null ? inputSource : new FileInputStream(inputFile)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            xml.set(new String(b.toByteArray(), CHARSETS[encoding]));
        } catch (IOException e) {
            throw new ComponentException("XmlSecurity", "Unable to read the input: " + SftpException.describe(e), e);
        }
    }

    @Override
    public Document getDocument() throws ComponentException {
        if (document == null) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                document = f.newDocumentBuilder().parse(new InputSource(new StringReader(inputXml)));
            } catch (Exception e) {
                throw new ComponentException("XmlSecurity", "Unable to parse the input XML: " + SftpException.describe(e), e);
            }
        }
        return document;
    }

    protected void setOutputPending(boolean pending) {
        outputPending = pending;
    }

    /** Serializes the document into the output XML, and into path when one is given. */
    protected void writeOutput(String path) throws ComponentException {
        if (!outputPending || document == null) return;
        outputPending = false;
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(document), new StreamResult(w));
            outputXml = w.toString();
            if (path != null && path.length() > 0) Files.write(Paths.get(path), outputXml.getBytes(CHARSETS[encoding]));
        } catch (Exception e) {
            throw new ComponentException("XmlSecurity", "Unable to write the output: " + SftpException.describe(e), e);
        }
    }

    public Hashtable<String, String> getConfig() {
        return settings;
    }

    /** Applies "Name=Value", or returns the value of "Name". */
    public String config(String setting) throws ComponentException {
        return config(new ConfigSetting(setting));
    }

    /** Settings no component knows are kept as given and returned on request. */
    protected String config(ConfigSetting setting) throws ComponentException {
        if (setting.nameEquals("Encoding")) {
            if (setting.isFlagOnly()) return String.valueOf(encoding);
            setEncoding(Integer.parseInt(setting.getValue()));
        } else if (setting.isFlagOnly()) {
            String v = settings.get(setting.getName().toLowerCase());
            return v == null ? "" : v;
        } else {
            settings.put(setting.getName().toLowerCase(), setting.getRawValue());
        }
        return "";
    }

    protected void setProgressLow(int p) {
        progressLow = p;
    }

    protected void setProgressHigh(int p) {
        progressHigh = p;
    }

    /** Reports progress value points above the low mark, never past the high mark. */
    protected void updateProgress(int value, int operation) {
        int pct = progressLow + Math.max(0, Math.min(value, progressHigh - progressLow));
        if (this instanceof EventSink) ((EventSink) this).fireProgress(pct, pct, operation, new boolean[1]);
    }

    protected void reportProgress(int low, int high, int value, int operation) {
        progressLow = low;
        progressHigh = high;
        updateProgress(value, operation);
    }
}
