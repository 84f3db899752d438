/*
 * Callback interface that receives query progress and output: status with row counts, record
 * values, per-block read timing, field pairs and triples, messages and named counts.
 */
package ValvoTo;

public interface ResultSink2 {

  void onStatus(int rowCount, String status);
  
  void onRecordValues(String alias, String name, String[] values);

  void onBlockRead(long blockTimeMs, int blockIdx, int rowCount, boolean[] busyLocalSchedulers);
  
  void onFieldPair(String name, String value);

  void onFieldTriple(String nativeName, String alias, String value);

  void onMessage(String message);

  void onCount(String countId, int count);
}
