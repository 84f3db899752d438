/*
 * Each value reaches an implementation through one of these calls, chosen by its form: by name, by
 * index, as bytes, with flags, or qualified by a prefix and namespace.
 */
package ValvoTo;

/**
 * Writes named values as fields, attributes, binary or raw data.
 */
public interface ValueWriter 
{

	public void writeField( String sName, String sValue );
  public void writeAttribute(String sName, String sValue);
  public void writeFlagged(String sName, String sValue, boolean[] aFlags);
  public void writeIndexed(int nIndex, String sValue);
  public void writeBinary(String sName, byte[] bin);
  public void writeQualified(String sFieldName, String sPrefix,
      String sNamespace, String sValue);
  public void writeQualifiedBinary(String sFieldName, String sPrefix,
      String sNamespace, byte[] bin);
  
  /**
   * Raw data carries a namespace, name and prefix along with an array of write flags, whose
   * meaning is left to the implementation.
   */
  public void writeRaw(byte[] aData, String sNamespace, String sName,
      String sPrefix, boolean[] aWriteFlags);

	public void writeText(String sData);
}
