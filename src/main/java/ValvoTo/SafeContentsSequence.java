/*
 * Writes its children, which must all be SafeBag, into a scratch buffer, wraps that with tag 0x30
 * and writes the result out; newElement supplies SafeBag instances.
 */
package ValvoTo;

class SafeContentsSequence extends ContainerElementBase
{
	public SafeContentsSequence()
	{
		tag = 0x30; // Sequence tag
	}

	@Override
	public void writeTo(AsnReader out)
		throws SftpException
	{
		AsnReader in = new AsnReader();
		for (int i = 0; i < elements.size(); i++)
		{
			// Any other element type throws code 222 while bags are still in the scratch buffer,
			// so nothing reaches out.
			if (!(elements.get(i) instanceof SafeBag))
			{
				throw new SftpException(
					222,
					"Type validation error in SafeContents.");
			}
			((SafeBag) elements.get(i)).writeTo(in);
		}
		in.wrapWithTag(tag);
		out.write(in.toByteArray());
	}

	@Override
	protected Element newElement()
	{
		return new SafeBag();
	}
}
