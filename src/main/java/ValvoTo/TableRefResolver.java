/*
 * Maps column references in parsed SQL to ColumnInfo3 metadata, and builds SELECT schemas from
 * such metadata. A resolver is constructed with the result's column items. On the first resolve
 * they are grouped into a lookup table keyed by lowercased table alias, and each call then picks
 * the group for the column's table and finds the column in it. The static helpers work on their
 * own: buildItems loads column metadata for a table and relabels it, while buildSchema and
 * buildTableSchema turn items or a CacheEntry into a SelectQuery listing those columns.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.List;

class TableRefResolver extends ResultColumnResolver {
   /**
    * Key for items without a table alias. resolve falls back to it when no table name can be
    * found, so unqualified columns match those items.
    */
   private static final String NO_TABLE_REF = "__no_table_ref_#cdata";
   /**
    * Built lazily from tableItems on the first resolve. Keys are lowercased, and one CacheEntry
    * may sit under both an alias and an internal table name.
    */
   private Hashtable<String, CacheEntry> tableMap;
   private ColumnInfo3[] tableItems;
   /**
    * When false, ExpressionColumn lookups use name parts; setByName changes it.
    */
   private boolean byName;

   public TableRefResolver(ColumnInfo3[] items) {
      this.tableItems = items;
      this.byName = false;
   }

   public void setByName(boolean v) {
      this.byName = v;
   }

   @Override
   public ColumnInfo3 resolve(TableRef table, ColumnNode col) throws Exception {
      // The items given to the constructor are read only here, on the first call.
      if (this.tableMap == null) {
         this.tableMap = buildTableMap(this.tableItems);
      }

      String tableRef = null;
      TableRef ref = col.getTableRef();
      // The column's own reference is used only if it has an alias; a reference with just a table
      // name is replaced by the table argument. For example, a column in Orders with no alias,
      // resolved against a table aliased o, gives the key "o".
      if (ref == null || OsUtils.isNullOrEmpty(ref.getAlias())) {
         ref = table;
      }

      if (ref != null) {
         tableRef = ref.getAlias();
         if (OsUtils.isNullOrEmpty(tableRef)) {
            tableRef = ref.getName();
         }
      }

      if (OsUtils.isNullOrEmpty(tableRef)) {
         tableRef = NO_TABLE_REF;
      }

      // Lowercasing matches the keys made by buildTableMap, so lookups ignore case.
      tableRef = tableRef.toLowerCase();
      CacheEntry td = null;
      if (this.tableMap.containsKey(tableRef)) {
         td = this.tableMap.get(tableRef);
      }

      if (td != null) {
         // Lookup is by name unless the column is an ExpressionColumn and byName is false; an empty
         // name also falls back to name parts.
         boolean isName = this.byName;
         if (!isName && !(col instanceof ExpressionColumn)) {
            isName = true;
         }

         String colName = col.getName();
         int offset;
         if (isName && !OsUtils.isNullOrEmpty(colName)) {
            offset = td.indexOf(null, colName);
         } else {
            offset = td.indexOf(col.getNameParts(), null);
         }

         // indexOf returns -1 when nothing matches, and that, like a missing table key, makes
         // resolve return null.
         if (offset > -1) {
            ColumnInfo3 item = td.getColumn(offset);
            return item;
         }
      }

      return null;
   }

   /**
    * Precondition: vec lines up by position with the loaded columns, since entry i of vec supplies
    * the BaseColumnName for native column i.
    */
   public static ColumnInfo3[] buildItems(ConnectionProperties4 ce, String table, List<ColumnReference> vec) throws Exception {
      String tableRef = null;

      int offset;
      // Stops at the first column whose TableName attribute is non-null. An empty value still
      // stops the loop and then falls back to the table argument.
      for(offset = 0; offset < vec.size() && tableRef == null; ++offset) {
         tableRef = vec.get(offset).getAttribute("TableName");
      }

      if (OsUtils.isNullOrEmpty(tableRef)) {
         tableRef = table;
      }

      ColumnLoader loader = new ColumnLoader(ce, null);
      ColumnInfo3[] nativeItems = loader.loadColumns(tableRef, vec, false);
      ColumnInfo3[] items = new ColumnInfo3[nativeItems.length];

      for(offset = 0; offset < nativeItems.length; ++offset) {
         ColumnInfo3 item = nativeItems[offset];
         ColumnReference desc = vec.get(offset);
         String alias = desc.getAttribute("BaseColumnName");
         if (alias == null) {
            alias = item.getColumnName();
         }

         // The native table name fills both table slots, and the alias comes from BaseColumnName
         // or, if that is absent, from the column name.
         ColumnInfo3 newItem = ColumnInfo.create(offset, item.getTableName(), item.getTableName(), alias, item.getColumnName(), item);
         items[offset] = newItem;
      }

      return items;
   }

   /**
    * Lists the items as columns of a SELECT from the table's alias, and when nonNullOnly is true
    * only key items are included. Null or empty items raise an error.
    */
   public static InsertNode buildSchema(ColumnInfo3[] items, TableRef table, boolean nonNullOnly, SqlNode context) throws Exception {
      if (items != null && items.length > 0) {
         NodeList cols = new NodeList();

         for(int i = 0; i < items.length; ++i) {
            ColumnInfo3 item = items[i];
            if (!nonNullOnly || nonNullOnly && item.isKey()) {
               TableRef t1 = null;
               ColumnNode col1 = null;
               String name = item.getAlias();
               // With a context, the table reference becomes the alias found for the item's table
               // name. A matching context column then supplies its name parts together with the
               // alias; otherwise the plain column name is used.
               if (context != null) {
                  if (!OsUtils.isNullOrEmpty(item.getTableName())) {
                     PropertyPath t2 = context.findByName(item.getTableName());
                     if (t2 != null) {
                        t1 = new TableRef(t2.getAlias());
                     }
                  }

                  if (!OsUtils.isNullOrEmpty(name)) {
                     col1 = context.findColumn(item.getTableName(), name);
                  }
               }

               ExpressionColumn ref;
               if (col1 != null) {
                  ref = new ExpressionColumn(t1, col1.getNameParts(), name);
               } else {
                  ref = new ExpressionColumn(t1, item.getColumnName());
               }

               cols.add(ref);
            }
         }

         String tableRef = table.getAlias();
         SelectQuery query = new SelectQuery(cols, null, null, null, null, false, new TableRef(tableRef), null, false, null, null, false, null);
         return query;
      } else {
         throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
      }
   }

   /**
    * Same as the four-argument form with no context, so each column is referenced by its plain
    * name and no table qualifier.
    */
   public static NameParser buildTableSchema(CacheEntry ti, String tableRef, boolean nonNullOnly) throws Exception {
      return buildTableSchema(ti, tableRef, nonNullOnly, null);
   }

   /**
    * Like buildSchema, but reads columns by index from a CacheEntry, selects from the given
    * tableRef string and wraps the query in a NameParser.
    */
   public static NameParser buildTableSchema(CacheEntry ti, String tableRef, boolean nonNullOnly, SqlNode context) throws Exception {
      if (!ti.isEmpty()) {
         NodeList cols = new NodeList();

         for(int i = 0; i < ti.getColumnCount(); ++i) {
            if (!nonNullOnly || nonNullOnly && ti.isKey(i)) {
               TableRef t1 = null;
               ColumnNode col1 = null;
               String name = ti.getAlias(i);
               if (context != null) {
                  if (!OsUtils.isNullOrEmpty(ti.getTableName(i))) {
                     PropertyPath t2 = context.findByName(ti.getTableName(i));
                     if (t2 != null) {
                        t1 = new TableRef(t2.getAlias());
                     }
                  }

                  if (!OsUtils.isNullOrEmpty(name)) {
                     col1 = context.findColumn(ti.getTableName(i), name);
                  }
               }

               ExpressionColumn ref;
               if (col1 != null) {
                  ref = new ExpressionColumn(t1, col1.getNameParts(), name);
               } else {
                  ref = new ExpressionColumn(t1, ti.getColumnName(i));
               }

               cols.add(ref);
            }
         }

         SelectQuery query = new SelectQuery(cols, null, null, null, null, false, new TableRef(tableRef), null, false, null, null, false, null);
         return new NameParser(query);
      } else {
         throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
      }
   }

   /**
    * Null items give an empty map, after which every resolve returns null. Columns join their
    * group in input order.
    */
   private static Hashtable<String, CacheEntry> buildTableMap(ColumnInfo3[] items) {
      Hashtable map = new Hashtable();
      if (items == null) {
         return map;
      } else {
         for(int i = 0; i < items.length; ++i) {
            ColumnInfo3 item = items[i];
            String s = item.getTableAlias();
            if (OsUtils.isNullOrEmpty(s)) {
               s = NO_TABLE_REF;
            }

            s = s.toLowerCase();
            CacheEntry td;
            if (map.containsKey(s)) {
               td = (CacheEntry)map.get(s);
            } else {
               td = new CacheEntry();
               map.put(s, td);
               // Only the first item of each group registers its InternalTableName, which lets
               // resolve find the group by that name as well as by alias.
               String tableId = item.getProperty("InternalTableName");
               if (!OsUtils.isNullOrEmpty(tableId)) {
                  map.put(tableId.toLowerCase(), td);
               }
            }

            td.addColumn(item);
         }

         return map;
      }
   }
}
