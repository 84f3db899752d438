/*
 * Oracle provider built on a new SqlTemplate with its own copy of the Oracle parameter defaults.
 */
package ValvoTo;

class OracleDialect2 extends DatabaseProvider 
{
	public OracleDialect2()
	{
		super(new SqlTemplate());
		setParamContext(ParamContext.oracleDefaults.clone());
	}
	
	@Override
	public String getProviderName()
	{
		return "Oracle";		
	}
	
	@Override
	public DatabaseProvider clone() 
	{
		return new OracleDialect2();
	}
	
}
