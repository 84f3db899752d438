package ValvoTo;

/**
 * On/off flags of a response: the response's own flag wins, else the process-wide setting of
 * the same name (ComponentConfig); a flag set nowhere is off.
 */
public class ConfigFlags {
  public static boolean isEnabled(String name, HttpResponse.Data data) {
    String value = data == null ? null : data.flags.get(name);
    if (value == null) {
      value = ComponentConfig.get(name);
    }
    return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
  }
}
