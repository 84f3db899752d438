/*
 * Binds parameter values by index and sets a current index.
 */
package ValvoTo;

public interface ParameterSetter {

  public void bindParameter(int index, String value);

  void setIndex(int index);
}
