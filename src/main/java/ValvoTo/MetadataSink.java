/*
 * Callback contract through which metadata is pushed one item at a time: columns, indexes, table
 * types, privileges, flags, roles, constraints, procedures, sequences, blobs, data, statistics,
 * pairs, lists and records. Several callbacks carry groups of arrays next to their scalar
 * arguments, so an implementation receives many values for one item in a single call. Nothing here
 * fixes an order between the callbacks.
 */
package ValvoTo;

public interface MetadataSink {
   /**
    * Column details arrive as separate arrays of types, flags, sizes and names, with a count
    * passed alongside them.
    */
   void onColumns(String catalog, String schema, String table, int count, int[] types, boolean[] flags, int[] sizes, String[] names);

   void onIndexes(String catalog, String schema, String table, String index, String type, boolean[] unique, String[] columns, boolean[] ascending, int[] positions, String[] filters);

   void onTableType(String name, String type, int code);

   void onPrivilege(String name, int code, String privilege);

   void onFlags(String name, int code, boolean[] flags);

   void onRole(String name, int code, String role);

   void onConstraint(String catalog, String schema, String table, String name, String refTable, String refColumn, int type, String rule, String[] columns, String definition, int order);

   void onProcedure(String catalog, int type, String schema, String name, String returnType, String specific, String remarks, int kind, String body, long created, String owner, boolean[] flags);

   void onSequence(String name, int value, String owner);

   void onBlob(String name, int offset, byte[] data, int length, String type);

   void onBegin(String name);

   void onData(String name, byte[] data, String type, String encoding, String source, boolean[] flags);

   void onStats(String catalog, String schema, String table, int[] counts, String[] names, String[] types, String[] values);

   void onPair(String key, String value);

   void onList(String name, int count, String[] items, String schema, String table, String type, String remarks);

   void onRecord(String name, int type, String schema, String table, String column, String owner, String remarks, long size, byte[] data);
}
