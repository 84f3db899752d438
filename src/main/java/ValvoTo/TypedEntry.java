/*
 * Key-value entry whose constructor always sets entry type 4.
 */
package ValvoTo;

public class TypedEntry extends KeyValueEntry
{
	public TypedEntry(Object key, Object value)
	{
		super(key, value);
		this.setEntryType(4);
	}
}
