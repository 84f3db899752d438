/*
 * Contract that returns the value at a given row and column as an untyped object.
 */
package ValvoTo;

public interface ValueSource {
   Object valueAt(int row, int column);
}
