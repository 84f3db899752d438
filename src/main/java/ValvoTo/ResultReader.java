/*
 * Contract for reading single values or strings from a DataSet and building column info.
 */
package ValvoTo;

interface ResultReader {
    boolean isReady();

    Object readValue(DataSet set, int index) throws Exception;

    String readString(DataSet source) throws Exception;

    ColumnInfo3 build() throws Exception;
}
