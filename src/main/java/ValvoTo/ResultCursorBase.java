/*
 * A concrete ResultCursor that adds nothing beyond a no-argument constructor calling the parent.
 */
package ValvoTo;

public class ResultCursorBase extends ResultCursor {

  public ResultCursorBase() {
    super();
  }

}
