/*
 * Acts as a SOAP client on top of AbstractRpcClient. Setters and handleConfig collect the method,
 * namespaces, header and parameters; buildEnvelope turns them into UTF-8 request bytes; the base
 * class sends them; and parseResponseBody loads the reply into xmlNavigator and refills the
 * parameter list from the response element's children. The parameters Vector serves both
 * directions, so parsing a reply replaces the outgoing parameters. The request body buffer holds
 * the envelope before sending and can hold a copied XML error reply afterwards. Method name and
 * namespace must be set before any build, and the fault and node readers work on whatever document
 * xmlNavigator last loaded.
 */
package ValvoTo;

import java.util.Vector;

/**
 * Builds a SOAP envelope from the method name, the method namespace and the parameters, sends it
 * through the base client, and reads the reply through xmlNavigator. Every public operation goes
 * through performOperation(functionID), which takes ids 0 to 5.
 */
public class SoapMethodCall extends AbstractRpcClient {

  /**
   * 0 means idle; otherwise it holds the id of the running operation, read and written only under
   * operationLock.
   */
  private int operationState = 0;
  /**
   * 0 escapes text, 1 passes it unchanged, 2 wraps it in its element; see getResultBody and the
   * value and attribute handling in buildEnvelope.
   */
  private int bodyFormat = 1;
  private String encodingNamespace = "http://schemas.xmlsoap.org/soap/encoding/";
  private String soapHeader = "";
  private String methodName = "";
  private String methodNamespace = "";
  private String soapAction = "";
  /**
   * 0 selects the SOAP 1.1 envelope namespace, text/xml and a SOAPAction header; 1 selects SOAP
   * 1.2 with the action in the content type. Other values get the 1.1 namespace and text/xml but
   * no SOAPAction header.
   */
  private int soapVersion = 0;
  /**
   * Holds SoapParameter entries, outgoing before a build and incoming after parseResponseBody;
   * setParameterCount can leave null slots, which buildEnvelope skips.
   */
  private Vector parameters = new Vector();
  /**
   * When empty, the method element is unprefixed and its namespace becomes a default xmlns
   * declaration.
   */
  private String methodPrefix = "m";
  private String encodingStylePrefix = "encodingStyle";
  private String methodAttributes = "";
  private XmlNavigator xmlNavigator = null;
  /**
   * Stays null unless the constructor's listener implements SoapEventListener; while null, the
   * event overrides forward nothing.
   */
  private SoapEventListener listener = null;
  /**
   * When false, buildRequest() sends without parsing, and the parameters stay as they were.
   */
  protected boolean parseResponse = true;

  public SoapMethodCall(Object listener, Object cache) {
    super(listener, cache);

    if (listener instanceof SoapEventListener) {
      this.listener = ((SoapEventListener)listener);
    }

    setTimeout(0L);
    // The navigator holds both the namespaces written into outgoing envelopes and the parsed
    // reply.
    xmlNavigator = new XmlNavigator(null, cache);

    try {
      xmlNavigator.setCacheContent(true);
      xmlNavigator.setIgnoreBadElementPrefixes(true);
      setParameterCount(0);
    } catch (SftpException e) {
    }
    setKeepReply(true);
  }

  @Override // AbstractRpcClient
  public void clear(boolean drain) {
    // Drops the parsed reply before the base client clears its own state.
    if (xmlNavigator != null) {
      xmlNavigator.clearDocument();
    }
    super.clear(drain);
  }

  public String getRequestPacket() {
    // Returns whatever the request body holds: a built envelope, or a copied XML error reply after
    // a failed send. It is empty after a successful send().
    byte[] request = getRequestBody();
    return StringUtil.bytesToString(request);
  }

  @Override // AbstractRpcClient
  protected String handleConfig(ConnectionSetting prop) throws SftpException {
    String result = "";
    // These four settings belong to the XML parser and are passed to xmlNavigator unchanged.
    if (prop.nameEquals("IgnoreBadAttributePrefixes") || prop.nameEquals("IgnoreBadElementPrefixes") || prop.nameEquals("CacheContent") || prop.nameEquals("PreserveWhitespace")) {
      result = xmlNavigator.handleConfig(prop);
    }
    else if (prop.nameEquals("MethodNamespacePrefix")) {
      // For each local setting, a flag-only property reads the current value; any other property
      // sets it and returns an empty string.
      if (prop.isFlagOnly()) {
        result = methodPrefix;
      }
      else {
        methodPrefix = prop.getRawValue();
      }
    }
    else if (prop.nameEquals("EncodingStyleNamespacePrefix")) {
      if (prop.isFlagOnly()) {
        result = encodingStylePrefix;
      }
      else {
        encodingStylePrefix = prop.getRawValue();
      }
    }
    else if (prop.nameEquals("XSubTree") && prop.isFlagOnly()) {
      // Only reached for a flag-only XSubTree; XSubTree or RequestPacket given with a value falls
      // through to the base client's handling.
      result = getXSubTree();
    }
    else if (prop.nameEquals("RequestPacket") && prop.isFlagOnly()) {
      result = getRequestPacket();
    }
    else if (prop.nameEquals("MethodAttributes")) {
      if (prop.isFlagOnly()) {
        result = methodAttributes;
      }
      else {
        methodAttributes = prop.getRawValue();
      }
    }
    else if (prop.nameEquals("ParseResponse")) {
      if (prop.isFlagOnly()) {
        // Reads back as the text true or false.
        result = "" + parseResponse;
      }
      else {
        parseResponse = prop.getBooleanValue();
      }
    }
    else {
      return super.handleConfig(prop);
    }

    return result;
  }

  public void invoke() throws SftpException {
    performOperation(3);
  }

  public void parseResponse() throws SftpException {
    performOperation(5);
  }

  @Override // AbstractRpcClient
  public void interruptCall() throws SftpException {
    performOperation(0);
  }

  @Override // AbstractRpcClient
  public void reset() throws SftpException {
    performOperation(2);
  }

  public void send() throws SftpException {
    performOperation(4);
  }

  public void buildRequest() throws SftpException {
    performOperation(1);
  }

  /**
   * Returns the value of the first entry whose name matches exactly and case-sensitively; throws
   * error 174 when none does.
   */
  public String getParameterValue(String parameterName) throws SftpException {
    for (int i = 0; i < parameters.size(); i++) {
      SoapParameter parameter = (SoapParameter)parameters.elementAt(i);
      if (parameter.getName().equals(parameterName)) {
        return parameter.getValue();
      }
    }
    throw new SftpException(174, "The requested parameter was not found.");
  }

  public void addNamespace(String prefix, String uri) throws SftpException {
    xmlNavigator.getNamespaces().add(new NamespaceDecl(uri, prefix));
  }

  public void addParameter(String parameterName, String parameterValue) throws SftpException {
    parameters.add(new SoapParameter(parameterName, parameterValue));
  }

  public void addBinaryParameter(String parameterName, byte[] data, int offset) throws SftpException {
    parameters.add(new SoapParameter(parameterName, data, offset));
  }

  public String getSoapAction() {
    return soapAction;
  }

  public void setSoapAction(String value) throws SftpException {
    soapAction = (value != null ? value : "");
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String value) throws SftpException {
    // Setting either the name or the namespace rebuilds soapAction as namespace#name and
    // overwrites any value from setSoapAction, so that call has to come last. Example: namespace
    // urn:calc and name Add give urn:calc#Add; name Add alone gives #Add.
    methodName = (value != null ? value : "");
    if (methodNamespace.length() > 0 || methodName.length() > 0) {
      soapAction = (methodNamespace + "#" + methodName);
    }
  }

  public String getMethodNamespace() {
    return methodNamespace;
  }

  public void setMethodNamespace(String value) throws SftpException {
    methodNamespace = (value != null ? value : "");
    if (methodNamespace.length() > 0 || methodName.length() > 0) {
      soapAction = (methodNamespace + "#" + methodName);
    }
  }

  public int getSoapVersion() {
    return soapVersion;
  }

  public String getXSubTree() {
    return xmlNavigator.getCurrentXml();
  }

  public String getResponseXml() {
    return xmlNavigator.getText();
  }

  public Vector getNamespaces() {
    return xmlNavigator.getNamespaces();
  }

  public Vector getParameters() {
    return parameters;
  }

  /**
   * Truncates the list, or pads it with nulls, to value entries; 0 empties it.
   */
  private void setParameterCount(int value) throws SftpException {
    if (value < 0) {
      throw new SftpException(202, "SOAPParamCount must be greater than or equal to 0.");
    }
    parameters.setSize(value);
  }

  public void addParameterEntry(SoapParameter newEntry) {
    parameters.add(newEntry);
  }

  public String getNamespaceForPrefix(String prefix) {
    return xmlNavigator.lookupNamespaceUri(prefix);
  }

  public boolean hasNode(String elementPath) {
    return xmlNavigator.hasNode(elementPath);
  }

  public boolean hasNodeSet(String elementSetPath) {
    return xmlNavigator.trySelectPath(elementSetPath);
  }

  public String getFirstParameterValue() {
    // Gives an empty string for an empty list or a null first slot.
    if (parameters.size() == 0) {
      return "";
    }
    SoapParameter parameter = (SoapParameter)parameters.elementAt(0);
    return parameter != null ? parameter.getValue() : "";
  }

  public String getEncodingNamespace() {
    return encodingNamespace;
  }

  public void setEncodingNamespace(String value) throws SftpException {
    encodingNamespace = (value != null ? value : "");
  }

  public String getSoapHeader() {
    return soapHeader;
  }

  public void setSoapHeader(String value) throws SftpException {
    soapHeader = (value != null ? value : "");
  }

  public String getRequestXml() {
    // Prefers the received reply and falls back to the request body only when no reply bytes are
    // present; parseResponseBody loads its document from here.
    byte[] request = getReply();
    if (request.length == 0)
    {
      request = getRequestBody();
    }
    return StringUtil.bytesToString(request);
  }

  public void addEncodedParameter(String binaryXML) throws SftpException {
    // Replaces the whole request body with the string's ASCII bytes, or empties it for null;
    // parameters are not touched.
    setRequestBody((binaryXML != null) ? StringUtil.toAsciiBytes(binaryXML) : EMPTY);
  }

  public int getBodyFormat() {
    return bodyFormat;
  }

  public void setBodyFormat(int value) throws SftpException {
    bodyFormat = value;
  }

  public Vector getDocumentNamespaces() {
    return xmlNavigator.getDocumentNamespaces();
  }

  public Vector getBodyElements() {
    return xmlNavigator.getChildNames();
  }

  public int getElementCount() {
    return xmlNavigator.getElementCount();
  }

  public String getRootElementName() {
    return xmlNavigator.getLocalName();
  }

  public String getElementPrefix() {
    return xmlNavigator.getPrefix();
  }

  public String getElementNamespace() {
    return xmlNavigator.getNamespaceUri();
  }

  public boolean hasPath(String path) {
    return xmlNavigator.hasPath(path);
  }

  public String getNodeValue() {
    return xmlNavigator.getInnerXml();
  }

  public void selectNode(String elementPath) throws SftpException {
    xmlNavigator.selectPath(elementPath);
  }

  public String getNodeName() {
    return xmlNavigator.getQualifiedName();
  }

  public String getResultBody() {
    String result = "";
    // Any bodyFormat other than 0, 1 or 2 yields an empty string.
    switch (bodyFormat) {
    case 0:
      result = escapeXml(xmlNavigator.getCurrentText(), false);
      break;
    case 1:
      result = xmlNavigator.getCurrentText();
      break;
    case 2:
      result = getXmlElement();
    }

    return result;
  }

  public String getPrefixFor(String uri) {
    return xmlNavigator.lookupPrefix(uri);
  }

  public int getChildCount() {
    return xmlNavigator.getChildCount();
  }

  public String getChildName(int index) {
    return xmlNavigator.getChildName(index);
  }

  public String getChildValue(int index) {
    return xmlNavigator.getChildText(index);
  }

  public String getXmlElement() {
    String result = "";
    // Text is inserted unescaped: an element named sum with text 5 gives <sum>5</sum>, and with no
    // text <sum/>.
    if (xmlNavigator.getCurrentText().length() > 0) {
      result = "<" + xmlNavigator.getLocalName() + ">" + xmlNavigator.getCurrentText() + "</" + xmlNavigator.getLocalName() + ">";
    }
    else {
      result = "<" + xmlNavigator.getLocalName() + "/>";
    }
    return result;
  }

  public String getEnvelopeNamespace() {
    String result = "http://schemas.xmlsoap.org/soap/envelope/";

    // Only version 1 switches to the SOAP 1.2 namespace.
    switch (getSoapVersion()) {
    case 1:
      result = "http://www.w3.org/2003/05/soap-envelope";
    }

    return result;
  }

  /**
   * SOAP 1.2 carries the action inside the content type. Other versions send it as the SOAPAction
   * header instead; see addHeaders(StringBuffer).
   */
  public String getContentType() {
    switch (getSoapVersion()) {
    case 1:
      return "application/soap+xml; action=\"" + soapAction + "\";charset=UTF-8";
    default:
      return "text/xml;charset=UTF-8";
    }
  }

  @Override // AbstractRpcClient
  public void performOperation(int functionID) throws SftpException {
    runOperation(functionID);
  }

  private static String escapeXml(String content, boolean isAttribute) {
    // Escapes &, < and > always, and the double quote only for attributes; apostrophes and
    // whitespace pass through. Example, not as attribute: a<b & "c" becomes a&lt;b &amp; "c".
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < content.length(); i++) {
      char currentChar = content.charAt(i);

      switch (currentChar) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        if (isAttribute) {
          sb.append("&quot;");
        }
        else {
          sb.append(currentChar);
        }
        break;
      case '\t':
      case '\n':
      case '\r':
      case ' ':
        sb.append(currentChar);
        break;
      default:
        sb.append(currentChar);
      }

    }

    return sb.toString();
  }

  /**
   * Only one operation other than 0 can run at a time, guarded by operationLock. operationState is set inside
   * the lock and reset in finally. Errors clear the request buffer and go to a(Exception) instead
   * of propagating.
   */
  private void runOperation(int functionID) throws SftpException {
    // Interrupt skips the busy check and the lock, so it can stop an operation that is still
    // running.
    if (functionID == 0) {
      interrupt();
      return;
    }

    synchronized (operationLock) {
      // A second caller fails at once with error 168 rather than waiting; the operation body
      // itself runs outside the lock.
      if (operationState != 0) {
        throw new SftpException(168, "Busy performing current operation.");
      }

      clearError();
      operationState = functionID;
    }
    try
    {
      // An id outside 1 to 5 takes and releases the busy state but does nothing else.
      switch (functionID) {
      // Builds, sends and, unless parseResponse is false, parses in one step.
      case 1:
        buildEnvelope();
        try {
          super.performOperation(2);
        }
        catch (SftpException ex) {
          // On error 151 or 163 with an XML reply, the reply is copied into the request body and
          // parsed before the original error is rethrown. A SOAP fault in that reply surfaces as
          // error 173 instead.
          if ((ex.getCode() == 151) || (ex.getCode() == 163)) {
            if (getReplyContentType().indexOf("xml") >= 0) {
              setRequestBody(getReply());
              parseResponseBody();
            }
          }
          throw ex;
        }

        if (parseResponse)
          parseResponseBody(); break;
      // Builds the envelope without sending it.
      case 3:
        buildEnvelope();
        break;
      case 2:
        // Reset empties the request body, the parsed document and the parameters before resetting
        // the base client.
        setRequestBody(EMPTY);
        xmlNavigator.reset();
        setParameterCount(0);
        super.performOperation(4);
        break;
      // Sends the current request body as is; on success the body is emptied, so a later
      // getRequestXml can only return the reply.
      case 4:
        try {
          super.performOperation(2);
        }
        catch (SftpException ex) {
          if ((ex.getCode() == 151) || (ex.getCode() == 163)) {
            if (getReplyContentType().indexOf("xml") >= 0) {
              setRequestBody(getReply());
              parseResponseBody();
            }
          }
          throw ex;
        }

        setRequestBody(EMPTY);
        break;
      case 5:
        parseResponseBody();
      }
    }
    catch (SftpException ex) {
      // Only SftpException reaches this path; the request body is emptied before the error is
      // handed to throwError.
      setRequestBody(EMPTY);
      throwError((Exception) ex);
    }
    finally
    {
      synchronized (operationLock) {
        operationState = 0;
        // After any operation other than 0, a pending recordedError with code 201 triggers
        // abortConnection() before reportRecordedError().
        if (recordedError != null) {
          if (recordedError.getCode() == 201) {
            abortConnection();
          }
          reportRecordedError();
        }
      }
    }
  }

  @Override // AbstractRpcClient
  protected void addHeaders(StringBuffer sb)
  {
    // The action is written exactly as stored: urn:calc#Add gives the line SOAPAction:
    // urn:calc#Add.
    if (getSoapVersion() == 0)
    {
      sb.append("SOAPAction: " + soapAction + "\r\n");
    }
  }

  private String getEnvelopePrefix() {
    // The prefix comes from the first namespace added through addNamespace whose URI equals the
    // envelope namespace, ignoring case; otherwise SOAP-ENV is used.
    String prefix = "SOAP-ENV";
    String ns = getEnvelopeNamespace();
    for (int x = 0; x < getNamespaces().size(); x++) {
      NamespaceDecl decl = (NamespaceDecl)getNamespaces().get(x);
      if (ns.equalsIgnoreCase(decl.getUri())) {
        prefix = decl.getPrefix();
        break;
      }

    }

    return prefix;
  }

  protected void addNamedParameter(String name, String value, String binaryXML)
  {
    addParameterEntry(new SoapParameter(name, binaryXML, value));
  }

  /**
   * Requires a method name (error 171) and a method namespace (error 172). The finished bytes
   * become the request through setRequestBody(byte[]).
   */
  protected void buildEnvelope() throws SftpException {
    if (methodName.length() == 0)
    {
      throw new SftpException(171, "No method name. Please specify a valid MethodName.");
    }
    if (methodNamespace.length() == 0)
    {
      throw new SftpException(172, "No method URI. Please specify a valid MethodURI.");
    }
    // A content type set earlier by the caller is kept; only an empty one is filled from
    // getContentType.
    if (StringUtil.isEmpty(getRequestContentType())) {
      setRequestContentType(getContentType());
    }
    String pfx = getEnvelopePrefix();
    String savedEnvelopeNS = getEnvelopeNamespace();
    DigestCalculator calculator = new DigestCalculator();
    calculator.setCharset("UTF8");
    calculator.appendText("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    // Example with default prefixes, method Add in urn:calc and one parameter a=1:
    // <SOAP-ENV:Envelope xmlns:SOAP-ENV="..." SOAP-ENV:encodingStyle="..."><SOAP-ENV:Body><m:Add
    // xmlns:m="urn:calc"><a>1</a></m:Add></SOAP-ENV:Body></SOAP-ENV:Envelope>.
    calculator.appendText("<" + pfx + ":Envelope xmlns:" + pfx + "=\"" + savedEnvelopeNS + "\"");

    if (encodingNamespace.length() > 0)
    {
      calculator.appendText(" " + pfx + ":" + encodingStylePrefix + "=\"" + encodingNamespace + "\"");
    }

    int i = 0;

    for (i = 0; i < xmlNavigator.getNamespaceCount(); i++) {
      NamespaceDecl nsDecl = xmlNavigator.getNamespace(i);
      // The envelope namespace is already declared on the Envelope element, so it is not repeated.
      if (nsDecl.hasUri(savedEnvelopeNS))
        continue;
      calculator.appendText(" xmlns:" + nsDecl.getPrefix() + "=\"" + nsDecl.getUri() + "\"");
    }

    calculator.appendText(">");

    if (soapHeader.length() > 0)
    {
      calculator.appendText("<" + pfx + ":Header>" + soapHeader + "</" + pfx + ":Header>");
    }

    calculator.appendText("<" + pfx + ":Body>" + "<");

    if (methodPrefix.length() > 0) {
      calculator.appendText(methodPrefix + ":");
    }
    calculator.appendText(methodName);

    if (methodNamespace.length() > 0) {
      calculator.appendText(" xmlns");
      if (methodPrefix.length() > 0) {
        calculator.appendText(":" + methodPrefix);
      }
      calculator.appendText("=\"" + methodNamespace + "\"");
    }

    if ((methodAttributes != null) && (methodAttributes.length() > 0)) {
      // A leading space is added when missing, so the attributes never run into the method name.
      if (!methodAttributes.startsWith(" ")) {
        calculator.appendText(" ");
      }
      calculator.appendText(methodAttributes);
    }

    calculator.appendText(">");

    for (i = 0; i < parameters.size(); i++) {
      SoapParameter parameter = (SoapParameter)parameters.elementAt(i);
      if (parameter == null)
        continue;
      String encodedParameterName = parameter.getName();
      if (encodedParameterName == null) {
        encodedParameterName = "";
      }

      String attribute = parameter.getAttributes();
      if (attribute == null) {
        attribute = "";
      }
      else if (attribute.length() > 0) {
        // Attributes are escaped only in format 1 and quotes are left as they are, so name="x&y"
        // becomes name="x&amp;y".
        if (bodyFormat == 1) {
          attribute = escapeXml(attribute, false);
        }
        attribute = " " + attribute;
      }

      calculator.appendText("<" + encodedParameterName + attribute + ">");

      int length = parameter.getValueLength();
      if (length == 0) {
        calculator.appendText("");
      }
      else if (bodyFormat == 0) {
        // Format 0 writes the escaped text; every other format writes the value's raw bytes.
        calculator.appendText(escapeXml(parameter.getValue(), false));
      }
      else {
        // write the value in chunks of at most 64K
        int writeLength = 0;
        int offset = 0;
        // Example: a 150000-byte value is written as 65536, 65536 and 18928 bytes.
        while (length > 0) {
          writeLength = (length > 65536) ? 65536 : length;
          calculator.append(parameter.getValueBytes(offset, writeLength));
          length -= writeLength;
          offset += writeLength;
        }
      }

      calculator.appendText("</" + encodedParameterName + ">");
    }

    if (methodPrefix.length() > 0) {
      calculator.appendText("</" + methodPrefix + ":");
    }
    else {
      calculator.appendText("</");
    }
    calculator.appendText(methodName + ">" + "</" + pfx + ":Body>");

    calculator.appendText("</" + pfx + ":Envelope>");

    setRequestBody(calculator.toByteArray());
  }

  protected void loadResponseXml() throws SftpException {
    xmlNavigator.load(getRequestXml(), false);
  }

  protected void parseResponseBody() throws SftpException {
    // The document comes from getRequestXml: the reply if there is one, otherwise the request
    // body.
    loadResponseXml();

    if (xmlNavigator.hasPath("/Envelope/Body/Fault")) {
      // The navigator is left on the Fault element when error 173 is thrown.
      xmlNavigator.selectPath("/Envelope/Body/Fault");
      throw new SftpException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
    }

    // Parameters are cleared even if the body turns out empty, so outgoing parameters never
    // survive a parse.
    setParameterCount(0);
    if (!xmlNavigator.trySelectPath("/Envelope/Body/[1]")) {
      return;
    }

    int parameterCount = xmlNavigator.getChildNames().size();
    // Child paths are 1-based; the loop stops at the child count or at the first path that cannot
    // be selected.
    for (int i = 1; (i <= parameterCount) && 
      (xmlNavigator.trySelectPath("/Envelope/Body/[1]/[" + i + "]")); i++)
    {
      StringBuffer attrsBuf = new StringBuffer();
      boolean isFirst = true;
      // Attributes are joined as name="value" with single spaces and no escaping: <r a="1"
      // b="2">x</r> gives name r, value x and attributes a="1" b="2".
      for (int ii = 0; ii < xmlNavigator.attributes.size(); ii++)
      {
        XmlAttribute attr = (XmlAttribute)xmlNavigator.attributes.elementAt(ii);
        if (!isFirst)
        {
          attrsBuf.append(' ');
        }
        isFirst = false;
        attrsBuf.append(attr.getName()).append("=\"").append(attr.getValue()).append("\"");
      }
      parameters.add(new SoapParameter(xmlNavigator.getLocalName(), xmlNavigator.getCurrentText(), attrsBuf.toString()));
    }
  }

  public String getFaultCode()
  {
    String result = "";

    // Each fault reader moves the navigator's current node, which changes what getXSubTree,
    // getNodeValue and the other node readers return afterwards.
    switch (getSoapVersion()) {
    case 1:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/Code/Value")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/Code/Value");
        result = xmlNavigator.getCurrentText();

        // For SOAP 1.2 the subcode, read relative to Code/Value, is appended after a space, for
        // example env:Sender m:BadInput.
        if (xmlNavigator.hasPath("../Subcode/Value")) {
          xmlNavigator.selectPath("../Subcode/Value");
          result += " " + xmlNavigator.getCurrentText();
        }
      }
      break;
    default:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/faultcode")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/faultcode");
        result = xmlNavigator.getCurrentText();
      }
    }

    return result;
  }

  public String getFaultString() {
    String result = "";
    switch (getSoapVersion()) {
    case 1:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/Reason/Text")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/Reason/Text");
        result = xmlNavigator.getCurrentText();
      }
      break;
    default:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/faultstring")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/faultstring");
        result = xmlNavigator.getCurrentText();
      }
    }

    return result;
  }

  public String getFaultActor() {
    String result = "";

    switch (getSoapVersion()) {
    case 1:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/Role")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/Role");
        result = xmlNavigator.getCurrentText();
      }
      break;
    default:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/faultactor")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/faultactor");
        result = xmlNavigator.getCurrentText();
      }
    }

    return result;
  }

  public String getFaultDetailCode() {
    String result = "";
    switch (getSoapVersion()) {
    case 1:
      // SOAP 1.2 paths use Detail; other versions use lowercase detail.
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/Detail/errorcode")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/Detail/errorcode");
        result = xmlNavigator.getCurrentText();
      }
      break;
    default:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/detail/errorcode")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/detail/errorcode");
        result = xmlNavigator.getCurrentText();
      }
    }

    return result;
  }

  public String getFaultDetailString() {
    String result = "";
    switch (getSoapVersion()) {
    case 1:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/Detail/errorstring")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/Detail/errorstring");
        result = xmlNavigator.getCurrentText();
      }
      break;
    default:
      if (xmlNavigator.hasPath("/Envelope/Body/Fault/detail/errorstring")) {
        xmlNavigator.selectPath("/Envelope/Body/Fault/detail/errorstring");
        result = xmlNavigator.getCurrentText();
      }
    }

    return result;
  }

  @Override // AbstractRpcClient
  public void onDisconnected(int lBValue, String lbString)
  {
    if (listener != null)
      listener.onDisconnected(lBValue, lbString);
  }

  @Override // AbstractRpcClient
  public void onElement(String xmlString, int parentOffset, String tagName, String attributes)
  {
    // The attributes argument is not forwarded.
    if (listener != null)
      listener.onElement(xmlString, parentOffset, tagName);
  }

  @Override // AbstractRpcClient
  public void onRedirect(String xmlString, boolean[] success)
  {
    if (listener != null)
      listener.onRedirect(xmlString, success);
  }

  @Override // AbstractRpcClient
  public void onStatus(int statusCode, String statusDescription)
  {
    // The base client handles the status before the listener sees it.
    super.onStatus(statusCode, statusDescription);

    if (listener != null)
      listener.onStatus(statusCode, statusDescription);
  }

  @Override // AbstractRpcClient
  public void onHeader(String headerLine, String headerValue)
  {
    if (listener != null)
      listener.onHeader(headerLine, headerValue);
  }

  @Override // AbstractRpcClient
  public void onCookie(String logType, String logMessage, String method, String url, String properties, boolean yesChar)
  {
    if (listener != null)
      listener.onCookie(logType, logMessage, method, url, properties, yesChar);
  }

  @Override // AbstractRpcClient
  public void onTransferStart(int contentLength)
  {
    // Only the transfer numbered 1 is reported to the listener; the start, data and end events of
    // any other transfer are dropped.
    if (contentLength != 1) {
      return;
    }

    if (listener != null)
      listener.onTransferStart(contentLength);
  }

  @Override // AbstractRpcClient
  public void onTransfer(int contentLength, long totalReceived, byte[] buf)
  {
    if (contentLength != 1) {
      return;
    }

    // Sends transfers[1].firstBytes(totalReceived) instead of buf.
    if (listener != null)
      listener.onTransfer(contentLength, totalReceived, transfers[contentLength].firstBytes(totalReceived));
  }

  @Override // AbstractRpcClient
  public void onTransferEnd(int contentLength)
  {
    if (contentLength != 1) {
      return;
    }

    if (listener != null)
      listener.onTransferEnd(contentLength);
  }

  @Override // AbstractRpcClient
  public void onError(int reason, String messageText)
  {
    if (listener != null)
      listener.onError(reason, messageText);
  }

  @Override // AbstractRpcClient
  public void onLog(int reason, String messageSubject, String messageText)
  {
    if (listener != null)
      listener.onLog(reason, messageSubject, messageText);
  }
}
