package ValvoTo;

/**
 * A connection property table as one flat array of strings, 18 entries a record. The table
 * classes name their one method in four ways; each default hands on to the next name, so a caller
 * may use any of them and reaches the one that the class writes.
 */
interface PropertyProvider {
  default String[] getConnectionProperties() {
    return getPropertyDefinitions();
  }

  default String[] getPropertyDefinitions() {
    return getPropertyDescriptors();
  }

  default String[] getPropertyDescriptors() {
    return getPropertyMetadata();
  }

  default String[] getPropertyMetadata() {
    return getConnectionProperties();
  }
}
