/*
 * Base for column readers: it keeps the column's metadata, a primary and a secondary collation
 * converter and a nullability flag for subclasses that implement readValue. Static helpers pick a
 * connection's collations, falling back to Converter.DEFAULT when the connection is null, and test
 * a comma-separated list for a term.
 */
package ValvoTo;

public abstract class BaseColumnSource {
  protected Converter primaryCollation;
  protected Converter secondaryCollation;
  protected ColumnInfo3 column;
  protected boolean nullable;

  /**
   * The secondary converter comes before the primary one in the parameter list, so callers must
   * keep that order.
   */
  protected void setColumn(ColumnInfo3 column, Converter secondaryCollationLocal, Converter primaryCollationLocal) {
    this.column = column;
    primaryCollation = primaryCollationLocal;
    secondaryCollation = secondaryCollationLocal;
  }

  protected void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  abstract public Object readValue(String nullTokenText, int nullTokenToAdvance, int type0) throws SqlException;

  protected static Converter getPrimaryCollation(ConnectionContext2 connection) {
    return connection != null ? connection.getPrimaryCollation() : Converter.DEFAULT;
  }

  protected static Converter getSecondaryCollation(ConnectionContext2 connection) {
    return connection != null ? connection.getSecondaryCollation() : Converter.DEFAULT;
  }

  /**
   * Returns false for a blank list or term; otherwise each comma-separated item is trimmed of
   * spaces on both sides and compared with the term.
   */
  protected static boolean listContains(String allTerms, String term) {
    if (OsUtils.isBlank(allTerms) || OsUtils.isBlank(term)) {
      return false;
    } else {
      int position = 0;
      while (position < allTerms.length()) {
        int endIndex = allTerms.indexOf(",", position);
        if (endIndex == -1) {
          endIndex = allTerms.length();
        }
        int itemStart = position;
        int itemEnd = endIndex - 1;

        while (itemStart < endIndex && allTerms.charAt(itemStart) == ' ') {
          itemStart++;
        }

        while (allTerms.charAt(itemEnd) == ' ') {
          itemEnd--;
        }

        // The trimmed item must match the term in length and region: for "a, bc ,d" and "bc", the
        // item " bc " trims to "bc", so the result is true.
        if (term.length() - 1 == itemEnd - itemStart && OsUtils.regionMatches(term, 0, allTerms, itemStart, term.length())) {
          return true;
        }

        position = endIndex + 1;
      }

      return false;
    }
  }
}
