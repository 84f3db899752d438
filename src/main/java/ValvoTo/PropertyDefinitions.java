package ValvoTo;

/**
 * The connection property table of ConnectionConfig: records of 17 consecutive strings.
 */
public class PropertyDefinitions {
  public static final int RECORD_SIZE = 17;
  private final String[] data;

  public PropertyDefinitions(String[] data) {
    this.data = data;
  }

  public int size() {
    return data.length / RECORD_SIZE;
  }

  public SettingInfo get(int index) {
    return new SettingInfo(data, index * RECORD_SIZE);
  }

  /**
   * The record of the named property, matched case-insensitively, or null.
   */
  public SettingInfo find(String name) {
    for (int i = 0; i < size(); i++) {
      SettingInfo info = get(i);
      if (info.getName().equalsIgnoreCase(name)) {
        return info;
      }
    }
    return null;
  }
}
