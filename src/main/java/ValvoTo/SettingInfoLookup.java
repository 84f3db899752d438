package ValvoTo;

/**
 * Finds the record of one connection property in ConnectionConfig's table.
 */
class SettingInfoLookup {
  public static SettingInfo find(String propertyName) {
    return propertyName == null ? null : ConnectionConfig.getConnectionProperties().find(propertyName);
  }
}
