/*
 * Counts records: every onRecord call adds one, whatever its arguments, and getCount reports the
 * total so far.
 */
package ValvoTo;

class RowCounter implements RecordListener {
  private int rowCount = 0;

  public RowCounter() {
  }

  @Override
  public void onRecord(int index, String name, int type, String collation, String converter, String flags, String width, int height, int center, int zoom) {
    ++rowCount;
  }

  public int getCount() {
    return rowCount;
  }
}
