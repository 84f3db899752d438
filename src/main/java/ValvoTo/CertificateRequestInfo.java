/*
 * Mutable settings holder for a certificate request: string fields for common name, organization,
 * organizational unit, locality, state, country, email, title and alias, plus a self-signed flag
 * and a raw data byte array. Every string and the array start null and the flag starts false.
 * Getters and setters read and write the fields directly with no validation, so callers handle
 * nulls themselves.
 */
package ValvoTo;

public class CertificateRequestInfo extends ConfigBase
{
	private byte[] data = null;
	private String commonName = null;
	private String organization = null;
	private boolean selfSigned = false;
	private String organizationalUnit = null;
	private String locality = null;
	private String state = null;
	private String country = null;
	private String email = null;

	private String title = null;
	private String alias = null;

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Stores the caller's array itself, not a copy, and getData returns that same array, so edits
	 * through either reference show in both.
	 */
	public void setData(byte data[])
	{
		this.data = data;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public String getOrganization()
	{
		return organization;
	}

	public void setOrganization(String organization)
	{
		this.organization = organization;
	}

	public boolean isSelfSigned()
	{
		return selfSigned;
	}

	public void setSelfSigned(boolean selfSigned)
	{
		this.selfSigned = selfSigned;
	}

	public String getOrganizationalUnit()
	{
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit)
	{
		this.organizationalUnit = organizationalUnit;
	}

	public String getLocality()
	{
		return locality;
	}

	public void setLocality(String locality)
	{
		this.locality = locality;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

}
