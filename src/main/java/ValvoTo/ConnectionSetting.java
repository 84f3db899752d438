package ValvoTo;

/**
 * This class represents a configuration setting item parsed from a connection string.
 * 
 * A configuration setting/item consists of an name string, a value string and a flag that
 * indicates whether only the name is present in the original string.
 * 
 * Settings are accessed by their name and the value also is represented by a string.
 * 
 */
public class ConnectionSetting {

  /**
   * Name and value of setting.
   */
  private String name = "", value = "";
    
  /**
   * Whether only setting name is represent within original string.
   */
  private boolean flagOnly = false;
  
  /**
   * Cache for parsed value.
   */
  private int cachedIndex = -1;
  
  /**
   * Trimmed text between the first '[' in the name and the next ']', or up to the end if there is
   * no ']'. Empty when there is no '['.
   */
  private String bracketSuffix = "";
  
  public ConnectionSetting(String pair) {
    this(pair, false); 
  }
  
  public ConnectionSetting(String pair, boolean escaped) {
    // Null or empty input leaves the name and value empty and flagOnly false.
    if ((pair == null) || (pair.length() == 0)) {
    	return;
    }
    // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c".
    int position = pair.indexOf("=");
    if (position == -1) {
      this.flagOnly = true;
      this.name = pair.trim();
    } else {
      this.name = pair.substring(0, position).trim();
      // "name=" leaves the value empty and is not flag-only.
      if (position < pair.length() - 1) {
    	  this.value = pair.substring(position + 1).trim();
      }
      // A leading quote is removed, and a trailing one only if present, so "\"abc" gives "abc".
      if (this.value.startsWith("\"")) {
    	  int index = this.value.length();
    	  if (index > 1 && this.value.charAt(index - 1) == '"') {
    		  index--;
    	  }
    	  this.value = this.value.substring(1, index);
          // Only applies to quoted values. \r, \n and \t become control characters, a backslash
          // before any other character keeps that character, and a lone trailing backslash stays.
          if (escaped) {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < this.value.length(); i++) {
              if ((this.value.charAt(i) == '\\') && (i + 1 < this.value.length())) {
                i++;

                if ((this.value.charAt(i)) == 'r') {
                  buffer.append('\r');
                } else if ((this.value.charAt(i)) == 'n') {
                  buffer.append('\n');
                } else if ((this.value.charAt(i)) == 't') {
                  buffer.append('\t');
                } else {
                  buffer.append(this.value.charAt(i));
                }
              } else {
                buffer.append(this.value.charAt(i));
              }
            }

            this.value = buffer.toString();
          }
        }
      } 
    // The bracket part is cut out of the name, so "Item[2]" gives name "Item" and suffix "2".
    int openBr = this.name.indexOf("[");
    if (openBr != -1) {
    	int closeBr = this.name.indexOf("]", openBr);
    	if (closeBr < 0) closeBr = this.name.length();
    	if (closeBr != openBr) this.bracketSuffix = this.name.substring(openBr+1, closeBr).trim();
    	this.name = this.name.substring(0, openBr) + (closeBr == this.name.length() ? "" :  this.name.substring(closeBr+1)); 
    }
  }

  /**
   * Parsing is retried on every call while the cached value is negative. A non-number gives -1,
   * and a negative number such as "[-3]" is returned but parsed again each time.
   */
  public int getIndex() {
    if (cachedIndex < 0) {
      try {
        cachedIndex = Integer.parseInt(bracketSuffix);
      } catch(Exception e) {
    	// stays -1 when the suffix is not a number
      }
    }
    return cachedIndex;
  }
  
  public String getBracketSuffix() {
    return bracketSuffix;
  }
  
  /**
   * Get name only configuration setting indicator.
   * @return true if item is indicated but given in the name only form (without value).
   */
  public boolean isFlagOnly() {
    return this.flagOnly;
  }

  /**
   * Check if setting has specified name.
   * @param name expected name
   * @return result of test
   */
  public boolean nameEquals(String name) {
    return StringUtil.equalsIgnoreCase(this.name, name);
  }

  /**
   * Get settings name.
   * @return name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get settings value.
   * @return value
   */
  public String getValue() {
    return this.value;
  }
  
  /**
   * Returns the same value as getValue.
   */
  public String getRawValue() {
    return this.value;

  }

  /**
   * Get settings value converted to boolean.
   * @return converted value
   * @throws SftpException if value cannot be converted
   */
  public boolean getBooleanValue() throws SftpException {
    // Case-insensitive and whitespace-tolerant. Any other text, empty included, throws with code
    // 202.
    String val = this.value.toLowerCase().trim();

    if (val.equals("1") || val.equals("yes") || val.equals("true")) {
      return true;
    } else if (val.equals("0") || val.equals("no") || val.equals("false")) {
      return false;
    } 
    	throw new SftpException(202, "Error parsing boolean value \"" + this.name + "\": [" + this.value + "]");
  }

  /**
   * Get settings value converted to int.
   * @return converted value
   * @throws SftpException if value cannot be converted
   */
  public int getIntValue() throws SftpException {
    // Also accepts the boolean words as 1 or 0. A "0x" prefix parses as hex, so "0x1F" gives 31,
    // with the result cast to int.
    String val = this.value.toLowerCase().trim();

    if (val.equals("1") || val.equals("yes") || val.equals("true")) {
      return 1;
    } else if (val.equals("0") || val.equals("no") || val.equals("false")) {
      return 0;
    } else {
      try {
        if (val.startsWith("0x")) {
          return (int)StringUtil.parseHex(val.substring(2));
        } else {
          return Integer.parseInt(val);
        }
      } catch (Exception ex) {
        throw new SftpException(202, "Error parsing integer value \"" + this.name + "\": [" + this.value + "]");
      }
    }
  }
  
  /**
   * Get settings value converted to long.
   * @return converted value
   * @throws SftpException if value cannot be converted
   */
  public long getLongValue() throws SftpException {
    // Unlike getIntValue, the boolean words are not accepted here, so "yes" throws.
    String val = this.value.toLowerCase().trim();

    try {
      if (val.startsWith("0x")) {
        return StringUtil.parseHexLong(val.substring(2));
      } else {
        return Long.parseLong(val);
      }
    } catch (Exception ex) {
      throw new SftpException(202, "Error parsing long value \"" + this.name + "\": [" + this.value + "]");
    }
  }

  // the names the SSH and SFTP components call these by
  public boolean is(String name) { return nameEquals(name); }
  public boolean isGet() { return flagOnly; }
  public boolean isQuery() { return flagOnly; }
  public boolean getBoolValue() { return getBooleanValue(); }
  public boolean getBoolean() { return getBooleanValue(); }
  public int getInt() { return getIntValue(); }
  public long getLong() { return getLongValue(); }
  public String getNullableValue() { return value.length() == 0 ? null : value; }
}
