/*
 * Holds the string keys that name connection settings, one public static final String per setting,
 * grouped loosely under the section comments. The class has no state and no methods. Other code
 * refers to these constants instead of repeating the key text, so each key's spelling is kept in
 * one place. Each value is a compile-time constant, so Java copies it into every class that reads
 * it, and a changed value reaches those callers only once they are recompiled.
 */
package ValvoTo;

/**
 * Nearly every constant's value is exactly its own field name, so the identifier shows the key
 * text; the two that break this pattern are noted where they appear. Keys mix all-lowercase and
 * mixed-case spellings, and nothing here shows whether lookups compare case, so a new key should
 * copy the spelling the reading code expects.
 */
public class ConnectionProperties3 {

    /**
     * The value repeats the identifier letter for letter, so renaming the field in an IDE changes
     * the Java name but leaves the stored key text as it was unless the literal is edited too.
     */
    public static final String EnabledScriptTypes = "EnabledScriptTypes";
    public static final String PseudoColumns = "PseudoColumns";
    public static final String rtk = "rtk";
    /**
     * server and host are two separate strings, so a value stored under one key is not found by a
     * lookup with the other.
     */
    public static final String server = "server";
    public static final String host = "host";
    /**
     * This is one of several distinct port keys, alongside WebConsolePort, N1QLPort, FirewallPort,
     * ProxyPort, SSHPort, LDAPPort and KerberosKDCPort; each names its own entry.
     */
    public static final String port = "port";
    public static final String database = "database";
    /**
     * url and stsurl are unrelated strings as far as this class goes; one is not a prefix key or
     * alias for the other.
     */
    public static final String url = "url";
    public static final String stsurl = "stsurl";
    public static final String user = "user";
    public static final String password = "password";
    public static final String usesso = "usesso";
    /**
     * UseSSL is mixed case while its neighbours usesso and cookies are lowercase, so code
     * comparing keys case-sensitively must use each spelling exactly as written here.
     */
    public static final String UseSSL = "UseSSL";
    public static final String cookies = "cookies";
    public static final String authscheme = "authscheme";
    public static final String authcookie = "authcookie";
    public static final String accesstoken = "accesstoken";
    /**
     * AccessKey, SecretKey and Region differ from AWSAccessKey, AWSSecretKey and AWSRegion near
     * the end of the class, so the two sets name different entries.
     */
    public static final String AccessKey = "AccessKey";
    public static final String SecretKey = "SecretKey";
    public static final String Region = "Region";
    public static final String folderoption = "folderoption";
    public static final String Group = "Group";
    public static final String LoginType = "LoginType";
    public static final String LoginURL = "LoginURL";
    public static final String PageSize = "PageSize";
    public static final String Domain = "Domain";
    public static final String usesystemsspi = "usesystemsspi";
    public static final String usedisplaynames = "usedisplaynames";
    public static final String createmultilookupidcolumns = "createmultilookupidcolumns";
    public static final String requireservertime = "requireservertime";
    public static final String RowScanDepth = "RowScanDepth";
    public static final String connectionobject = "connectionobject";
    public static final String WebConsolePort = "WebConsolePort";
    public static final String N1QLPort = "N1QLPort";
    public static final String Company = "Company";
    public static final String Configuration = "Configuration";
    public static final String Language = "Language";
    public static final String objectserver = "objectserver";
    public static final String DisableTypeDetection = "DisableTypeDetection";
    public static final String NumberColumnMode = "NumberColumnMode";
    public static final String MaximumRequestRetries = "MaximumRequestRetries";
    public static final String RetryWaitTime = "RetryWaitTime";
    public static final String SeparatorCharacter = "SeparatorCharacter";
    /**
     * The kerberos keys here are lowercase, while the Kerberos keys further down are mixed case,
     * such as KerberosKDC; the two groups do not overlap in text.
     */
    public static final String kerberosspn = "kerberosspn";
    public static final String kerberostoken = "kerberostoken";
    public static final String kerberoskeytabfile = "kerberoskeytabfile";
    public static final String CallbackUrl = "CallbackUrl";
    public static final String OAuthLaunchBrowserCmd = "OAuthLaunchBrowserCmd";
    public static final String UseNTLMv1 = "UseNTLMv1";
    public static final String EnableFIPSMode = "EnableFIPSMode";
    public static final String sharepointedition = "sharepointedition";
    public static final String TypeDetectionScheme = "TypeDetectionScheme";
    public static final String FlattenArrays = "FlattenArrays";
    public static final String FlattenObjects = "FlattenObjects";
    public static final String PeriodsSeparator = "PeriodsSeparator";
    /**
     * The value keeps the unusual capital A of the identifier, so a case-sensitive match needs
     * exactly this spelling.
     */
    public static final String BrowsAbleSchemas = "BrowsAbleSchemas";
    public static final String Tables = "Tables";
    public static final String Views = "Views";
    public static final String Location = "Location";
    public static final String delimiter = "delimiter";
    public static final String IncludeDualTable = "IncludeDualTable";
    public static final String NaturalColumnOrdinal = "NaturalColumnOrdinal";
    public static final String enablemultiplesyncs = "enablemultiplesyncs";

    // Metadata Caching
    public static final String cachemetadata = "cachemetadata";
    /**
     * The singular and plural forms, such as cachemetadatatable and cachemetadatatables, are
     * distinct strings and therefore distinct settings.
     */
    public static final String cachemetadatatable = "cachemetadatatable";
    public static final String cachemetadatatables = "cachemetadatatables";
    public static final String cachemetadatatablecolumns = "cachemetadatatablecolumns";
    public static final String cachemetadataprocedures = "cachemetadataprocedures";
    public static final String cachemetadataprocedureparameters = "cachemetadataprocedureparameters";
    public static final String cachemetadataschema = "cachemetadataschema";
    public static final String cachemetadataschemas = "cachemetadataschemas";
    public static final String cachemetadataindex = "cachemetadataindex";
    public static final String cachemetadataindexes = "cachemetadataindexes";
    public static final String allowcustomfunctions = "allowcustomfunctions";
    public static final String storesuppercaseidentifiers = "storesuppercaseidentifiers";
    public static final String storeslowercaseidentifiers = "storeslowercaseidentifiers";
    public static final String enforceprimarykeys = "enforceprimarykeys";
    public static final String cachetransactionsize = "cachetransactionsize";
    public static final String cachecommandtimeout = "cachecommandtimeout";
    public static final String replaceinvaliddateswithnull = "replaceinvaliddateswithnull";
    public static final String ignoretypeerrors = "ignoretypeerrors";
    /**
     * This lowercase key and SupportEnhancedSQL further down differ only in letter case, so they
     * act as one key only where the lookup ignores case.
     */
    public static final String supportenhancedsql = "supportenhancedsql";
    public static final String preloaddatalocation = "preloaddatalocation";
    public static final String booleancolumnsize = "booleancolumnsize";
    public static final String defaultcolumnsize = "defaultcolumnsize";
    /**
     * The column-size keys for boolean, default, datetime, date and time values are independent
     * strings, so each type's size is set under its own key.
     */
    public static final String datetimecolumnsize = "datetimecolumnsize";
    public static final String datecolumnsize = "datecolumnsize";
    public static final String timecolumnsize = "timecolumnsize";
    public static final String defaultdecimalprecision = "defaultdecimalprecision";
    public static final String defaultdecimalscale = "defaultdecimalscale";
    public static final String defaultdecimaldisplaysize = "defaultdecimaldisplaysize";
    public static final String invariantdecimalstring = "invariantdecimalstring";
    public static final String defaulttimestampscale = "defaulttimestampscale";
    public static final String charset = "charset";            // String
    public static final String enableforeignkeydetection = "enableforeignkeydetection";


    /**
     * catalog and _catalog are different strings; the leading underscore is part of the key text,
     * so the two never collide.
     */
    public static final String catalog = "catalog";            // String
    public static final String _catalog = "_catalog";
    public static final String schema = "schema";
    public static final String profile = "profile";            // String
    public static final String allowreadonlycolumnsinupdate = "allowreadonlycolumnsinupdate";

    public static final String applicationsettings = "applicationsettings";
    public static final String profilesettings = "profilesettings";
    public static final String maxlogfilesize = "maxlogfilesize";
    public static final String maxlogfilecount = "maxlogfilecount";

    /**
     * The underscore-prefixed keys here, like _catalog and _ignore_generateschemafiles, are
     * separate from any unprefixed key with similar letters.
     */
    public static final String _userconnection = "_userconnection";
    public static final String _connection = "_connection";
    public static final String _defaultlocation = "_defaultlocation";

    public static final String autocache = "autocache";
    public static final String offline = "offline";
    public static final String allowupdategrams = "allowupdategrams";

    // Miscellaneous
    public static final String integerprecision = "integerprecision";
    public static final String convertdatetimetogmt = "convertdatetimetogmt";
    public static final String culture = "culture";
    public static final String ClientCulture = "ClientCulture";

    public static final String AllowPreparedStatement = "AllowPreparedStatement";
    /**
     * Only the leading N is upper case in this value, unlike NormalizeQuery and
     * NormalizeBatchStatement, so a case-sensitive lookup must keep this exact form.
     */
    public static final String Normalizeschema = "Normalizeschema";
    public static final String readonly = "readonly";
    public static final String maxprecision = "maxprecision";
    public static final String MaxKeyColumnSize = "MaxKeyColumnSize";
    public static final String MaximumColumnSize = "MaximumColumnSize";
    public static final String ignoretypes = "ignoretypes";

    // Credentials Storage Section
    public static final String OAuthSettingsLocation = "OAuthSettingsLocation";
    /**
     * This and the next constant hold the same text, so code using either field reads and writes
     * the same entry.
     */
    public static final String CredentialsLocation = "CredentialsLocation";
    /**
     * Its value is not its field name, which makes this one of the two exceptions to the
     * name-equals-value pattern.
     */
    public static final String CredentialsLocationAlt = "CredentialsLocation";

    // SSL
    public static final String SSLCert = "SSLCert";
    /**
     * SSLAcceptServerCert and SSLServerCert are distinct keys even though one name contains the
     * other.
     */
    public static final String SSLAcceptServerCert = "SSLAcceptServerCert";
    public static final String SSLServerCert = "SSLServerCert";
    public static final String SSLEnabledProtocols = "SSLEnabledProtocols";

    // Logging
    public static final String Logfile = "Logfile";            // String
    public static final String Logmodules = "Logmodules";          // String
    public static final String Verbosity = "Verbosity";          // String

    // Connectivity/Firewall
    public static final String FirewallServer = "FirewallServer";
    public static final String FirewallType = "FirewallType";
    public static final String FirewallUser = "FirewallUser";
    public static final String FirewallPassword = "FirewallPassword";
    public static final String FirewallPort = "FirewallPort";
    public static final String ProxyAutoDetect = "ProxyAutoDetect";
    public static final String ProxyAuthScheme = "ProxyAuthScheme";
    public static final String ProxySSLType = "ProxySSLType";
    /**
     * ProxyServer and FirewallServer, and likewise the matching User, Password and Port keys, are
     * parallel but separate entries.
     */
    public static final String ProxyServer = "ProxyServer";
    public static final String ProxyUser = "ProxyUser";
    public static final String ProxyPassword = "ProxyPassword";
    public static final String ProxyPort = "ProxyPort";
    public static final String ProxyDomain = "ProxyDomain";
    public static final String ProxyExceptions = "ProxyExceptions";
    /**
     * Timeout is separate from webservertimeout and cachecommandtimeout, so setting one does not
     * set the others through this class.
     */
    public static final String Timeout = "Timeout";

    public static final String HTTPTestFile = "HTTPTestFile";
    public static final String GenerateHTTPTestFile = "GenerateHTTPTestFile";
    public static final String GenerateHTTPTestFileParams = "GenerateHTTPTestFileParams";
    public static final String UseHTTPLight = "UseHTTPLight";
    public static final String UseManagedSecurityAPI = "UseManagedSecurityAPI";
    public static final String UseInternalSecurityAPI = "UseInternalSecurityAPI";
    public static final String UseHTTPKeepAlive = "UseHTTPKeepAlive";
    public static final String RecordToFile = "RecordToFile";
    public static final String OAuthTokenLeaseTime = "OAuthTokenLeaseTime";
    public static final String webservertimeout = "webservertimeout";
    public static final String OEMOAuthSuccess = "OEMOAuthSuccess";
    public static final String OEMOAuthFailure = "OEMOAuthFailure";
    public static final String OEMKey = "OEMKey";
    public static final String PLI = "PLI";
    public static final String OAuthEncryptKey = "OAuthEncryptKey";
    /**
     * The SSLClientCert keys mirror the SSHClientCert keys below in structure, but every string
     * differs, so each set is configured on its own.
     */
    public static final String SSLClientCertType = "SSLClientCertType";
    public static final String SSLClientCert = "SSLClientCert";
    public static final String SSLClientCertPassword = "SSLClientCertPassword";
    public static final String SSLClientCertSubject = "SSLClientCertSubject";
    public static final String UseSSH = "UseSSH";
    public static final String SSHAuthMode = "SSHAuthMode";
    public static final String SSHUser = "SSHUser";
    public static final String SSHPassword = "SSHPassword";
    public static final String SSHServer = "SSHServer";
    public static final String SSHPort = "SSHPort";
    public static final String SSHServerFingerPrint = "SSHServerFingerPrint";
    public static final String SSHClientCertType = "SSHClientCertType";
    public static final String SSHClientCert = "SSHClientCert";
    public static final String SSHClientCertSubject = "SSHClientCertSubject";
    public static final String SSHClientCertPassword = "SSHClientCertPassword";
    /**
     * This mixed-case key and supportenhancedsql above differ only in letter case; see that
     * constant for how they relate.
     */
    public static final String SupportEnhancedSQL = "SupportEnhancedSQL";
    public static final String HideConnectionStringInLog = "HideConnectionStringInLog";
    public static final String MaskSensitiveConnectionProperties = "MaskSensitiveConnectionProperties";
    public static final String TokenStoreContext = "TokenStoreContext";
    public static final String UseGMTForDates = "UseGMTForDates";
    public static final String ReportsGMTTime = "ReportsGMTTime";
    public static final String SourceDatetimeStringFormat = "SourceDatetimeStringFormat";
    public static final String AllowNonKeyColumnInWhereClause = "AllowNonKeyColumnInWhereClause";
    public static final String AllowNormalizeBitAsBool = "AllowNormalizeBitAsBool";
    public static final String BooleanAsBit = "BooleanAsBit";

    public static final String querycache = "querycache";
    /**
     * schemacacheduration and SchemaCachePrefix are separate keys that share no text.
     */
    public static final String schemacacheduration = "schemacacheduration";
    public static final String tempdblocation = "tempdblocation";
    public static final String cachedriver = "cachedriver";
    public static final String cacheprovider = "cacheprovider";
    public static final String cacheconnection = "cacheconnection";
    public static final String providerpath = "providerpath";
    public static final String cachestatusprovider = "cachestatusprovider";
    public static final String cachestatusconnection = "cachestatusconnection";
    public static final String cachelocation = "cachelocation";
    public static final String cachecatalog = "cachecatalog";
    public static final String cacheschema = "cacheschema";
    public static final String cacheoptions = "cacheoptions";
    public static final String cachedbtype = "cachedbtype";
    /**
     * QueryCacheLocation, querycache and cachelocation are three distinct strings; none stands in
     * for another.
     */
    public static final String QueryCacheLocation = "QueryCacheLocation";
    public static final String CacheTolerance = "CacheTolerance";
    public static final String NormalizeQuery = "NormalizeQuery";
    public static final String UpperCaseIdentifiers = "UpperCaseIdentifiers";
    public static final String filename = "filename";
    public static final String CheckPromptMode = "CheckPromptMode";
    public static final String PromptMode = "PromptMode";
    public static final String ReplicateIgnoreDeletedErrors = "ReplicateIgnoreDeletedErrors";
    public static final String ReturnCatalog = "ReturnCatalog";
    public static final String ReturnSchema = "ReturnSchema";
    public static final String ReturnViewsAsTables = "ReturnViewsAsTables";
    public static final String ConnectOnOpen = "ConnectOnOpen";
    public static final String GenerateSchemaFiles = "GenerateSchemaFiles";
    /**
     * The underscore form is a separate key from GenerateSchemaFiles just above, so the two can be
     * set independently.
     */
    public static final String _ignore_generateschemafiles = "_ignore_generateschemafiles";
    public static final String OutputKey = "OutputKey";
    public static final String DateTimeStringFormat = "DateTimeStringFormat";
    public static final String DateStringFormat = "DateStringFormat";
    public static final String TimeStringFormat = "TimeStringFormat";
    public static final String ReplaceInvalidTypesWithNull = "ReplaceInvalidTypesWithNull";
    public static final String ReplicateQueryIndividualRecords = "ReplicateQueryIndividualRecords";
    public static final String KerberosKDC = "KerberosKDC";
    public static final String KerberosKDCPort = "KerberosKDCPort";
    public static final String KerberosRealm = "KerberosRealm";
    public static final String KerberosTicketCache = "KerberosTicketCache";
    public static final String KerberosServiceKDC = "KerberosServiceKDC";
    public static final String KerberosServiceKDCPort = "KerberosServiceKDCPort";
    public static final String KerberosServiceRealm = "KerberosServiceRealm";
    public static final String KerberosUseTCP = "KerberosUseTCP";
    public static final String KerberosEncryptionTypes = "KerberosEncryptionTypes";
    public static final String KerberosIntermediateRealms = "KerberosIntermediateRealms";
    public static final String KerberosIntermediateKDCHosts = "KerberosIntermediateKDCHosts";
    public static final String KerberosIntermediateKDCPorts = "KerberosIntermediateKDCPorts";
    public static final String KerberosForwardable = "KerberosForwardable";
    public static final String saslQop = "saslQop";
    public static final String SearchBase = "SearchBase";
    public static final String DefaultLDAPUser = "DefaultLDAPUser";
    public static final String LDAPPassword = "LDAPPassword";
    public static final String LDAPServer = "LDAPServer";
    public static final String LDAPPort = "LDAPPort";
    public static final String SearchFilter = "SearchFilter";
    public static final String SQLEngineCacheSize = "SQLEngineCacheSize";
    public static final String ReplicateWaitTime = "ReplicateWaitTime";
    public static final String ReplicateTimeCheckColumns = "ReplicateTimeCheckColumns";
    public static final String IncrementalCheckColumns = "IncrementalCheckColumns";
    public static final String DisableAutoCommitInBatch = "DisableAutoCommitInBatch";
    public static final String EscapedSQL = "EscapedSQL";
    public static final String BatchSize = "BatchSize";
    public static final String MinimumDateTime = "MinimumDateTime";
    public static final String MaxThreads = "MaxThreads";
    public static final String CreateTableOnInsert = "CreateTableOnInsert";
    public static final String ThrowsKeyNotFound = "ThrowsKeyNotFound";
    public static final String ValidateStoredProcedureParameters = "ValidateStoredProcedureParameters";
    public static final String QueryPassthrough = "QueryPassthrough";
    public static final String DisableTelemetry = "DisableTelemetry";
    public static final String LogPrefix = "LogPrefix";
    public static final String DefaultDomain = "DefaultDomain";
    public static final String TransportConnectOnOpen = "TransportConnectOnOpen";
    public static final String TransactionAsBatch = "TransactionAsBatch";
    public static final String PreferredDateFormats = "PreferredDateFormats";
    public static final String EnableLooseCriteriaEvaluation = "EnableLooseCriteriaEvaluation";

    public static final String EmptyDateValue = "EmptyDateValue";
    public static final String EnablePowerBICriteriaModifier = "EnablePowerBICriteriaModifier";
    public static final String UseClientSidePaging = "UseClientSidePaging";
    public static final String ShowAPICallColumn = "ShowAPICallColumn";
    /**
     * Unlike almost every other constant, the value is not the field name, so lookups must use
     * this constant rather than the literal text ClientApp.
     */
    public static final String ClientApp = "CDataApp";
    public static final String MaxPacketsToBuffer = "MaxPacketsToBuffer";
    public static final String UserViewsSchemaName = "UserViewsSchemaName";
    public static final String UserDefinedViews = "UserDefinedViews";
    public static final String ProviderPermissions = "ProviderPermissions";
    public static final String EncryptOAuthSettings = "EncryptOAuthSettings";
    public static final String EncryptTempFiles = "EncryptTempFiles";
    public static final String AcceptDateTimeStringFromSource = "AcceptDateTimeStringFromSource";
    public static final String SupportNativeDataType = "SupportNativeDataType";
    /**
     * The Destination, Sync and PreviousSync catalog and schema keys form three pairs of distinct
     * strings.
     */
    public static final String DestinationCatalog = "DestinationCatalog";
    public static final String DestinationSchema = "DestinationSchema";
    public static final String SyncCatalog = "SyncCatalog";
    public static final String SyncSchema = "SyncSchema";
    public static final String PreviousSyncCatalog = "PreviousSyncCatalog";
    public static final String PreviousSyncSchema = "PreviousSyncSchema";
    public static final String SchemaCachePrefix = "SchemaCachePrefix";
    public static final String HideProperties = "HideProperties";
    public static final String KeepRawStringDataTypes = "KeepRawStringDataTypes";
    public static final String UpdateLastResultInfo = "UpdateLastResultInfo";
    public static final String ReportMetadataExceptions = "ReportMetadataExceptions";
    public static final String NormalizeBatchStatement = "NormalizeBatchStatement";
    public static final String ForceMetadataCache = "ForceMetadataCache";
    public static final String CustomizedLog = "CustomizedLog";
    public static final String UseColumnLabelAsColumnName = "UseColumnLabelAsColumnName";
    /**
     * UserDefinedViewsStore is its own key and is not derived from UserDefinedViews, even though
     * the text begins the same way.
     */
    public static final String UserDefinedViewsStore = "UserDefinedViewsStore";

    // Single Sign on
    public static final String SSOProvider = "SSOProvider";
    public static final String SSOLoginUrl = "SSOLoginUrl";
    public static final String SSOExchangeUrl = "SSOExchangeUrl";
    public static final String SSOUser = "SSOUser";
    public static final String SSOPassword = "SSOPassword";
    public static final String SSOProperties = "SSOProperties";

    // Azure
    public static final String AzureAccessKey = "AzureAccessKey";
    public static final String AzureAccount = "AzureAccount";
    public static final String AzureStorageAccount = "AzureStorageAccount";
    public static final String AzureEnvironment = "AzureEnvironment";

    public static final String AzureResource = "AzureResource";
    public static final String AzureTenant = "AzureTenant";
    public static final String AzureUseManagedIdentities = "AzureUseManagedIdentities";
    public static final String AzureSharedAccessSignature = "AzureSharedAccessSignature";

    // AWS
    public static final String AWSAccessKey = "AWSAccessKey";
    public static final String AWSSecretKey = "AWSSecretKey";
    public static final String AWSRegion = "AWSRegion";
    
    public static final String AllowUserVariables = "AllowUserVariables";
}
