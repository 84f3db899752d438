package ValvoTo;

/**
 * One record of the connection property table of ConnectionConfig: 17 strings, read by position.
 */
public class SettingInfo {
  private final String[] data;
  private final int start;

  SettingInfo(String[] data, int start) {
    this.data = data;
    this.start = start;
  }

  private String field(int position) {
    return data[start + position];
  }

  public String getName() {
    return field(16);
  }

  public String getDisplayName() {
    return field(0);
  }

  public String getDescription() {
    return field(1);
  }

  public String getType() {
    return field(2);
  }

  /**
   * The allowed values of the comma list at position 3, or null when any value is accepted.
   */
  public String[] getAllowedValues() {
    String values = field(3);
    return values.length() == 0 ? null : values.split(",");
  }

  public String getDefaultValue() {
    return field(4);
  }

  public String getCategory() {
    return field(5);
  }

  public boolean isRequired() {
    return Boolean.parseBoolean(field(6));
  }

  public boolean isPassword() {
    return "PASSWORD".equals(field(9));
  }
}
