/*
 * Holds a namespace URI, its prefix and a self-declared flag, prints them as an xmlns attribute
 * and compares against plain URI strings; the no-argument form starts with both strings empty.
 */
package ValvoTo;

/**
 * This class represents a namespace declaration
 * 
 */
public class NamespaceDeclaration extends XmlNode
{
	private String uri;
	private String prefix;
	private boolean selfDeclared;

	public NamespaceDeclaration()
	{
		this("", "");
	}

	public NamespaceDeclaration(String u, String p)
	{
		uri = u;
		prefix = p;
	}

	public String getUri()
	{
		return uri;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public boolean isSelfDeclared()
	{
		return selfDeclared;
	}

	public void setUri(String u)
	{
		uri = u;
	}

	public void setPrefix(String p)
	{
		prefix = p;
	}

	public void setSelfDeclared(boolean s)
	{
		selfDeclared = s;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof String)
		{
			String s = (String) obj;
			if (s.indexOf(':') > 0)
			{
				// Both sides get the same prefix, so this branch, like the next, is true exactly
				// when s equals uri.
				return (prefix + ':' + s).equals(prefix + ':' + uri);
			}
			else
			{
				return s.equals(uri);
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("xmlns");
		// A prefix of xmlns prints the default form: prefix a with URI u gives xmlns:a="u", prefix
		// xmlns gives xmlns="u".
		if (!prefix.equals("xmlns"))
			s.append(":" + prefix);
		s.append("=\"" + uri + "\"");
		return s.toString();
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	public boolean matches(String u)
	{
		return XmlNames.sameNamespace(uri, u);
	}

}
