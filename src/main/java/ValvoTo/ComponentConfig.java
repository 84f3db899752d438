package ValvoTo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings that hold for the whole process, given as Name=value text.
 */
class ComponentConfig {
  private static final ConcurrentHashMap<String, String> settings = new ConcurrentHashMap<>();

  public void config(String setting) {
    int eq = setting.indexOf('=');
    if (eq > 0) {
      settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
    }
  }

  public static String get(String name) {
    return settings.get(name.toLowerCase());
  }
}
