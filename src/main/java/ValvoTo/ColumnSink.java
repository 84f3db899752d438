/*
 * Callbacks that receive column metadata (names, types, sizes, nullable flags) and named byte
 * blocks at an offset.
 */
package ValvoTo;

public interface ColumnSink {
   void setNullable(int index, boolean[] flags);

   void setIndex(int index);

   void addColumn(String name, int type, int size, String typeName, boolean[] flags);

   void setNames(String[] names, boolean[] flags);

   void addBlock(byte[] data, String name, long offset, int length);
}
