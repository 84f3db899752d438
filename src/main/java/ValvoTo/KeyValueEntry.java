package ValvoTo;

/**
 * A key and its value, tagged with a numeric entry type.
 */
public class KeyValueEntry
{
	private final Object key;
	private Object value;
	private int entryType;

	public KeyValueEntry(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getEntryType()
	{
		return entryType;
	}

	/** Sets the entry type. */
	protected void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	@Override
	public String toString()
	{
		return key + "=" + value;
	}
}
