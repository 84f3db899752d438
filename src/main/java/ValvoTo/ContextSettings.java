/*
 * Exposes the row groups of a ScriptContext as one special row group named "_context". A named
 * group's value is flattened into a comma-separated text of name=value pairs. Names are listed
 * only when they match both the caller's filter and the pattern stored on the group by
 * copyWithFilter. The only property writes allowed are two output settings on the shared context,
 * addressed with a "settings:" prefix.
 */
package ValvoTo;

import java.util.Enumeration;
import java.util.Vector;

/** This is a special row group which represent the context properties (settings).
 */
class ContextSettings
    extends AbstractRowGroup
{
  public static final String CONTEXT_NAME = "_context";
  public String filterPattern = "*";
  private ScriptContext context = null;

  public ContextSettings(ScriptContext context)
  {
    this.context = context;
    name = CONTEXT_NAME;
  }

  @Override
  public RowGroup copyWithFilter(String filter, boolean isRecursive)
  {
    // The copy shares the same context, and only filterPattern differs; isRecursive has no effect
    // on the result.
    ContextSettings returnGroup = new ContextSettings(context);
    returnGroup.filterPattern = filter;
    return returnGroup;
  }

  @Override
  public String getValueString(String name, boolean withClass)
      throws SqlException
  {
    // The group's own name returns the fixed marker "CONTEXT" instead of looking up a row group.
    if (name.equals(CONTEXT_NAME))
      return "CONTEXT";
    RowGroup configSet = context.getRowGroup(name);
    String returnValue = "";
    if (configSet != null)
    {
      // Example: a group with a=1 and b holding x and y gives "a=1,b#1=x,b#2=y". A null value
      // gives "a=", and a missing group gives "".
      Vector v = configSet.getNames("*");
      for (int i = 0; i < v.size(); i++)
      {
        if (i != 0)
          returnValue += ",";
        String s = (String) v.get(i);
        int c = configSet.getValueCount(s);
        // A count of 0 or 1 uses the single-value getter, so the #index suffix appears only for
        // multi-valued names, numbered from 1.
        if (c <= 1)
        {
          String vs = configSet.getValue(s);
          if (vs == null)
            vs = "";
          returnValue += s + "=" + vs;
        }
        else
        {
          for (int j = 1; j <= c; j++)
          {
            if (j != 1)
              returnValue += ",";
            String vs = configSet.getValueAt(s, j);
            if (vs == null)
              vs = "";
            returnValue += s + "#" + j + "=" + vs;
          }
        }
      }
    }
    return returnValue;
  }

  @Override
  public Vector listNames(String filter, boolean isReferred)
  {
    // A null filter matches every name.
    if (filter == null)
      filter = "*";
    Vector returnValue = new Vector();
    Enumeration e = context.getRowGroups().keys();
    // 以指定方式过滤名称
    while (e.hasMoreElements())
    {
      String s = (String) e.nextElement();
      // A name is kept only if it matches both the argument filter and filterPattern, which is "*"
      // unless set by copyWithFilter.
      if (WildcardMatcher.matches(s, filter) && WildcardMatcher.matches(s, filterPattern))
        returnValue.add(s);
    }
    return returnValue;
  }

  @Override
  public void setProperty(String name, String value)
      throws SqlException
  {
    // The name must contain "settings:". The text after its first nine characters is normalized
    // and compared, so "settings:outputformat" sets outputFormat.
    if (name.indexOf("settings:") == -1)
      throw new SqlException("rsb:context", "You can only change the settings using the context object.");
    String n = DriverUtils.normalize(name.substring("settings:".length()));
    if (n.equals("outputformat"))
    {
      context.outputSettings.outputFormat = value;
    }
    else if (n.equals("outputformatoptions"))
    {
      context.outputSettings.outputFormatOptions = value;
    }
    else
      throw new SqlException("rsb:context", "Invalid setting " + name);
  }

}
