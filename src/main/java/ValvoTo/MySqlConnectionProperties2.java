/*
 * Supplies a table of connection-property definitions for a MySQL data provider as one flat String
 * array. Its one method reads the host OS name through OsUtils, sorts it into Unix-like or not,
 * then builds the literal table and returns it to callers using the PropertyProvider type. The
 * class holds no fields, so calls share no state and need no set order. The table opens with an
 * alphabetical block of described properties whose ninth string is "true", from AllowUserVariables
 * to ZeroDatesToNull. After it come Logfile, the OAuth entries and RTK, then a second alphabetical
 * block from AllowLoadLocalInfile to YearIsDateType with empty descriptions and "false" in that
 * slot.
 */
package ValvoTo;

/**
 * Package-private, so only code in ValvoTo can name this class directly, while other code reaches
 * it through PropertyProvider. No constructor is declared, so Java supplies the default
 * no-argument one, and since there are no fields any two instances return equal tables.
 */
class MySqlConnectionProperties2 implements PropertyProvider
{
	@Override
	public String[] getPropertyDefinitions()
	{
		// The OS name is read once and passed to both platform tests below, so OsUtils.getOsName
		// runs a single time per call and both tests compare against the same string.
		String osName = OsUtils.getOsName();
		byte flags = 0;
		// Starts false, so an OS name that neither test accepts leaves it false. The branches
		// below can only raise it and never clear it.
		boolean isUnixLike = false;
		// The platform check does not affect the returned property list.
		if (OsUtils.matches("Unix", osName))
		{
			// Unix is tested first, and a match skips the Mac test, so OsUtils.matches runs only
			// once on this path.
			isUnixLike = true;
		}
		else if (OsUtils.matches("Mac", osName))
		{
			// Reached only when the Unix test fails. A Mac match sets the same value as a Unix
			// match, so the two branches differ only in how many matches calls they make, two on
			// this path.
			isUnixLike = true;
		}
		// Entries form runs of 18 strings per property: key, spaced label, type (boolean, String
		// or int), default, comma-separated choices, description, a true/false flag, category
		// name, a second true/false flag, a marker such as PASSWORD or SENSITIVE, two numbers, a
		// condition such as AuthScheme=NTLM, an optional "true", RequiredBasic or UnRequiredBasic,
		// an empty slot, a hint such as MULTILINE or FOLDERSELECTOR, then the key again. So
		// AuthScheme starts at index 18 and its default Password is at index 21. Adding or
		// dropping one string shifts every later record, and the repeated key at both ends of a
		// run shows where the shift began.
		String[] properties = new String[] {
			"AllowUserVariables", "Allow User Variables", "boolean", "false", "", "When set to True, user variables (prefixed by an @) can be used in SQL queries.", "false", "", "true", "", "", "99", "", "", "", "", "", "AllowUserVariables",
			"AuthScheme", "Auth Scheme", "String", "Password", "Password,NTLM,AzureAD,AzurePassword,AzureMSI", "The scheme used for authentication. Accepted entries are Password, AzureAD, AzurePassword, AzureMSI.", "false", "Authentication", "true", "",
			"1", "1", "", "", "RequiredBasic", "", "", "AuthScheme", "AzureTenant", "Azure Tenant", "String", "", "", "The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used.", "false",
			"Azure Authentication", "true", "", "20", "4", "AuthScheme=AzureAD,AzureServicePrincipal,AzurePassword", "", "RequiredBasic", "", "", "AzureTenant", "BrowsableSchemas", "Browsable Schemas", "String", "", "",
			"This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.", "false", "Schema", "true", "", "2", "35", "", "", "", "", "", "BrowsableSchemas", "Characterset", "Characterset",
			"String", "", "", "The default client character set used by the provider. For example, 'utf8'.", "false", "", "true", "", "", "99", "", "", "", "", "", "Characterset", "Database", "Database", "String", "", "",
			"The name of the MySQL database.", "true", "Authentication", "true", "", "7", "1", "", "", "UnRequiredBasic", "", "", "Database", "Domain", "Domain", "String", "", "", "The name of the domain for a Windows (NTLM) security login.", "false",
			"Authentication", "true", "", "8", "1", "AuthScheme=NTLM", "", "UnRequiredBasic", "", "", "Domain", "FirewallPassword", "Firewall Password", "String", "", "", "A password used to authenticate to a proxy-based firewall.", "false",
			"Firewall", "true", "PASSWORD", "5", "25", "", "", "", "", "", "FirewallPassword", "FirewallPort", "Firewall Port", "int", "0", "", "The TCP port for a proxy-based firewall.", "false", "Firewall", "true", "", "3", "25", "", "", "", "",
			"", "FirewallPort", "FirewallServer", "Firewall Server", "String", "", "", "The name or IP address of a proxy-based firewall.", "false", "Firewall", "true", "", "2", "25", "", "", "", "", "", "FirewallServer",
			"FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5", "The protocol used by a proxy-based firewall.", "false", "Firewall", "true", "", "1", "25", "", "", "", "", "", "FirewallType", "FirewallUser",
			"Firewall User", "String", "", "", "The user name to use to authenticate with a proxy-based firewall.", "false", "Firewall", "true", "", "4", "25", "", "", "", "", "", "FirewallUser", "IntegratedUser", "Integrated User",
			"String", "", "", "The user that is authenticating to the Windows.", "false", "Authentication", "true", "", "11", "1", "AuthScheme=NTLM", "", "RequiredBasic", "", "", "IntegratedUser", "Location", "Location", "String", "",
			"", "A path to the directory that contains the schema files defining tables, views, and stored procedures.", "false", "Schema", "true", "", "1", "35", "", "", "", "", "DEFAULT FOLDERSELECTOR", "Location", "LogModules", "Log Modules", "String", "",
			"", "Core modules to be included in the log file.", "false", "Logging", "true", "", "6", "30", "", "", "", "", "", "LogModules", "MaxLogFileCount", "Max Log File Count", "int", "-1", "", "A string specifying the maximum file count of log files.", "false",
			"Logging", "true", "", "11", "30", "", "", "", "", "", "MaxLogFileCount", "MaxLogFileSize", "Max Log File Size", "String", "100MB", "", "A string specifying the maximum size in bytes for a log file (for example, 10 MB).", "false",
			"Logging", "true", "", "10", "30", "", "", "", "", "", "MaxLogFileSize", "MaxRows", "Max Rows", "int", "-1", "",
			"Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.", "false", "", "true", "", "", "99", "", "", "", "", "", "MaxRows",
			"NTLMVersion", "NTLM Version", "String", "1", "1,2", "The NTLM version.", "false", "Authentication", "true", "", "10", "1", "AuthScheme=NTLM", "", "UnRequiredBasic", "", "", "NTLMVersion", "Other", "Other", "String",
			"", "", "These hidden properties are used only in specific use cases.", "false", "", "true", "", "", "99", "", "", "", "", "", "Other", "Password", "Password", "String", "", "", "The password used to authenticate the user.", "true",
			"Authentication", "true", "PASSWORD", "6", "1", "AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "RequiredBasic", "", "", "Password", "Port", "Port", "String", "3306", "",
			"The port of the MySQL server. Supports cluster servers, for example: '3306, 3307', the number of the port should match with Servers.", "true", "Authentication", "true", "", "4", "1", "", "", "RequiredBasic", "", "", "Port",
			"ProxyAuthScheme", "Proxy Auth Scheme", "String", "BASIC", "BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY", "The authentication type to use to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "", "4", "26",
			"", "", "", "", "", "ProxyAuthScheme", "ProxyAutoDetect", "Proxy Auto Detect", "boolean", "True", "",
			"This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.", "false", "Proxy", "true", "", "1",
			"26", "", "", "", "", "", "ProxyAutoDetect", "ProxyExceptions", "Proxy Exceptions", "String", "", "",
			"A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .", "false", "Proxy", "true", "", "10", "26", "", "", "", "", "", "ProxyExceptions", "ProxyPassword",
			"Proxy Password", "String", "", "", "A password to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "PASSWORD", "6", "26", "", "", "", "", "", "ProxyPassword", "ProxyPort", "Proxy Port",
			"int", "80", "", "The TCP port the ProxyServer proxy is running on.", "false", "Proxy", "true", "", "3", "26", "", "", "", "", "", "ProxyPort", "ProxyServer", "Proxy Server", "String", "", "",
			"The hostname or IP address of a proxy to route HTTP traffic through.", "false", "Proxy", "true", "", "2", "26", "", "", "", "", "", "ProxyServer", "ProxySSLType", "Proxy SSL Type", "String", "AUTO",
			"AUTO,ALWAYS,NEVER,TUNNEL", "The SSL type to use when connecting to the ProxyServer proxy.", "false", "Proxy", "true", "", "7", "26", "", "", "", "", "", "ProxySSLType", "ProxyUser", "Proxy User", "String", "", "",
			"A user name to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "", "5", "26", "", "", "", "", "", "ProxyUser", "QueryPassthrough", "Query Passthrough", "boolean", "true", "",
			"This option passes the query to the MySQL server as is.", "false", "", "true", "", "", "99", "", "", "", "", "", "QueryPassthrough", "Readonly", "Readonly", "boolean", "false", "",
			"You can use this property to enforce read-only access to MySQL from the provider.", "false", "", "true", "", "", "99", "", "", "", "", "", "Readonly", "Server", "Server", "String", "", "",
			"The host name or IP address of the server. Supports cluster servers, for example '192.168.0.1,192.168.0.2'.", "true", "Authentication", "true", "", "3", "1", "", "", "RequiredBasic", "", "", "Server", "ServerTimeZone",
			"Server Time Zone", "String", "", "", "Specify a specific server time zone id of current platform(.Net or Java) by user.", "false", "", "true", "", "", "99", "", "", "", "", "", "ServerTimeZone", "SSHAuthMode",
			"SSH Auth Mode", "String", "Password", "None,Password,Public_Key", "The authentication method to be used to log on to an SFTP server.", "false", "SSH", "true", "", "1", "21", "", "", "", "", "", "SSHAuthMode",
			"SSHClientCert", "SSH Client Cert", "String", "", "", "A certificate to be used for authenticating the user.", "false", "SSH", "true", "", "2", "21", "", "", "", "", "", "SSHClientCert",
			"SSHClientCertPassword", "SSH Client Cert Password", "String", "", "", "The password of the SSHClientCert certificate if it has one.", "false", "SSH", "true", "PASSWORD", "3", "21", "", "", "", "", "",
			"SSHClientCertPassword", "SSHClientCertSubject", "SSH Client Cert Subject", "String", "*", "", "The subject of the SSH client certificate.", "false", "SSH", "true", "", "4", "21", "", "", "", "", "", "SSHClientCertSubject",
			"SSHClientCertType", "SSH Client Cert Type", "String", "PUBLIC_KEY_FILE",
			"USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,XMLBLOB",
			"The type of SSHClientCert certificate.", "false", "SSH", "true", "", "5", "21", "", "", "", "", "", "SSHClientCertType", "SSHPassword", "SSH Password", "String", "", "", "The SSH password.", "false", "SSH", "true",
			"PASSWORD", "9", "21", "", "", "", "", "", "SSHPassword", "SSHPort", "SSH Port", "String", "22", "", "The SSH port.", "false", "SSH", "true", "", "7", "21", "", "", "", "", "", "SSHPort", "SSHServer", "SSH Server",
			"String", "", "", "The SSH server.", "false", "SSH", "true", "", "6", "21", "", "", "", "", "", "SSHServer", "SSHServerFingerprint", "SSH Server Fingerprint", "String", "", "", "The SSH server fingerprint.", "false", "SSH",
			"true", "", "10", "21", "", "", "", "", "", "SSHServerFingerprint", "SSHUser", "SSH User", "String", "", "", "The SSH user.", "false", "SSH", "true", "", "8", "21", "", "", "", "", "", "SSHUser", "SSLClientCert",
			"SSL Client Cert", "String", "", "", "The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).", "false", "SSL", "true", "SENSITIVE", "1", "20", "", "", "", "", "MULTILINE", "SSLClientCert",
			"SSLClientCertPassword", "SSL Client Cert Password", "String", "", "", "The password for the TLS/SSL client certificate.", "false", "SSL", "true", "PASSWORD", "3", "20", "", "", "", "", "", "SSLClientCertPassword",
			"SSLClientCertSubject", "SSL Client Cert Subject", "String", "*", "", "The subject of the TLS/SSL client certificate.", "false", "SSL", "true", "", "4", "20", "", "", "", "", "", "SSLClientCertSubject",
			"SSLClientCertType", "SSL Client Cert Type", "String", "USER",
			"USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB",
			"The type of key store containing the TLS/SSL client certificate.", "false", "SSL", "true", "", "2", "20", "", "", "", "", "", "SSLClientCertType", "SSLServerCert", "SSL Server Cert", "String", "", "",
			"The certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true", "", "11", "20", "", "", "", "", "MULTILINE", "SSLServerCert", "Tables", "Tables", "String", "", "",
			"This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.", "false", "Schema", "true", "", "3", "35", "", "", "", "", "", "Tables", "Timeout", "Timeout", "int", "30", "",
			"The value in seconds until the connection timeout error is thrown.", "false", "", "true", "", "", "99", "", "", "", "", "", "Timeout", "User", "User", "String", "", "", "The MySQL user account used to authenticate.", "true",
			"Authentication", "true", "", "5", "1", "AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "RequiredBasic", "", "", "User", "UseSSH", "Use SSH", "boolean", "false", "",
			"Whether to tunnel the MySQL connection over SSH. Use SSH.", "false", "SSH", "true", "", "15", "21", "", "", "", "", "", "UseSSH", "UseSSL", "Use SSL", "boolean", "false", "",
			"This field sets whether SSL is enabled.", "false", "Authentication", "true", "", "13", "1", "", "", "UnRequiredBasic", "", "", "UseSSL", "Verbosity", "Verbosity", "String", "1", "",
			"The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "5", "30", "", "", "", "", "", "Verbosity", "Views", "Views", "String", "", "",
			"Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.", "false", "Schema", "true", "", "4", "35", "", "", "", "", "", "Views", "ZeroDatesToNull", "Zero Dates To Null", "boolean",
			"True", "", "Whether or not to return Date and DateTime values consisting of all zeros as NULL.", "false", "", "true", "", "", "99", "", "", "", "", "", "ZeroDatesToNull", "Logfile", "Logfile", "String", "", "", "", "false",
			"Logging", "false", "", "1", "30", "", "", "", "", "FILESELECTOR", "Logfile", "OAuthAccessToken", "OAuth Access Token", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "5", "10", "InitiateOAuth=REFRESH,OFF",
			"true", "", "", "OAUTHREQ", "OAuthAccessToken", "OAuthClientId", "OAuth Client Id", "String", "", "", "", "false", "OAuth", "false", "", "3", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
			"RequiredBasic", "", "OAUTHFIELD", "OAuthClientId", "OAuthClientSecret", "OAuth Client Secret", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "4", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
			"RequiredBasic", "", "OAUTHFIELD", "OAuthClientSecret", "OAuthExpiresIn", "OAuth Expires In", "String", "", "", "", "false", "OAuth", "false", "", "37", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "true", "", "",
			"", "OAuthExpiresIn", "OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "", "", "", "false", "OAuth", "false", "", "40", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "true", "", "", "", "OAuthTokenTimestamp",
			"OAuthVerifier", "OAuth Verifier", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "30", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "", "", "", "OAuthVerifier", "RTK", "RTK", "String", "", "",
			"", "false", "", "false", "", "", "99", "", "", "", "", "", "RTK", "AllowLoadLocalInfile", "Allow Load Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "AllowLoadLocalInfile",
			"AllowLocalInfile", "Allow Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "AllowLocalInfile", "AllowNormalizeBitAsBool", "Allow Normalize Bit As Bool", "boolean", "false", "", "", "false",
			"", "false", "", "", "", "", "", "", "", "", "AllowNormalizeBitAsBool", "AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"AllowReadOnlyColumnsInUpdate", "AutoCache", "Auto Cache", "boolean", "false", "", "", "false", "Caching", "false", "", "1", "40", "", "", "", "", "", "AutoCache", "BooleanAsBit", "Boolean As Bit", "boolean", "True",
			"", "", "false", "", "false", "", "", "", "", "", "", "", "", "BooleanAsBit", "BooleanColumnSize", "Boolean Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "BooleanColumnSize",
			"CacheCommandTimeout", "Cache Command Timeout", "String", "300", "", "", "false", "Caching", "false", "", "50", "40", "", "", "", "", "", "CacheCommandTimeout", "CacheConnection", "Cache Connection", "String", "", "", "",
			"false", "Caching", "false", "", "5", "40", "", "", "", "", "", "CacheConnection", "CacheDriver", "Cache Driver", "String", "", "", "", "false", "Caching", "false", "", "3", "40", "", "", "", "", "", "CacheDriver", "CacheLocation",
			"Cache Location", "String", "", "", "", "false", "Caching", "false", "", "10", "40", "", "", "", "", "FOLDERSELECTOR", "CacheLocation", "CacheMetadata", "Cache Metadata", "boolean", "false", "", "", "false", "Caching", "false", "",
			"20", "40", "", "", "", "", "", "CacheMetadata", "CacheOptions", "Cache Options", "String", "", "", "", "false", "Caching", "false", "", "53", "40", "", "", "", "", "", "CacheOptions", "CacheProvider", "Cache Provider",
			"String", "", "", "", "false", "Caching", "false", "", "2", "40", "", "", "", "", "", "CacheProvider", "CacheSchema", "Cache Schema", "String", "", "", "", "false", "Caching", "false", "", "25", "40", "", "", "", "", "", "CacheSchema",
			"CacheStatusConnection", "Cache Status Connection", "String", "", "", "", "false", "Caching", "false", "", "54", "40", "", "", "", "", "", "CacheStatusConnection", "CacheStatusProvider", "Cache Status Provider", "String", "", "",
			"", "false", "Caching", "false", "", "55", "40", "", "", "", "", "", "CacheStatusProvider", "CacheTolerance", "Cache Tolerance", "int", "600", "", "", "false", "Caching", "false", "", "15", "40", "", "", "", "", "", "CacheTolerance",
			"CacheTransactionSize", "Cache Transaction Size", "String", "", "", "", "false", "Caching", "false", "", "56", "40", "", "", "", "", "", "CacheTransactionSize", "Charset", "Charset", "String", "", "", "", "false", "", "false",
			"", "", "", "", "", "", "", "", "Charset", "CheckPromptMode", "Check Prompt Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "CheckPromptMode",
			"Class", "Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "Class", "ClientCulture", "Client Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ClientCulture",
			"ConnectTimeout", "Connect Timeout", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ConnectTimeout", "ContentBidiFormatStr", "Content Bidi Format Str", "String", "", "", "", "false", "", "false", "",
			"", "", "", "", "", "", "", "ContentBidiFormatStr", "ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ConvertDatetimeToGMT", "Culture",
			"Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "Culture", "CustomizedLog", "Customized Log", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "CustomizedLog",
			"DatabaseIsSchema", "Database Is Schema", "boolean", "", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "DatabaseIsSchema", "DateStringFormat", "Date String Format", "String", "", "", "", "false", "",
			"false", "", "", "", "", "", "", "", "", "DateStringFormat", "DateTimeStringFormat", "Date Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "DateTimeStringFormat", "DbTable",
			"Db Table", "String", "", "", "", "false", "Spark", "false", "", "1", "51", "", "", "", "", "", "DbTable", "DefaultColumnSize", "Default Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"DefaultColumnSize", "DefaultDecimalPrecision", "Default Decimal Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "DefaultDecimalPrecision", "DefaultDecimalScale", "Default Decimal Scale",
			"String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "DefaultDecimalScale", "DefaultFetchSize", "Default Fetch Size", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "DefaultFetchSize",
			"DefaultTimestampScale", "Default Timestamp Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "DefaultTimestampScale", "DisableTelemetry", "Disable Telemetry", "String", "", "", "", "false", "",
			"false", "", "", "", "", "", "", "", "", "DisableTelemetry", "Driver", "Driver", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "Driver", "EmptyDateValue", "Empty Date Value", "String", "", "", "",
			"false", "", "false", "", "", "", "", "", "", "", "", "EmptyDateValue", "EnabledScriptTypes", "Enabled Script Types", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "EnabledScriptTypes",
			"EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "EnableLooseCriteriaEvaluation", "EnableMultipeSyncs", "Enable Multipe Syncs",
			"boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "EnableMultipeSyncs", "EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false", "", "", "false", "", "false", "",
			"", "", "", "", "", "", "", "EnablePowerBICriteriaModifier", "EncAlgo", "Enc Algo", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "EncAlgo", "EncIV", "Enc IV", "String", "", "", "", "false", "",
			"false", "", "", "", "", "", "", "", "", "EncIV", "EncKey", "Enc Key", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "EncKey", "EncKeyLen", "Enc Key Len", "String", "", "", "", "false", "",
			"false", "", "", "", "", "", "", "", "", "EncKeyLen", "ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "String", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ExcludeEmbeddedSchemas",
			"ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "String", "True", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ExecuteStoredProcForSchema", "FetchSize", "Fetch Size", "int", "", "", "", "false",
			"Spark", "false", "", "3", "51", "", "", "", "", "", "FetchSize", "FullTextSearchMode", "Full Text Search Mode", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "FullTextSearchMode",
			"HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "HideConnectionStringInLog", "HideProperties", "Hide Properties", "String", "", "",
			"", "false", "", "false", "", "", "99", "", "", "", "", "", "HideProperties", "IgnoreTypeErrors", "Ignore Type Errors", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "IgnoreTypeErrors", "IgnoreTypes",
			"Ignore Types", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "IgnoreTypes", "IncludeSynonyms", "Include Synonyms", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"IncludeSynonyms", "IntegratedSecurity", "Integrated Security", "boolean", "False", "", "", "false", "Authentication", "false", "", "12", "1", "AuthScheme=NTLM", "", "UnRequiredBasic", "", "RSBN", "IntegratedSecurity",
			"InvariantDecimalString", "Invariant Decimal String", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "InvariantDecimalString", "Jar", "Jar", "String", "", "", "", "false", "", "false", "",
			"", "", "", "", "", "", "", "Jar", "JdbcDriverClassName", "Jdbc Driver Class Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "JdbcDriverClassName", "JdbcURL", "Jdbc URL",
			"String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "JdbcURL", "LogPrefix", "Log Prefix", "String", "", "", "", "false", "Logging", "false", "", "20", "30", "", "", "", "", "", "LogPrefix",
			"MaxKeyColumnSize", "Max Key Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "MaxKeyColumnSize", "MaxPrecision", "Max Precision", "String", "", "", "", "false", "", "false", "", "", "",
			"", "", "", "", "", "MaxPrecision", "MaxThreads", "Max Threads", "String", "5", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "MaxThreads", "MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "",
			"", "", "false", "", "false", "", "", "", "", "", "", "", "", "MetadataBidiFormatStr", "MinimumDateTime", "Minimum Date Time", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"MinimumDateTime", "OAuthEncryptKey", "OAuth Encrypt Key", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "60", "10", "", "", "", "", "", "OAuthEncryptKey", "OdaDriverClass", "Oda Driver Class", "String", "", "",
			"", "false", "", "false", "", "", "", "", "", "", "", "", "OdaDriverClass", "OdaJndiName", "Oda Jndi Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "OdaJndiName", "OdaPassword", "Oda Password",
			"String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "", "", "OdaPassword", "OdaPropertyConfigId", "Oda Property Config Id", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"OdaPropertyConfigId", "OdaURL", "Oda URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "OdaURL", "OdaUser", "Oda User", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"OdaUser", "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "", "", "OEMKey", "Offline", "Offline", "boolean", "false", "", "", "false", "Caching", "false", "", "16", "40", "", "", "",
			"", "", "Offline", "PLI", "PLI", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "", "", "PLI", "PreferredDateFormats", "Preferred Date Formats", "String", "", "", "", "false", "", "false", "", "", "",
			"", "", "", "", "", "PreferredDateFormats", "PreloadDataLocation", "Preload Data Location", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "FILESELECTOR", "PreloadDataLocation", "Prompt", "Prompt", "String",
			"", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "Prompt", "ProviderPermissions", "Provider Permissions", "String", "All", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"ProviderPermissions", "PWD", "PWD", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "", "", "PWD", "Query", "Query", "String", "", "", "", "false", "Spark", "false", "", "2", "51", "", "", "", "", "", "Query",
			"QueryCache", "Query Cache", "String", "", "", "", "false", "Caching", "false", "", "57", "40", "", "", "", "", "", "QueryCache", "RemarksReporting", "Remarks Reporting", "String", "", "", "", "false", "", "false", "", "", "",
			"", "", "", "", "", "RemarksReporting", "ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ReplaceInvalidDatesWithNull",
			"ReplaceInvalidTypesWithNull", "Replace Invalid Types With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ReplaceInvalidTypesWithNull", "ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean",
			"false", "", "", "false", "Caching", "false", "", "58", "40", "", "", "", "", "", "ReplicateIgnoreDeletedErrors", "ReplicateInterval", "Replicate Interval", "String", "", "", "", "false", "Caching", "false", "", "59", "40", "", "",
			"", "", "", "ReplicateInterval", "ReplicateStartDate", "Replicate Start Date", "String", "", "", "", "false", "Caching", "false", "", "60", "40", "", "", "", "", "", "ReplicateStartDate", "ReportMetadataExceptions",
			"Report Metadata Exceptions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ReportMetadataExceptions", "ReportSignedTypes", "Report Signed Types", "boolean", "false", "", "", "false", "",
			"false", "", "", "99", "", "", "", "", "", "ReportSignedTypes", "ReturnCatalog", "Return Catalog", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ReturnCatalog", "ReturnSchema", "Return Schema", "boolean",
			"true", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "ReturnSchema", "ReturnViewsAsTables", "Return Views As Tables", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "",
			"", "ReturnViewsAsTables", "RewriteBatchedStatements", "Rewrite Batched Statements", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "RewriteBatchedStatements", "SchemaCacheDuration",
			"Schema Cache Duration", "String", "3600", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "SchemaCacheDuration", "Scope", "Scope", "String", "", "", "", "false", "OAuth", "false", "", "16", "10",
			"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "", "", "", "Scope", "SelectMethod", "Select Method", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "SelectMethod",
			"SetBigStringTryClob", "Set Big String Try Clob", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "SetBigStringTryClob", "SSLCert", "SSL Cert", "String", "", "", "", "false", "", "false", "",
			"", "", "", "", "", "", "MULTILINE", "SSLCert", "SSLEnabledProtocols", "SSL Enabled Protocols", "int", "4032", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "SSLEnabledProtocols", "SupportAccessLinkedMode",
			"Support Access Linked Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "SupportAccessLinkedMode", "SupportNativeDataType", "Support Native Data Type", "boolean", "False", "", "", "false", "",
			"false", "", "", "", "", "", "", "", "", "SupportNativeDataType", "SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"SupportsCatalogsInTableDefinitions", "SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "SupportsSchemasInTableDefinitions",
			"ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "ThrowsKeyNotFound", "TimeStringFormat", "Time String Format", "String", "", "", "", "false", "", "false",
			"", "", "", "", "", "", "", "", "TimeStringFormat", "TransactionAsBatch", "Transaction As Batch", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "TransactionAsBatch", "UID", "UID",
			"String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "UID", "URL", "URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "URL", "UseCacheInAccessLinkedMode",
			"Use Cache In Access Linked Mode", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "UseCacheInAccessLinkedMode", "UseCursorFetch", "Use Cursor Fetch", "String", "", "", "", "false", "", "false", "", "", "99",
			"", "", "", "", "", "UseCursorFetch", "UseInternalSecurityAPI", "Use Internal Security API", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "", "", "UseInternalSecurityAPI", "Username", "Username", "String", "",
			"", "", "false", "", "false", "", "", "", "", "", "", "", "", "Username", "ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "String", "False", "", "", "false", "", "false", "", "", "", "", "", "", "", "",
			"ValidateStoredProcedureParameters", "YearIsDateType", "Year Is Date Type", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "", "", "YearIsDateType"
		};
		// The initializer creates a new array on each call, so a caller may sort or edit the one
		// it gets without changing what the next call returns. Its length is 18 times the number
		// of properties, so dividing the length by 18 gives the property count, and any remainder
		// shows a run of the wrong size.
		return properties;
	}
}
