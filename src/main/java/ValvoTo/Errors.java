package ValvoTo;

/**
 * The text of an error as it is shown to a user.
 */
public class Errors {
  public static String describe(Throwable t) {
    return ErrorUtil.describe(t);
  }
}
