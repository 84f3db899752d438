/*
 * Formatter that finds the most frequent values in a string array and returns one of them by
 * position. It counts each element in a hash table and keeps those whose count equals the highest
 * count. It then sorts those values numerically and returns the one at the 1-based index given as
 * the first parameter, or an empty string.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class ArrayModeFunction extends FormatterBase
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | arraymode([index])]' desc='Returns the mode of the attribute array elements.'><ns prefix=String         " +
        "name=http://ns.example/formatters/string /><input name='index' desc='The index of modes.' required='1' /><output desc='Return the mode value when the mode exist in the array, or return an empty.'/></rsb:info>";
  }

  @Override
  public String formatArray(String[] attr, String[] params) throws DataException
  {
    ArrayList    modes   = new ArrayList();
    int          index   = 1;
    if (params != null && params.length > 0)
    {
      // A missing or unparsable index falls back to 1, and anything below 1 is raised to 1.
      index = DriverUtils.parseInt(params[0], 1);
      
      index = index < 1 ? 1 : index;
    }
    
    Hashtable    elements   = new Hashtable();
    int          max_times  = 0;
    
    for (int i = 0; attr != null && i < attr.length; i++)
    {
      int time = 1;
      String value = attr[i];
      if(elements.containsKey(value))
      {
        time = DriverUtils.parseInt(elements.get(value).toString(), 0) + 1;
      }
      
      elements.put(value, time);
      
      if (time > max_times)
      {
        max_times = time;
      }
    }
    
    for (Enumeration iter = elements.keys(); iter.hasMoreElements(); )
    {
      String key = (String)iter.nextElement();
      if (max_times == DriverUtils.toInt(elements.get(key).toString()))
      {
        modes.add(key);
      }
    }
    
    double[] temp = new double[modes.size()];
    for (int i = 0; i < modes.size(); i++)
    {
      // Modes are parsed as numbers with 0.0 passed as the fallback, so the sort is numeric; for
      // [3,1,3,1,2] both 1 and 3 occur twice and sort to [1.0, 3.0].
      temp[i] = DriverUtils.parseDouble(modes.get(i).toString(), 0.0);
    }
    
    Arrays.sort(temp);

    // No mode exists when every element is distinct
    if (attr != null && elements.size() != attr.length && temp.length >= index)
    {
      // With [3,1,3,1,2], index 2 returns 3, while index 3 exceeds the two modes and yields an
      // empty string; a null array also yields an empty string.
      return DriverUtils.formatNumber(temp[index-1]);
    }
    else
    {
      return "";
    }
  }
}
