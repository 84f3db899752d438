package ValvoTo;

/**
 * Licence state of this copy. No licence is installed with it, so there is no serial number and
 * the description says so.
 */
class LicenseManager {
  private static final ResultFlags telemetry = new ResultFlags();

  public static String getLicenseDesc() {
    return "No license installed.";
  }

  /**
   * The serial number of the installed licence; null, as none is installed.
   */
  public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) {
    return null;
  }

  public static ResultFlags getTelemetryInstance() {
    return telemetry;
  }
}
