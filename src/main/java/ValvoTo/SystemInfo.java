package ValvoTo;

import java.util.Locale;

/** The operating system the driver runs on. */
final class SystemInfo {
    private SystemInfo() { }

    public static String getOsName() { return System.getProperty("os.name", ""); }

    /** Whether an operating system name belongs to a family: Windows, Mac or Unix (Linux, BSD, Solaris, AIX, ...). */
    public static boolean matches(String family, String osName) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        switch (family.toLowerCase(Locale.ROOT)) {
            case "windows": return os.startsWith("windows");
            case "mac": return os.startsWith("mac") || os.contains("darwin");
            case "unix": return os.contains("nux") || os.contains("nix") || os.contains("bsd") || os.contains("sunos")
                    || os.contains("solaris") || os.contains("aix") || os.contains("hp-ux");
            default: return os.startsWith(family.toLowerCase(Locale.ROOT));
        }
    }
}
