/*
 * Mutable holder of a name, a value and a prefix, all starting as empty strings and rendered by
 * toString as {[prefix]name=value}.
 */
package ValvoTo;

/**
 * Simple class encapsulating a name/value pair with a prefix.
 */
public class PrefixedNameValue extends DataObject
{
  private String name = "";
  private String value = "";
  private String prefix = "";

  public PrefixedNameValue () {}

  /**
   * The prefix defaults to an empty string.
   */
  public PrefixedNameValue (final String name, final String value)
  {
        this(name,value,"");
  }
  
  public PrefixedNameValue (final String name, final String value,  final String prefix)
  {
    this.name = name;
    this.value = value;
    this.prefix = prefix;
  }


  public String getName ()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
      this.name = name;
  }
  
  public String getPrefix()
  {
      return this.prefix;
  }
  
  public void setPrefix(String prefix)
  {
      this.prefix = prefix;
  }
  
  public String getValue ()
  {
    return this.value;
  }
  
  public void setValue(String value)
  {
      this.value = value;
  }

  public String toString ()
  {
    // For prefix 'ns', name 'a' and value '1' this gives {[ns]a=1}; a no-argument instance gives
    // {[]=}.
    return ("{["+this.prefix+"]"+this.name + "=" + this.value + "}");
  }

}
