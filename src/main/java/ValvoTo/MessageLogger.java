package ValvoTo;

/**
 * 运行时消息日志 delegate.
 */
public interface MessageLogger
{

  /**
   * Log information message.
   * @param severity the severity.
   * @param s the message.
   */
  public void log(int severity, String s);

  /**
   * Log message with format.
   * @param severity the severity.
   * @param message the message.
   * @param altMessage the replace message.
   */
  public void logFormatted(int severity, String message, String altMessage);

  /**
   * Log error message.
   * @param messageKey the message key.
   * @param message the message.
   */
  public void logError(int messageKey, String message);

}
