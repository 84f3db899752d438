/*
 * Contract for a store of byte arrays keyed by string, whose keys can also be fetched by position.
 */
package ValvoTo;

interface KeyValueStore {
   String keyAt(int index);

   void put(String key, byte[] value);

   byte[] get(String key);
}
