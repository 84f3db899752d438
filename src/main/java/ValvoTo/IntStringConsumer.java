/*
 * Callback that receives an int and a string in one call.
 */
package ValvoTo;

public interface IntStringConsumer 
{
	public void accept(int val, String str);
}
