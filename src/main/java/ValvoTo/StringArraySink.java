/*
 * DataSink that also accepts an array of string values at an index.
 */
package ValvoTo;

public interface StringArraySink extends DataSink {
   void setValues(int index, String[] values);
}
