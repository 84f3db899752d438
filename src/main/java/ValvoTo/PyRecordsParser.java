/*
 * Parses Python-syntax definition files through a TokenReader into record, element and segment
 * definitions. parseFile takes a kind, code and version from the file name and finds a records
 * import. It then loads that sibling file through parseRecordDefs and parses the segment tree
 * after "structure = [". Each parse method checks punctuation with expect and returns null at end
 * of input or on a closing bracket, which ends its caller's list.
 */
package ValvoTo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

class PyRecordsParser extends ConfigBase {
  /**
   * Matches three digits, five digits, one more digit and .py, with group 1 as the code and group
   * 2 as the version. For example, "123456789.py" gives code 123 and version 45678.
   */
  static NamePattern FILE_NAME_PATTERN =
      new NamePattern("(\\d{3,3})(\\d{5,5})\\d\\.py");
  /**
   * Alternate form of six word characters, four letters or digits, two word characters and .py.
   * For example, "abcdef1234xy.py" gives code ABCDEF and version 1234.
   */
  static NamePattern ALT_FILE_NAME_PATTERN =
      new NamePattern("(\\w{6,6})([a-zA-Z0-9]{4,4})\\w\\w\\.py");

  public static FileInfo parseFile(String filePath) {
    File f = new File(filePath);
    TokenReader reader = null;
    try {
      reader = new TokenReader(new FileInputStream(f));
      return parseRecordsFile(reader, f);
    } catch (IOException ioex) {
      throw new SftpException(ioex);
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * Grammar: an optional [, name, usage, then a nested [ list ], or ( min , max ), or a single
   * max, then data type and ], all comma-separated. For example: [ id , M , ( 1 , 35 ) , type ].
   * The nested form returns after its closing ] without a data type, as in [ grp , M , [ [ a , M ,
   * 5 , t ] ] ].
   */
  protected static ElementDef parseElement(TokenReader reader) {
    if (reader.atEnd()) {
      return null;
    }

    String name = reader.next();
    if (reader.matches(name, "[")) {
      name = reader.next();
    } else if (reader.matches(name, "]")) {
      return null;
    }
    reader.requireIdentifier(name, "element name");

    ElementDef element = new ElementDef();
    element.setName(name);

    String temp = reader.next();
    reader.expect(temp, ",");

    String usage = reader.readToken("element usage");
    element.setUsage(usage.charAt(0));

    temp = reader.next();
    reader.expect(temp, ",");

    String s = reader.readToken("element max length, '(' or '['");
    if (reader.matches(s, "[")) {
      // nested elements
      parseElements(element, reader);
      temp = reader.next();
      reader.expect(temp, "]");

      return element;
    } else if (reader.matches(s, "(")) {
      // a min and max
      s = reader.readToken("element min length");
      element.setMinLength(PathUtils.parseLength(s));
      temp = reader.next();
      reader.expect(temp, ",");
      s = reader.readToken("element max length");
      element.setMaxLength(PathUtils.parseLength(s));
      temp = reader.next();
      reader.expect(temp, ")");
    } else {
      // a single max length
      element.setMaxLength(PathUtils.parseLength(s));
    }

    temp = reader.next();
    reader.expect(temp, ",");

    s = reader.next();
    reader.requireIdentifier(s, "element data type");
    element.setDataType(s);

    temp = reader.next();
    reader.expect(temp, "]");

    return element;
  }

  /**
   * Children are read until parseElement returns null or a ] follows a child; that ] is consumed
   * here, so the caller checks the element's own closing ].
   */
  private static void parseElements(ElementDef element, TokenReader reader) {
    for (;;) {
      ElementDef subElement = parseElement(reader);
      if (subElement == null)
        break;
      element.addChild(subElement);
      String temp = reader.next();
      if (reader.matches(temp, "]"))
        break;
      reader.expect(temp, ",");
    }
  }

  public static Hashtable parseRecordDefsFile(File f) throws IOException {
    TokenReader reader = new TokenReader(new FileInputStream(f));
    try {
      return parseRecordDefs(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Every token before the recorddefs keyword must pass requireIdentifier. After the keyword come
   * = and {, then records separated by commas until }. A null record ends the table early.
   */
  public static Hashtable parseRecordDefs(TokenReader reader) {
    Hashtable loadTable = new Hashtable();

    // parse until we hit recorddefs.
    String temp;
    for (;;) {
      temp = reader.next();
      reader.requireIdentifier(temp, "recorddefs");
      if (reader.matches(temp, "recorddefs"))
        break;
    }
    temp = reader.next();
    reader.expect(temp, "=");

    temp = reader.next();
    reader.expect(temp, "{");

    for (;;) {
      // read a record definition
      RecordDef record = parseRecordDef(reader);
      if (record == null) {
        return loadTable;
      }
      CollectionUtil.addToMap(loadTable, record.getName(), record);

      temp = reader.readToken(", or }");
      if (reader.matches(temp, "}")) {
        break;
      }
      reader.expect(temp, ",");
    }
    return loadTable;
  }

  public static RecordDef parseRecordDef(TokenReader reader) {
    if (reader.atEnd()) {
      return null;
    }

    String name = reader.next();
    // Proceeds only when PathUtils.isName rejects the token and the token is not }; otherwise null
    // is returned.
    if (!PathUtils.isName(name) && !reader.matches(name, "}")) {
      // read the colon
      String temp = reader.next();
      reader.expect(temp, ":");

      RecordDef record = new RecordDef(name);

      // skip one token, then look for '['
      temp = reader.next();

      temp = reader.next();
      reader.expect(temp, "[");

      for (;;) {
        // will have to parse elements
        ElementDef element = parseElement(reader);
        if (element == null) {
          return record;
        }
        record.addField(element);

        temp = reader.readToken(", or ]");
        if (reader.matches(temp, "]")) {
          break;
        }
        reader.expect(temp, ",");
      }
      return record;
    }

    return null;
  }

  /**
   * Grammar: an optional {, then name : value pairs separated by commas and closed by }. ID, MIN
   * and MAX take one value each and LEVEL takes a bracketed list of child segments, with names
   * matched case-insensitively. If the first token is neither { nor ], it becomes the first
   * attribute name.
   */
  public static SegmentDef parseSegment(TokenReader reader) {
    if (reader.atEnd()) {
      return null;
    }

    String temp = reader.next();
    if (reader.matches(temp, "{")) {
      // open
      temp = reader.next();
    } else if (reader.matches(temp, "]")) {
      // end of list
      return null;
    }

    SegmentDef segment = new SegmentDef();

    for (;;) {
      // next should be some attribute name
      String name = temp;

      // read the colon
      temp = reader.next();
      reader.expect(temp, ":");

      if (name.equalsIgnoreCase("ID")) {
        temp = reader.readToken("segment tag");
        segment.setTag(temp);
      } else if (name.equalsIgnoreCase("MIN")) {
        temp = reader.readToken("min occurs");
        segment.setMinOccurs(PathUtils.parseLength(temp));
      } else if (name.equalsIgnoreCase("MAX")) {
        temp = reader.readToken("max occurs");
        segment.setMaxOccurs(PathUtils.parseLength(temp));
      } else if (name.equalsIgnoreCase("LEVEL")) {
        parseSegmentList(reader, segment);
      }

      temp = reader.next();
      if (reader.matches(temp, "}")) {
        return segment;
      }
      reader.expect(temp, ",");

      temp = reader.readToken("field name");
    }
  }

  private static void parseSegmentList(TokenReader reader, SegmentDef segment) {
    // look for '['
    String temp = reader.next();
    reader.expect(temp, "[");

    // Segments are read until parseSegment returns null, having consumed the closing ], or until ]
    // follows a segment. Any other token between segments is accepted as a separator.
    for (;;) {
      // read a segment
      SegmentDef subSegment = parseSegment(reader);
      if (subSegment == null) {
        return;
      }
      segment.addSegment(subSegment);

      temp = reader.readToken(", or ]");
      if (reader.matches(temp, "]")) {
        break;
      }
    }
  }

  private static FileInfo parseRecordsFile(TokenReader reader, File f)
      throws IOException {

    String temp;
    String s;
    boolean success = false;

    FileInfo file = new FileInfo();

    // A file name matching neither pattern leaves kind, code and version unset.
    populateFileInfo(file, f.getName());

    int state = 0;
    // The loop ends normally only through the break. For example, "from records4010" loads
    // records4010.py from this file's directory.
    while (!success) {
      s = reader.readToken("records file name");
      // look for the import of the records file
      if (reader.matches("from", s)) {
        s = reader.readToken("import file name");

        if (s.startsWith("records")) {
          // fetch record definitions
          file.setRecordDefs(
              parseRecordDefsFile(new File(f.getParent(), s + ".py")));
          success = true;
          break;
        }
      }
    }
    if (!success) {
      throw PathUtils.createException(
          "Could not locate import statement for records file.");
    }

    // Uses the same keyword scan as recorddefs: tokens are skipped up to "structure", and then =
    // and [ must follow.
    for (;;) {
      // parse until we hit structure.
      temp = reader.next();
      reader.requireIdentifier(temp, "structure");
      if (reader.matches(temp, "structure"))
        break;
    }
    temp = reader.next();
    reader.expect(temp, "=");

    temp = reader.next();
    reader.expect(temp, "[");

    // the next object is the root segment
    SegmentDef segment = parseSegment(reader);
    file.setStructure(segment);

    // One trailing comma after the root segment is allowed before the closing ].
    temp = reader.next();
    if (temp.equals(",")) {
      temp = reader.next();
    }
    reader.expect(temp, "]");

    return file;
  }

  private static void populateFileInfo(FileInfo file, String fileName) {
    // Each static pattern is shared by all callers, so matching happens while holding that
    // pattern's lock.
    synchronized (FILE_NAME_PATTERN) {
      NameMatcher m = FILE_NAME_PATTERN.match(fileName);
      if (m.matches()) {
        // Kind 0 marks the primary pattern and returns before the alternate is tried, whose match
        // sets kind 1.
        file.setKind(0);
        file.setCode(m.group(1).toUpperCase());
        file.setVersion(m.group(2).toUpperCase());
        return;
      }
    }

    synchronized (ALT_FILE_NAME_PATTERN) {
      NameMatcher m = ALT_FILE_NAME_PATTERN.match(fileName);
      if (m.matches()) {
        file.setKind(1);
        file.setCode(m.group(1).toUpperCase());
        file.setVersion(m.group(2).toUpperCase());
      }
    }
  }

}
