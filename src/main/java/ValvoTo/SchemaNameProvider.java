/*
 * Declares one lookup that returns names for a catalog, a namespace and a namespace pattern.
 */
package ValvoTo;

public interface SchemaNameProvider {
  String[] listNames(String catalog, String namespace, String namespacePattern);
}
