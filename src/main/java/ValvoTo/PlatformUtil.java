package ValvoTo;

/**
 * Platform checks; the same as OsUtils' own.
 */
class PlatformUtil {
  public static String getOsName() {
    return OsUtils.getOsName();
  }

  public static boolean matches(String family, String osName) {
    return OsUtils.matches(family, osName);
  }
}
