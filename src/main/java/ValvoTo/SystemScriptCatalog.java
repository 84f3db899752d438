/*
 * Lookup of built-in script texts, grouped by SQL dialect. A static table maps upper-cased dialect
 * names to tables that map script name to script body, filled once at class load with the MySQL
 * entries. forDialect and forMySql hand out an instance pointing at the dialect's table, or an
 * empty one for an unknown dialect. getScript and hasScript then match names case-insensitively,
 * and getScriptNames lists the keys.
 */
package ValvoTo;

import java.util.Enumeration;
import java.util.Hashtable;

public class SystemScriptCatalog {
	/**
	 * Keyed by upper-case dialect name; the MySQL table sits under "MYSQL", which matches
	 * forDialect's Locale.ROOT upper-casing of "MySQL".
	 */
	private static Hashtable<String, Hashtable<String, String>> scriptsByDialect = new Hashtable<String, Hashtable<String, String>>();

	/**
	 * Starts empty. forDialect replaces it with the dialect's table from the static map, so
	 * instances for the same dialect share that one table.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();
	static {
		// Runs once at class load. The inner table is registered first and filled afterwards
		// through the same reference, so every entry is reachable from scriptsByDialect.
		Hashtable<String, String> mySqlScripts = null;
		scriptsByDialect.put("MySQL".toUpperCase(), mySqlScripts
				= new Hashtable<String, String>());

		// System table definitions end in .RSD and carry only an info element with a title and
		// description. Keys are stored in upper case so getScript's upper-cased lookup finds them.
		mySqlScripts.put("SYS_CALL.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_call\" description=\"This is a system table that enables you call a store procedure from the specified MySQL DB. Normally you do not use this table directly.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_CATALOGS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_catalogs\" description=\"This is the catalog name of the MySQL DB. \">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to open a MySQL connection.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified Oracle DB. Normally you do not use this table directly.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_DISCONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_disconnect\" description=\"This is a system table that disconnects the specified MySQL connection.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_SCHEMAS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_schemas\" description=\"This is the schema name of the MySQL DB. \">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_SPPARAMS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_spparams\" description=\"This is a system table that lists the metadata of the procedure parameters.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_SPS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_procedures\" description=\"This lists the available procedures.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_tables\" description=\"This scripts lists the table columns.\">  </rsb:info></rsb:script>");
		mySqlScripts.put("SYS_TRANSACTION.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_transaction\" description=\"This is a system table that enables you call a store procedure from the specified MySQL DB. Normally you do not use this table directly.\">  </rsb:info></rsb:script>");

		// Token request script: inputs with defaults, outputs for the tokens and their lifetime,
		// then a push of one named operation.
		mySqlScripts.put("GETOAUTHACCESSTOKEN.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"GetOAuthAccessToken\" description=\"Gets an authentication token from AzureAD.\">    <input   name=\"AuthMode\"           description=\"\"     values=\"APP,WEB\"    default=\"APP\"/>    <input   name=\"Verifier\"           description=\"A verifier returned by the service that must be input to return the access token. Needed only when using the Web auth mode. Obtained by navigating to the URL returned in GetOAuthAuthorizationUrl.\" />     <input   name=\"Scope\"              description=\"\"     default=\"https://ossrdbms-aad.database.windows.net/.default offline_access\" />    <input   name=\"CallbackUrl\"        description=\"\"     default=\"\" />    <input   name=\"State\"              description=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the AzureDataCatalog authorization server and back. Uses include redirecting the user to the correct resource in your site, nonces, and cross-site-request-forgery mitigations.\" />    <input   name=\"Prompt\"             description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />    <output name=\"OAuthAccessToken\"    description=\"The access token used for communication with Azure AD.\"/>    <output name=\"OAuthRefreshToken\"   description=\"The OAuth refresh token. This is the same as the access token in the case of Azure AD.\" />    <output name=\"ExpiresIn\"           description='The remaining lifetime on the access token. A -1 denotes that it will not expire.' default=\"3000\" />  </rsb:info>  <rsb:push op=\"mysqladoMySQLGetAzureADOAuthAccessToken\" /></rsb:script>");

		// Authorization URL script; here the operation is invoked through a call that wraps a
		// push, rather than a single push.
		mySqlScripts.put("GETOAUTHAUTHORIZATIONURL.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t<rsb:info title=\"GetOAuthAuthorizationUrl\" description=\"Gets an authorization URL from the data source. The authorization URL can be used to generate a verifier required to obtain the OAuth token.\">    <input name=\"CallbackURL\"   description=\"The URL the user will be redirected to after authorizing your application.\" />    <input name=\"Scope\"         description=\"\"     default=\"https://ossrdbms-aad.database.windows.net/.default offline_access\" />    <input name=\"State\"         desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to Dynamics authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />    <input name=\"Prompt\"        description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />        <output name=\"Url\"          description=\"The authorization url that will need to be opened for the user to authorize your app.\"/>\t</rsb:info>\t\t  \t<rsb:call op=\"mysqladoMySQLGetAzureADOAuthAuthorizationURL\" >\t\t<rsb:push />\t</rsb:call>\t</rsb:script>");

		// Refresh script: it sets the grant type and auth mode attributes, then pushes the same
		// operation as the token request.
		mySqlScripts.put("REFRESHOAUTHACCESSTOKEN.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with AzureDataCatalog.\">    <input  name=\"OAuthRefreshToken\"    desc=\"Set this to the token value that expired.\" required=\"true\" />    <output name=\"OAuthAccessToken\"     desc='The authentication token returned from Azure AD. This can be used in subsequent calls to other operations for this particular service.'/>    <output name=\"OAuthRefreshToken\"    desc='This is the same as the access token.' />    <output name=\"ExpiresIn\"            desc='The remaining lifetime on the access token.'/>  </rsb:info>  <rsb:set attr=\"_input.GrantType\" value=\"REFRESH\" />  <rsb:set attr=\"authMode\" value=\"WEB\"/>  <rsb:push op=\"mysqladoMySQLGetAzureADOAuthAccessToken\" /></rsb:script>");

		// sys script section
	    mySqlScripts.put("SYS_ACTIVATELICENSE.RSB", 
		    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
		
	    // Hidden cache-clearing script. CacheType is limited to the listed values, and Name takes
	    // a table or procedure.
	    mySqlScripts.put("SYS_CLEARMETADATACACHE.RSB",
		    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />    <input name=\"Name\" desc=\"The table or procedure name.\"/>  </rsb:info>  <rsb:push op=\"coreClearMetadataCache\"/></rsb:script>");
	    
	    // Hidden script that pushes the same license-install operation as the activation entry
	    // above, with name, email and file location as required inputs.
	    mySqlScripts.put("SYS_INSTALLTRIALLICENSE.RSB",
		    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
	    
	    // Internal system table describing extension columns; here a single string column of size
	    // 255 marked as an api_call extension.
	    mySqlScripts.put("SYS_EXTENSIONCOLUMNS.RSD",
		    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />  </rsb:info></rsb:script>");
	}

	/**
	 * Private, so instances come only from the factories below.
	 */
	private SystemScriptCatalog() {
	}

	/**
	 * Returns null for a null or empty name, or for a name not in this instance's table. Otherwise
	 * the name is upper-cased, so "sys_tables.rsd" finds "SYS_TABLES.RSD".
	 */
	public String getScript(String name) {
		String ret = null;
		if (name != null && name.length() > 0) {
			// Locale.ROOT keeps the upper-casing the same whatever the default locale is.
			String toFind = name.toUpperCase(java.util.Locale.ROOT);
			// A miss leaves ret null, which hasScript reads as absent.
			if (scripts.containsKey(toFind))
				ret = scripts.get(toFind);
		}
		return ret;
	}

	/**
	 * True exactly when getScript finds a body, so the same case folding and null handling apply.
	 */
	public boolean hasScript(String name) {
		return getScript(name) != null;
	}

	/**
	 * Copies the keys into an array sized to the table. The order follows Hashtable enumeration
	 * and is not sorted, and an unknown dialect yields an empty array.
	 */
	public String[] getScriptNames() {
		Enumeration<String> keys = scripts.keys();
		String[] toReturn = new String[scripts.size()];
		int endIndex = 0;
		while (keys.hasMoreElements()) {
			toReturn[endIndex++] = keys.nextElement();
		}
		return toReturn;
	}

	/**
	 * Shortcut for forDialect with the MySQL dialect name.
	 */
	public static SystemScriptCatalog forMySql() throws SqlException {
		return forDialect("MySQL");
	}

	/**
	 * A null name throws NullPointerException at the upper-casing. An unknown name yields an
	 * instance whose getScript always returns null.
	 */
	public static SystemScriptCatalog forDialect(String dialectName)
			throws SqlException {
		String toFind = dialectName.toUpperCase(java.util.Locale.ROOT);
		SystemScriptCatalog scriptCatalog = new SystemScriptCatalog();
		if (scriptsByDialect.containsKey(toFind))
			scriptCatalog.scripts = scriptsByDialect.get(toFind);
		return scriptCatalog;
	}
}
