package ValvoTo;

/**
 * Key generation parameters that create a key.
 */
public abstract class KeyExchange extends KeyGenParams
{
	/**
	 * clientSider picks which side's exchange key is created.
	 */
	public abstract DsaKey createExchange(
	   boolean clientSider) throws CommandException;
}
