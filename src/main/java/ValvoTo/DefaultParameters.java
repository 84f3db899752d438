/*
 * A ParameterSet that adds nothing and is built through the parent's no-argument constructor.
 */
package ValvoTo;

public class DefaultParameters extends ParameterSet
{
  public DefaultParameters()
  {
        super();
  }
}
