/*
 * Wraps one public, raw Vector of items, empty at construction.
 */
package ValvoTo;

import java.util.Vector;

class ParameterList
{
  public Vector items = new Vector();
}
