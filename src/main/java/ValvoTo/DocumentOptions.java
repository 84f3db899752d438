/*
 * Holds document processing settings and operations by delegating each one to a TrackedTask core,
 * and rethrows the core's SftpException as WrappedException. Format, mode and line-ending codes
 * can be read and set either as ints or by names that map to the public constants, ignoring case.
 * The event callbacks pass each call on, unchanged, to an optional listener. That listener can be
 * swapped at any time, and when it is absent events are dropped. The core is built once in the
 * constructor with defaults applied, and all later calls share it.
 */
package ValvoTo;

import java.io.InputStream;
import java.io.OutputStream;

public class DocumentOptions
  implements DocumentEventHandler
{
  /**
   * Format codes are 0, 1 and 3; there is no constant for 2, and the name getters reject it.
   */
  public static final int INPUT_FORMAT_XML = 0;
  public static final int INPUT_FORMAT_JSON = 1;
  public static final int INPUT_FORMAT_X12 = 3;
  public static final int OUTPUT_FORMAT_XML = 0;
  public static final int OUTPUT_FORMAT_JSON = 1;
  public static final int OUTPUT_FORMAT_X12 = 3;
  /**
   * Mode codes 0 to 6 and line-ending codes 0 to 3 match the names used by getModeName and
   * getLineEndingName.
   */
  public static final int MODE_AUTOMATIC = 0;
  public static final int MODE_BINARY = 1;
  public static final int MODE_BIZ_TALK = 2;
  public static final int MODE_SEF = 3;
  public static final int MODE_BOTS = 4;
  public static final int MODE_ALTOVA = 5;
  public static final int MODE_JSON = 6;
  public static final int LINE_ENDING_NONE = 0;
  public static final int LINE_ENDING_CR = 1;
  public static final int LINE_ENDING_LF = 2;
  public static final int LINE_ENDING_CRLF = 3;
  /**
   * Created in the constructor and used by every delegating method.
   */
  private TrackedTask core = null;
  /**
   * Receives forwarded events; null means events are dropped.
   */
  private DocumentEventHandler listener = null;

  public DocumentOptions()
  {
    this((DocumentEventHandler)null);
  }

  public DocumentOptions(DocumentEventHandler listener)
  {
    this(listener, null);
  }

  public DocumentOptions(DocumentEventHandler listener, Object owner)
  {
    this.listener = listener;
    try
    {
      // The core receives this object, plus an owner: the given one, or this object when none is
      // given.
      this.core = new TrackedTask(this, owner == null ? this : owner);
      // defaults are applied while the core is flagged as initializing
      this.core.initializing = true;
      // The defaults are setEnabled(false), validation off, mode 0 (AUTOMATIC) and strict mode
      // off.
      this.core.setEnabled(false);
      this.core.setValidating(false);
      this.core.setMode(0);
      this.core.setStrictMode(false);
    } catch (SftpException e) {
    }
    // Cleared after the try, so it is reset even if a default setter throws.
    this.core.initializing = false;
  }

  public void setListener(DocumentEventHandler listener)
  {
    // Events read this field at call time, so a replacement takes effect from the next event.
    this.listener = listener;
  }

  public int getInputFormat()
  {
    return this.core.getInputFormat();
  }

  public void setInputFormat(int format)
  {
    // Setters wrap an SftpException from the core in WrappedException, so callers see only that
    // type.
    try {
      this.core.setInputFormat(format);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public int getOutputFormat()
  {
    return this.core.getOutputFormat();
  }

  public void setOutputFormat(int format)
  {
    try {
      this.core.setOutputFormat(format);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setNameSpace(String value)
  {
    try {
      // Namespace, prefix, delimiter and root element are write-only here; this class has no
      // matching getter.
      this.core.setNameSpace(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setPrefix(String value)
  {
    try {
      this.core.setPrefix(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setDelimiter(String value)
  {
    try {
      this.core.setDelimiter(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setRootElement(String value)
  {
    try {
      this.core.setRootElement(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setLocale(String value)
  {
    try {
      // Locale and time zone strings are passed through as given.
      this.core.setLocale(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setTimeZone(String value)
  {
    try {
      this.core.setTimeZone(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getEncoding()
  {
    return this.core.getEncoding();
  }

  public void setEncoding(String value)
  {
    try {
      this.core.setEncoding(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void readFrom(InputStream stream)
  {
    try {
      // Reading and loading hand the caller's stream to the core as it is; any failure comes out
      // wrapped.
      this.core.readFrom(stream);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getText()
  {
    try {
      // getText can fail in the core, so unlike the plain getters it is wrapped.
      return this.core.getText();
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void save(OutputStream stream)
  {
    try {
      this.core.save(stream);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void load(InputStream stream)
  {
    try {
      this.core.load(stream);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void reset()
  {
    try {
      // reset and flush are simple pass-throughs whose failures are wrapped in the same way as the
      // setters'.
      this.core.reset();
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void flush()
  {
    try {
      this.core.flush();
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void close()
  {
    try {
      // Unlike the other delegating methods, close tolerates a core that was never assigned.
      if (this.core != null)
        this.core.close();
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getDateFormat()
  {
    return this.core.getDateFormat();
  }

  public void setDateFormat(String value)
  {
    // Date and number format strings are passed to the core as given, with no checking here.
    try {
      this.core.setDateFormat(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getNumberFormat()
  {
    return this.core.getNumberFormat();
  }

  public void setNumberFormat(String value)
  {
    try {
      this.core.setNumberFormat(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setValidating(boolean value)
  {
    try {
      this.core.setValidating(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public boolean isValidating()
  {
    return this.core.isValidating();
  }

  public int getBufferSize()
  {
    // Exposed read-only; this class offers no setter for the buffer size.
    return this.core.getBufferSize();
  }

  public int getIndentWidth()
  {
    return this.core.getIndentWidth();
  }

  public void setIndentWidth(int value)
  {
    try {
      // The indent width is passed on with no range check here.
      this.core.setIndentWidth(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public int getMode()
  {
    return this.core.getMode();
  }

  public void setMode(int mode)
  {
    try {
      this.core.setMode(mode);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getLocale()
  {
    return this.core.getLocale();
  }

  public String getTimeZone()
  {
    return this.core.getTimeZone();
  }

  public String getErrorMessage()
  {
    try {
      return this.core.getErrorMessage();
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String resolveProperty(String name)
  {
    try
    {
      // Resolves the named property through the core; any lookup failure is wrapped.
      return this.core.resolveProperty(name);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setStrictMode(boolean value)
  {
    try
    {
      this.core.setStrictMode(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public boolean isStrictMode()
  {
    return this.core.isStrictMode();
  }

  public int getLineEnding()
  {
    return this.core.getLineEnding();
  }

  public void setLineEnding(int value)
  {
    try {
      this.core.setLineEnding(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setSchemaLocation(String value)
  {
    try {
      // The schema location is only set; this class has no getter for it.
      this.core.setSchemaLocation(value);
    } catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getInputFormatName()
  {
    try {
      // Maps the current code to its name. A code with no case, such as 2, throws and is rethrown
      // as WrappedException.
      int i = getInputFormat();
      switch (i)
      {
      case 0:
        return "XML";
      case 1:
        return "JSON";
      case 3:
        return "X12";
      }
      throw new SftpException("The Enum value '" + i + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setInputFormatName(String name) {
    try {
      // Null is rejected with its own message before any matching. Names are compared ignoring
      // case, so "json" and "Json" both set 1.
      if (name == null) {
        throw new SftpException("The Enum string value can't be null.");
      }
      // setInputFormat already wraps core failures in WrappedException, which this catch lets
      // through because it only catches SftpException.
      if (name.equalsIgnoreCase("XML"))
        setInputFormat(0);
      else if (name.equalsIgnoreCase("JSON"))
        setInputFormat(1);
      else if (name.equalsIgnoreCase("X12"))
        setInputFormat(3);
      else
        throw new SftpException("The Enum string value '" + name + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getOutputFormatName() {
    try {
      // Uses the same mapping as getInputFormatName, applied to the output code.
      int i = getOutputFormat();
      switch (i)
      {
      case 0:
        return "XML";
      case 1:
        return "JSON";
      case 3:
        return "X12";
      }
      throw new SftpException("The Enum value '" + i + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setOutputFormatName(String name) {
    try {
      // Output names get the same null check and case-insensitive matching as the input setter.
      if (name == null) {
        throw new SftpException("The Enum string value can't be null.");
      }
      if (name.equalsIgnoreCase("XML"))
        setOutputFormat(0);
      else if (name.equalsIgnoreCase("JSON"))
        setOutputFormat(1);
      else if (name.equalsIgnoreCase("X12"))
        setOutputFormat(3);
      else
        throw new SftpException("The Enum string value '" + name + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getModeName() {
    try {
      // For example, a mode of 2 yields BIZ_TALK, and setModeName("biz_talk") sets 2 again, so the
      // names round-trip.
      int i = getMode();
      switch (i)
      {
      case 0:
        return "AUTOMATIC";
      case 1:
        return "BINARY";
      case 2:
        return "BIZ_TALK";
      case 3:
        return "SEF";
      case 4:
        return "BOTS";
      case 5:
        return "ALTOVA";
      case 6:
        return "JSON";
      }
      throw new SftpException("The Enum value '" + i + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setModeName(String name) {
    try {
      if (name == null) {
        throw new SftpException("The Enum string value can't be null.");
      }
      // The name is tested in turn against the seven mode names; anything unmatched, including an
      // empty string, throws.
      if (name.equalsIgnoreCase("AUTOMATIC"))
        setMode(0);
      else if (name.equalsIgnoreCase("BINARY"))
        setMode(1);
      else if (name.equalsIgnoreCase("BIZ_TALK"))
        setMode(2);
      else if (name.equalsIgnoreCase("SEF"))
        setMode(3);
      else if (name.equalsIgnoreCase("BOTS"))
        setMode(4);
      else if (name.equalsIgnoreCase("ALTOVA"))
        setMode(5);
      else if (name.equalsIgnoreCase("JSON"))
        setMode(6);
      else
        throw new SftpException("The Enum string value '" + name + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public String getLineEndingName() {
    try {
      // Code 3 yields CRLF; codes outside 0 to 3 throw.
      int i = getLineEnding();
      switch (i)
      {
      case 0:
        return "NONE";
      case 1:
        return "CR";
      case 2:
        return "LF";
      case 3:
        return "CRLF";
      }
      throw new SftpException("The Enum value '" + i + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  public void setLineEndingName(String name) {
    try {
      if (name == null) {
        throw new SftpException("The Enum string value can't be null.");
      }
      // Names are matched ignoring case, so "crlf" selects 3 and "Cr" selects 1.
      if (name.equalsIgnoreCase("NONE"))
        setLineEnding(0);
      else if (name.equalsIgnoreCase("CR"))
        setLineEnding(1);
      else if (name.equalsIgnoreCase("LF"))
        setLineEnding(2);
      else if (name.equalsIgnoreCase("CRLF"))
        setLineEnding(3);
      else
        throw new SftpException("The Enum string value '" + name + "' is invalid.");
    }
    catch (SftpException e) {
      throw new WrappedException(e);
    }
  }

  @Override
  public void onStartElement(String tag, String name, int index, String value)
  {
    // Each callback checks the listener on every call and passes its arguments through unchanged,
    // so events raised before a listener is set are lost.
    if (this.listener != null)
      this.listener.onStartElement(tag, name, index, value);
  }

  @Override
  public void onStartGroup(String tag, String name, String value)
  {
    if (this.listener != null)
      this.listener.onStartGroup(tag, name, value);
  }

  @Override
  public void onEndRecord(String tag, String name, String value, String detail)
  {
    if (this.listener != null)
      this.listener.onEndRecord(tag, name, value, detail);
  }

  @Override
  public void onEndElement(String tag, String name, int index, String value)
  {
    if (this.listener != null)
      this.listener.onEndElement(tag, name, index, value);
  }

  @Override
  public void onSegment(String tag, String name, String value)
  {
    if (this.listener != null)
      this.listener.onSegment(tag, name, value);
  }

  @Override
  public void onStartRecord(String tag, String name, String value, String detail)
  {
    if (this.listener != null)
      this.listener.onStartRecord(tag, name, value, detail);
  }

  @Override
  public void onEndGroup(String tag, String name, String value)
  {
    if (this.listener != null)
      this.listener.onEndGroup(tag, name, value);
  }

  @Override
  public void onError(int code, String message)
  {
    // Errors go the same way as other events and are dropped when no listener is set; nothing is
    // thrown here.
    if (this.listener != null)
      this.listener.onError(code, message);
  }

  @Override
  public void onLog(String message)
  {
    if (this.listener != null)
      this.listener.onLog(message);
  }

  @Override
  public void onProperty(String name, String value)
  {
    if (this.listener != null)
      this.listener.onProperty(name, value);
  }

  @Override
  public void onComplete()
  {
    if (this.listener != null)
      this.listener.onComplete();
  }

  @Override
  public void onValidationError(int code, String message, int line, String tag, String name, String element, String value, int column)
  {
    // All eight validation details are forwarded in the order received.
    if (this.listener != null)
      this.listener.onValidationError(code, message, line, tag, name, element, value, column);
  }
}
