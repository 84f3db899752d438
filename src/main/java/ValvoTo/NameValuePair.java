package ValvoTo;

/**
 * Plain public fields, null until assigned, with no validation.
 */
public class NameValuePair {
	
	  /**
	   * Name section of pair.
	   */
	  public String name;
	  
	  /**
	   * Value section of pair.
	   */
	  public String value;
}
