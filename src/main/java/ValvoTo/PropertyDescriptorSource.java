package ValvoTo;

/**
 * A connection property table as one flat array of strings, 18 entries a record.
 */
interface PropertyDescriptorSource {
  String[] getPropertyDefinitions();
}
