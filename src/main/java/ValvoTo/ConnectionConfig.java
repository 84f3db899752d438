/*
 * Describes a MySQL JDBC driver through static data: product identifiers, a table of 75 connection
 * properties, name lists that pick out password, sensitive and OAuth properties, the SQL features
 * and comparison operators it reports, and a key-based lookup of provider details.
 * getConnectionProperties lays the table out as one flat String array and wraps it in
 * PropertyDefinitions. The name arrays repeat keys from that table, so the two must be edited
 * together. getSupportedFeatures and getComparisonOperators build their values on first call and
 * cache them in static fields, so no setup call is needed before any method. getProviderInfo
 * answers by key, mostly from literals, with a few answers taken from license classes, the running
 * JVM or the mutable productName field.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static apart from the trailing public instance fields, which start as false and
 * an empty array until a caller assigns them. None of the static data reads those fields, so the
 * class serves both as a holder of driver-wide constants and as a small per-instance settings
 * object.
 */
public class ConnectionConfig {
  /**
   * These identifiers are public, static and not final, so any code can reassign them at run time
   * and every later reader sees the new value. buildNumber is separate from the number written
   * into the Version answer of getProviderInfo; changing one leaves the other as it was.
   */
  public static String buildNumber = "8137"; 
  public static String productPackage = "cdata.jdbc.mysql"; 
  public static String productCode = "DMRGV"; 
  /**
   * getProviderInfo returns this field for the Datasource key, reading it at call time, so a
   * reassignment shows up in that answer.
   */
  public static String productName = "MySQL"; 
  public static String urlPrefix = "jdbc:mysql:"; 
  /**
   * The same vendor text is also written literally into the default paths of the
   * OAuthSettingsLocation and Location entries and into getDefaultLocation. Those literals are not
   * built from this field, so changing it does not move them.
   */
  public static String vendorName = "Example Vendor"; 
  public static String vendorWebsite = "www.vendor.example"; 
  public static String copyrightNotice = "All rights reserved."; 
  public static String jarName = "cdata.jdbc.mysql.jar"; 
  
  /**
   * Holds every key whose table entry carries the PASSWORD marker in its tenth string (Password,
   * SSLClientCertPassword, SSHClientCertPassword, SSHPassword, FirewallPassword, ProxyPassword),
   * plus OdaPassword and PWD, which have no entry in the table built by getConnectionProperties.
   * The getter hands out this array itself, so an edit through the returned reference changes it
   * for every caller.
   */
  private static String[] passwordProperties = 
  { "FirewallPassword", "OdaPassword", "Password", "ProxyPassword", "PWD", "SSHClientCertPassword", "SSHPassword", "SSLClientCertPassword" };
  
  /**
   * Same pattern for the SENSITIVE marker: OAuthClientSecret, OAuthAccessToken, OAuthVerifier and
   * SSLClientCert carry it in the table, while OAuthEncryptKey, OEMKey and PLI appear only here.
   * This array and passwordProperties share no name, so getAllSensitiveProperties can join them
   * without producing duplicates.
   */
  private static String[] sensitiveProperties = 
  { "OAuthAccessToken", "OAuthClientSecret", "OAuthEncryptKey", "OAuthVerifier", "OEMKey", "PLI", "SSLClientCert" };
  
  /**
   * Exactly the three keys whose ninth table string is true. The array and the table are kept in
   * step by hand, so adding such a property means editing both.
   */
  private static String[] oauthProperties =
  { "OAuthAccessToken", "OAuthExpiresIn", "OAuthTokenTimestamp" };
  
  /**
   * A one-element subset of oauthProperties that keeps only the token itself, leaving out its
   * lifetime and timestamp companions.
   */
  private static String[] oauthTokenProperties =
  { "OAuthAccessToken" };
  
  /**
   * Stays null until the first getComparisonOperators call, which fills it and keeps it for the
   * life of the class.
   */
  private static String[] comparisonOperators;
  
  /**
   * Null until the first getSupportedFeatures call; null is the only state that makes the getter
   * assign it.
   */
  private static String supportedFeatures;

  /**
   * Builds the whole property table anew on each call: a fresh list is filled in a fixed order,
   * turned into one flat String array and wrapped in a new PropertyDefinitions, so the order of
   * the adds is the order in the array. Entries are grouped by category (Authentication, Azure
   * Authentication, OAuth, SSL, SSH, Firewall, Proxy, Logging, Schema, Miscellaneous). Nothing
   * checks that each group is complete, so one missing or extra add shifts every later entry out
   * of alignment.
   */
  public static PropertyDefinitions getConnectionProperties() {
    // Each property is described by 17 consecutive strings, the last one being its key.
    List cpList = new ArrayList();
    // First entry, read slot by slot: display name, description, value type (String, Boolean or
    // Integer in this table), a comma-separated list of allowed values (empty when any text is
    // accepted), the default value, then the category name that groups entries.
    cpList.add("Auth Scheme");
    cpList.add("The scheme used for authentication. Accepted entries are Password, AzureAD, AzurePassword, AzureMSI.");
    cpList.add("String");
    cpList.add("Password,NTLM,AzureAD,AzurePassword,AzureMSI");
    cpList.add("Password");
    cpList.add("Authentication");
    // Seventh string: true only for Server, Port, User, Password, Database and AzureTenant, and
    // false everywhere else. The eighth string is empty in every entry.
    cpList.add(String.valueOf(false));
    cpList.add("");
    // Ninth string: true only for OAuthAccessToken, OAuthExpiresIn and OAuthTokenTimestamp, the
    // same three names held in oauthProperties. The tenth string after it is either empty or one
    // of the markers PASSWORD and SENSITIVE.
    cpList.add(String.valueOf(false));
    cpList.add("");
    // The eleventh string repeats the key that also closes the entry. The two copies match in
    // every entry here, so renaming a key means changing both.
    cpList.add("AuthScheme");
    // The twelfth and thirteenth strings are numbers kept as text. The thirteenth is shared by a
    // whole category: 1 for Authentication, 4 for Azure Authentication, 10 for OAuth, 20 for SSL,
    // 21 for SSH, 25 for Firewall, 26 for Proxy, 30 for Logging, 35 for Schema and 99 for
    // Miscellaneous. The twelfth rises within a category, for example 1, 3, 4, 5, 6 from
    // AuthScheme to Password.
    cpList.add("1");
    cpList.add("1");
    // The fourteenth string holds a condition, when there is one, written as another key, an
    // equals sign and a comma-separated value list, such as AuthScheme=NTLM. It is empty here.
    cpList.add("");
    // The fifteenth string is RequiredBasic, UnRequiredBasic or empty; the sixteenth is empty in
    // every entry.
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("AuthScheme");
    cpList.add("Server");
    cpList.add("The host name or IP address of the server. Supports cluster servers, for example '192.168.0.1,192.168.0.2'.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Server");
    cpList.add("3");
    cpList.add("1");
    cpList.add("");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("Server");
    cpList.add("Port");
    cpList.add("The port of the MySQL server. Supports cluster servers, for example: '3306, 3307', the number of the port should match with Servers.");
    cpList.add("String");
    cpList.add("");
    cpList.add("3306");
    cpList.add("Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Port");
    cpList.add("4");
    cpList.add("1");
    cpList.add("");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("Port");
    cpList.add("User");
    cpList.add("The MySQL user account used to authenticate.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("User");
    cpList.add("5");
    cpList.add("1");
    // User and Password carry the identical condition string, so both are tied to the same set of
    // AuthScheme values.
    cpList.add("AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("User");
    cpList.add("Password");
    cpList.add("The password used to authenticate the user.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    // Marks this value as a password; each of the six keys with this marker is listed in
    // passwordProperties.
    cpList.add("PASSWORD");
    cpList.add("Password");
    cpList.add("6");
    cpList.add("1");
    cpList.add("AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("Password");
    cpList.add("Database");
    cpList.add("The name of the MySQL database.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Database");
    cpList.add("7");
    cpList.add("1");
    cpList.add("");
    // Database is the first entry marked UnRequiredBasic; the five Authentication entries before
    // it are all RequiredBasic.
    cpList.add("UnRequiredBasic");
    cpList.add("");
    cpList.add("Database");
    cpList.add("Domain");
    cpList.add("The name of the domain for a Windows (NTLM) security login.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Domain");
    cpList.add("8");
    cpList.add("1");
    // Domain, NTLMVersion and IntegratedUser all carry AuthScheme=NTLM, and NTLM is among the
    // allowed values listed for AuthScheme at the top of the table.
    cpList.add("AuthScheme=NTLM");
    cpList.add("UnRequiredBasic");
    cpList.add("");
    cpList.add("Domain");
    cpList.add("NTLM Version");
    cpList.add("The NTLM version.");
    cpList.add("String");
    // Allowed values 1 and 2 with default 1, stored as text like every other slot even though they
    // are numbers.
    cpList.add("1,2");
    cpList.add("1");
    cpList.add("Authentication");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("NTLMVersion");
    // The twelfth string skips from 8 to 10 here and to 13 for UseSSL, so the sequence within a
    // category need not be contiguous.
    cpList.add("10");
    cpList.add("1");
    cpList.add("AuthScheme=NTLM");
    cpList.add("UnRequiredBasic");
    cpList.add("");
    cpList.add("NTLMVersion");
    cpList.add("Integrated User");
    cpList.add("The user that is authenticating to the Windows.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Authentication");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("IntegratedUser");
    cpList.add("11");
    cpList.add("1");
    cpList.add("AuthScheme=NTLM");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("IntegratedUser");
    cpList.add("Use SSL");
    cpList.add("This field sets whether SSL is enabled.");
    // Boolean entries also keep their default as text, here the literal false.
    cpList.add("Boolean");
    cpList.add("");
    cpList.add("false");
    cpList.add("Authentication");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("UseSSL");
    cpList.add("13");
    cpList.add("1");
    cpList.add("");
    cpList.add("UnRequiredBasic");
    cpList.add("");
    cpList.add("UseSSL");
    cpList.add("Azure Tenant");
    cpList.add("The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    // The only entry in its category. It is the one non-Authentication entry whose seventh string
    // is true.
    cpList.add("Azure Authentication");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("AzureTenant");
    cpList.add("20");
    cpList.add("4");
    cpList.add("AuthScheme=AzureAD,AzureServicePrincipal,AzurePassword");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("AzureTenant");
    cpList.add("Initiate OAuth");
    cpList.add("Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.");
    cpList.add("String");
    // Three allowed values with OFF as default; the condition on OAuthAccessToken further down
    // refers back to two of them.
    cpList.add("OFF,GETANDREFRESH,REFRESH");
    cpList.add("OFF");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("InitiateOAuth");
    cpList.add("1");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    // OAuth entries leave the fifteenth string empty, except OAuthClientId and OAuthClientSecret,
    // which are RequiredBasic.
    cpList.add("");
    cpList.add("");
    cpList.add("InitiateOAuth");
    cpList.add("OAuth Client Id");
    cpList.add("The client Id assigned when you register your application with an OAuth authorization server.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("OAuthClientId");
    cpList.add("3");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("OAuthClientId");
    cpList.add("OAuth Client Secret");
    cpList.add("The client secret assigned when you register your application with an OAuth authorization server.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    // SENSITIVE marker; each of the four keys that carry it is listed in sensitiveProperties.
    cpList.add("SENSITIVE");
    cpList.add("OAuthClientSecret");
    cpList.add("4");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("RequiredBasic");
    cpList.add("");
    cpList.add("OAuthClientSecret");
    cpList.add("OAuth Access Token");
    cpList.add("The access token for connecting using OAuth.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    // Ninth string true, matching the first name in oauthProperties and the single name in
    // oauthTokenProperties.
    cpList.add(String.valueOf(true));
    cpList.add("SENSITIVE");
    cpList.add("OAuthAccessToken");
    cpList.add("5");
    cpList.add("10");
    // Unlike the other OAuth conditions, this one names InitiateOAuth rather than AuthScheme, so a
    // condition can point at any property key, not only the scheme.
    cpList.add("InitiateOAuth=REFRESH,OFF");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuthAccessToken");
    cpList.add("OAuth Settings Location");
    cpList.add("The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH. Alternatively, this can be held in memory by specifying a value starting with memory://.");
    cpList.add("String");
    cpList.add("");
    // Java escapes each backslash, so the stored default holds single backslashes. %APPDATA% stays
    // as literal text because nothing in this method expands it.
    cpList.add("%APPDATA%\\Example Vendor\\MySQL Data Provider\\OAuthSettings.txt");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("OAuthSettingsLocation");
    cpList.add("10");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuthSettingsLocation");
    cpList.add("OAuth Verifier");
    cpList.add("The verifier code returned from the OAuth authorization URL.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("SENSITIVE");
    cpList.add("OAuthVerifier");
    cpList.add("30");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuthVerifier");
    cpList.add("OAuth Expires In");
    cpList.add("The lifetime in seconds of the OAuth AccessToken.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    // Ninth string true, matching the second name in oauthProperties; OAuthTokenTimestamp below is
    // the third.
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add("OAuthExpiresIn");
    cpList.add("37");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuthExpiresIn");
    cpList.add("OAuth Token Timestamp");
    cpList.add("The Unix epoch timestamp in milliseconds when the current Access Token was created.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuth");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(true));
    cpList.add("");
    cpList.add("OAuthTokenTimestamp");
    cpList.add("40");
    cpList.add("10");
    cpList.add("AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal");
    cpList.add("");
    cpList.add("");
    cpList.add("OAuthTokenTimestamp");
    cpList.add("SSL Client Cert");
    cpList.add("The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSL");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("SENSITIVE");
    cpList.add("SSLClientCert");
    cpList.add("1");
    cpList.add("20");
    // From the SSL group onward, every entry through the end of the table leaves both the
    // fourteenth and fifteenth strings empty.
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSLClientCert");
    cpList.add("SSL Client Cert Type");
    cpList.add("The type of key store containing the TLS/SSL client certificate.");
    cpList.add("String");
    // Sixteen allowed store types with USER as default. The SSHClientCertType list further down
    // has eighteen, adding P7BBLOB and PPKBLOB in a different order.
    cpList.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
    cpList.add("USER");
    cpList.add("SSL");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSLClientCertType");
    cpList.add("2");
    cpList.add("20");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSLClientCertType");
    cpList.add("SSL Client Cert Password");
    cpList.add("The password for the TLS/SSL client certificate.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSL");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("PASSWORD");
    cpList.add("SSLClientCertPassword");
    cpList.add("3");
    cpList.add("20");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSLClientCertPassword");
    cpList.add("SSL Client Cert Subject");
    cpList.add("The subject of the TLS/SSL client certificate.");
    cpList.add("String");
    cpList.add("");
    // The default subject is a single asterisk, the same default that SSHClientCertSubject uses.
    cpList.add("*");
    cpList.add("SSL");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSLClientCertSubject");
    cpList.add("4");
    cpList.add("20");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSLClientCertSubject");
    cpList.add("SSL Server Cert");
    cpList.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSL");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSLServerCert");
    cpList.add("11");
    cpList.add("20");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSLServerCert");
    cpList.add("SSH Auth Mode");
    cpList.add("The authentication method to be used to log on to an SFTP server.");
    cpList.add("String");
    // Three modes with Password as default. Unlike most lists here, these values are written in
    // mixed case.
    cpList.add("None,Password,Public_Key");
    cpList.add("Password");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHAuthMode");
    cpList.add("1");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHAuthMode");
    cpList.add("SSH Client Cert");
    cpList.add("A certificate to be used for authenticating the user.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHClientCert");
    cpList.add("2");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHClientCert");
    cpList.add("SSH Client Cert Password");
    cpList.add("The password of the SSHClientCert certificate if it has one.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("PASSWORD");
    cpList.add("SSHClientCertPassword");
    cpList.add("3");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHClientCertPassword");
    cpList.add("SSH Client Cert Subject");
    cpList.add("The subject of the SSH client certificate.");
    cpList.add("String");
    cpList.add("");
    cpList.add("*");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHClientCertSubject");
    cpList.add("4");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHClientCertSubject");
    cpList.add("SSH Client Cert Type");
    cpList.add("The type of SSHClientCert certificate.");
    cpList.add("String");
    // Eighteen types with PUBLIC_KEY_FILE as default, where the SSL certificate type defaults to
    // USER.
    cpList.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,XMLBLOB");
    cpList.add("PUBLIC_KEY_FILE");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHClientCertType");
    cpList.add("5");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHClientCertType");
    cpList.add("SSH Server");
    cpList.add("The SSH server.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHServer");
    cpList.add("6");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHServer");
    cpList.add("SSH Port");
    cpList.add("The SSH port.");
    cpList.add("String");
    cpList.add("");
    // SSHPort is typed String with default 22, while FirewallPort and ProxyPort below are typed
    // Integer.
    cpList.add("22");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHPort");
    cpList.add("7");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHPort");
    cpList.add("SSH User");
    cpList.add("The SSH user.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHUser");
    cpList.add("8");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHUser");
    cpList.add("SSH Password");
    cpList.add("The SSH password.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("PASSWORD");
    cpList.add("SSHPassword");
    cpList.add("9");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHPassword");
    cpList.add("SSH Server Fingerprint");
    cpList.add("The SSH server fingerprint.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("SSHServerFingerprint");
    cpList.add("10");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("SSHServerFingerprint");
    cpList.add("Use SSH");
    cpList.add("Whether to tunnel the MySQL connection over SSH. Use SSH.");
    // Boolean with default false. Its twelfth string, 15, is the largest in the SSH group.
    cpList.add("Boolean");
    cpList.add("");
    cpList.add("false");
    cpList.add("SSH");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("UseSSH");
    cpList.add("15");
    cpList.add("21");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("UseSSH");
    cpList.add("Firewall Type");
    cpList.add("The protocol used by a proxy-based firewall.");
    cpList.add("String");
    cpList.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    cpList.add("NONE");
    cpList.add("Firewall");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("FirewallType");
    cpList.add("1");
    cpList.add("25");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("FirewallType");
    cpList.add("Firewall Server");
    cpList.add("The name or IP address of a proxy-based firewall.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Firewall");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("FirewallServer");
    cpList.add("2");
    cpList.add("25");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("FirewallServer");
    cpList.add("Firewall Port");
    cpList.add("The TCP port for a proxy-based firewall.");
    // First Integer entry; its default 0 is still stored as text.
    cpList.add("Integer");
    cpList.add("");
    cpList.add("0");
    cpList.add("Firewall");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("FirewallPort");
    cpList.add("3");
    cpList.add("25");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("FirewallPort");
    cpList.add("Firewall User");
    cpList.add("The user name to use to authenticate with a proxy-based firewall.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Firewall");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("FirewallUser");
    cpList.add("4");
    cpList.add("25");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("FirewallUser");
    cpList.add("Firewall Password");
    cpList.add("A password used to authenticate to a proxy-based firewall.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Firewall");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("PASSWORD");
    cpList.add("FirewallPassword");
    cpList.add("5");
    cpList.add("25");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("FirewallPassword");
    cpList.add("Proxy Auto Detect");
    cpList.add("This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.");
    cpList.add("Boolean");
    cpList.add("");
    // The default is written False with a capital F, while other Boolean entries use false, true
    // or True. The text is stored exactly as given.
    cpList.add("False");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyAutoDetect");
    cpList.add("1");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyAutoDetect");
    cpList.add("Proxy Server");
    cpList.add("The hostname or IP address of a proxy to route HTTP traffic through.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyServer");
    cpList.add("2");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyServer");
    cpList.add("Proxy Port");
    cpList.add("The TCP port the ProxyServer proxy is running on.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("80");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyPort");
    cpList.add("3");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyPort");
    cpList.add("Proxy Auth Scheme");
    cpList.add("The authentication type to use to authenticate to the ProxyServer proxy.");
    cpList.add("String");
    // Six allowed schemes with BASIC as default.
    cpList.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
    cpList.add("BASIC");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyAuthScheme");
    cpList.add("4");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyAuthScheme");
    cpList.add("Proxy User");
    cpList.add("A user name to be used to authenticate to the ProxyServer proxy.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyUser");
    cpList.add("5");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyUser");
    cpList.add("Proxy Password");
    cpList.add("A password to be used to authenticate to the ProxyServer proxy.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("PASSWORD");
    cpList.add("ProxyPassword");
    cpList.add("6");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyPassword");
    cpList.add("Proxy SSL Type");
    cpList.add("The SSL type to use when connecting to the ProxyServer proxy.");
    cpList.add("String");
    cpList.add("AUTO,ALWAYS,NEVER,TUNNEL");
    cpList.add("AUTO");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxySSLType");
    cpList.add("7");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxySSLType");
    cpList.add("Proxy Exceptions");
    // The semicolon-separated format belongs to the value a user supplies. The allowed-values slot
    // stays empty because any text is accepted.
    cpList.add("A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Proxy");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ProxyExceptions");
    cpList.add("10");
    cpList.add("26");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ProxyExceptions");
    cpList.add("Logfile");
    cpList.add("A filepath which designates the name and location of the log file.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Logging");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Logfile");
    cpList.add("1");
    cpList.add("30");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Logfile");
    cpList.add("Verbosity");
    cpList.add("The verbosity level that determines the amount of detail included in the log file.");
    cpList.add("String");
    cpList.add("");
    cpList.add("1");
    cpList.add("Logging");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Verbosity");
    cpList.add("5");
    cpList.add("30");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Verbosity");
    cpList.add("Log Modules");
    cpList.add("Core modules to be included in the log file.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Logging");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("LogModules");
    cpList.add("6");
    cpList.add("30");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("LogModules");
    cpList.add("Max Log File Size");
    cpList.add("A string specifying the maximum size in bytes for a log file (for example, 10 MB).");
    cpList.add("String");
    cpList.add("");
    // The default 100MB carries a unit, and the entry is typed String to match.
    cpList.add("100MB");
    cpList.add("Logging");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("MaxLogFileSize");
    cpList.add("10");
    cpList.add("30");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("MaxLogFileSize");
    cpList.add("Max Log File Count");
    cpList.add("A string specifying the maximum file count of log files.");
    cpList.add("Integer");
    cpList.add("");
    // An Integer default of -1, the same default MaxRows has in the Miscellaneous group.
    cpList.add("-1");
    cpList.add("Logging");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("MaxLogFileCount");
    cpList.add("11");
    cpList.add("30");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("MaxLogFileCount");
    cpList.add("Location");
    cpList.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
    cpList.add("String");
    cpList.add("");
    // Same text as getDefaultLocation returns. The two literals are separate, so both must change
    // together to keep this default equal to the DefaultLocation answer of getProviderInfo.
    cpList.add("%APPDATA%\\Example Vendor\\MySQL Data Provider\\Schema");
    cpList.add("Schema");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Location");
    cpList.add("1");
    cpList.add("35");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Location");
    cpList.add("Browsable Schemas");
    cpList.add("This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Schema");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("BrowsableSchemas");
    cpList.add("2");
    cpList.add("35");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("BrowsableSchemas");
    cpList.add("Tables");
    cpList.add("This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Schema");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Tables");
    cpList.add("3");
    cpList.add("35");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Tables");
    cpList.add("Views");
    cpList.add("Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Schema");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Views");
    cpList.add("4");
    cpList.add("35");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Views");
    cpList.add("Allow User Variables");
    cpList.add("When set to True, user variables (prefixed by an @) can be used in SQL queries.");
    cpList.add("Boolean");
    cpList.add("");
    // Default built with String.valueOf(false), which yields the same text false as the plain
    // literal used in other Boolean entries.
    cpList.add(String.valueOf(false));
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("AllowUserVariables");
    // Miscellaneous entries leave the twelfth string empty and all share 99 as the thirteenth,
    // unlike the numbered groups above.
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("AllowUserVariables");
    cpList.add("Batch Size");
    cpList.add("The maximum size of each batch operation to submit.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("0");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("BatchSize");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("BatchSize");
    cpList.add("Characterset");
    cpList.add("The default client character set used by the provider. For example, 'utf8'.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Characterset");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Characterset");
    cpList.add("Connection Life Time");
    cpList.add("The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("0");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ConnectionLifeTime");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ConnectionLifeTime");
    cpList.add("Connect On Open");
    cpList.add("This property specifies whether to connect to the MySQL when the connection is opened.");
    cpList.add("Boolean");
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ConnectOnOpen");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ConnectOnOpen");
    cpList.add("Max Rows");
    cpList.add("Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("-1");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("MaxRows");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("MaxRows");
    cpList.add("Other");
    cpList.add("These hidden properties are used only in specific use cases.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Other");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Other");
    cpList.add("Pool Idle Timeout");
    cpList.add("The allowed idle time for a connection before it is closed.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("60");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("PoolIdleTimeout");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("PoolIdleTimeout");
    cpList.add("Pool Max Size");
    cpList.add("The maximum connections in the pool.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("100");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("PoolMaxSize");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("PoolMaxSize");
    cpList.add("Pool Min Size");
    cpList.add("The minimum number of connections in the pool.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("1");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("PoolMinSize");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("PoolMinSize");
    cpList.add("Pool Wait Time");
    cpList.add("The max seconds to wait for an available connection.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("60");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("PoolWaitTime");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("PoolWaitTime");
    cpList.add("Query Passthrough");
    cpList.add("This option passes the query to the MySQL server as is.");
    cpList.add("Boolean");
    cpList.add("");
    // One of two Boolean defaults that start true, the other being ZeroDatesToNull, written True.
    cpList.add("true");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("QueryPassthrough");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("QueryPassthrough");
    cpList.add("Readonly");
    cpList.add("You can use this property to enforce read-only access to MySQL from the provider.");
    cpList.add("Boolean");
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Readonly");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Readonly");
    cpList.add("RTK");
    cpList.add("The runtime key used for licensing.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("RTK");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("RTK");
    cpList.add("Server Time Zone");
    cpList.add("Specify a specific server time zone id of current platform(.Net or Java) by user.");
    cpList.add("String");
    cpList.add("");
    cpList.add("");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ServerTimeZone");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ServerTimeZone");
    cpList.add("Timeout");
    cpList.add("The value in seconds until the connection timeout error is thrown.");
    cpList.add("Integer");
    cpList.add("");
    cpList.add("30");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("Timeout");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("Timeout");
    cpList.add("Use Connection Pooling");
    cpList.add("This property enables connection pooling.");
    cpList.add("Boolean");
    cpList.add("");
    cpList.add("False");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("UseConnectionPooling");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("UseConnectionPooling");
    cpList.add("Zero Dates To Null");
    cpList.add("Whether or not to return Date and DateTime values consisting of all zeros as NULL.");
    cpList.add("Boolean");
    cpList.add("");
    cpList.add("True");
    cpList.add("Miscellaneous");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add(String.valueOf(false));
    cpList.add("");
    cpList.add("ZeroDatesToNull");
    cpList.add("");
    cpList.add("99");
    cpList.add("");
    cpList.add("");
    cpList.add("");
    cpList.add("ZeroDatesToNull");
    // The array has 1275 strings, 75 entries of 17 each, and entry i starts at index 17*i. For
    // example, Password is entry 4: its name is at 68, its PASSWORD marker at 77, the first copy
    // of its key at 78 and the closing key at 84.
    String[] data = (String[])cpList.toArray(new String[cpList.size()]);
    // Only the array is passed on; the list is not kept after the method returns.
    return new PropertyDefinitions(data);
  }

  /**
   * Delegates the name lookup to SettingInfoLookup.find and returns its result unchanged. How
   * unknown names are answered is decided by that method.
   */
  public static SettingInfo lookupSettingInfo(String propertyName) {
    return SettingInfoLookup.find(propertyName);
  }

  /**
   * Returns the shared static array, not a copy.
   */
  public static String[] getPasswordProperties()
  {
    return passwordProperties;
  }

  /**
   * Like getPasswordProperties, returns the static array itself.
   */
  public static String[] getSensitiveProperties()
  {
    return sensitiveProperties;
  }

  public static String[] getAllSensitiveProperties()
  {
    // Builds a new 15-element array on each call. The seven sensitive names fill indexes 0 to 6
    // and the eight password names fill indexes 7 to 14.
    String[] allProperties = new String[sensitiveProperties.length + passwordProperties.length];
    System.arraycopy(sensitiveProperties, 0, allProperties, 0, sensitiveProperties.length);
    // The destination offset equals sensitiveProperties.length, 7, so the password names start
    // right after the last sensitive one. Swapping the two copies without swapping offsets would
    // overwrite entries.
    System.arraycopy(passwordProperties, 0, allProperties, sensitiveProperties.length, passwordProperties.length);
    return allProperties;
  }

  public static String[] getOAuthProperties()
  {
    // The shared static array of three OAuth keys, not a copy.
    return oauthProperties;
  }

  public static String[] getOAuthTokenProperties()
  {
    // The shared one-element array, not a copy.
    return oauthTokenProperties;
  }

  /**
   * Sends the fixed setting UseFIPSCompliantAPI=true to a ComponentConfig created for this call
   * and then discarded, so any lasting effect comes from what config does with it. This class has
   * no matching call that turns the setting off.
   */
  public static void enableFipsMode()
  {
    (new ComponentConfig()).config("UseFIPSCompliantAPI=true");
  }

  /**
   * Returns a comma-separated list of 30 feature names, with a comma after the last one too. The
   * list is cached in the static field after the first call.
   */
  public static String getSupportedFeatures()
  {
    // The check is unsynchronized, so concurrent first callers may each assign the field, but they
    // all store the same literal.
    if (supportedFeatures == null)
    {
      supportedFeatures = "transactions,assignedid,joins,aggs,count,distinct,countdistinct,orderby,offset,limit,like,groupby,having,groupbycollate,groupbynorelation,subqueries,union,unionall,select,insert,update,delete,merge,bulkinsert,bulkupdate,bulkdelete,create,alter,drop,multiplecats,";
    }
    return supportedFeatures;
  }

  public static String[] getComparisonOperators()
  {
    // Builds the array only while the field is still null. Concurrent first calls may each build
    // their own array, and a caller may keep whichever one it received.
    if (comparisonOperators == null)
    {
      // Seventeen operators in a fixed order: the seven symbol forms first, then the word
      // operators, each followed by its NOT or IS NOT counterpart where one exists.
      List op = new ArrayList();
      op.add("=");
      op.add(">");
      op.add("<");
      op.add(">=");
      op.add("<=");
      op.add("<>");
      op.add("!=");
      op.add("LIKE");
      op.add("NOT LIKE");
      op.add("IN");
      op.add("NOT IN");
      op.add("IS NULL");
      op.add("IS NOT NULL");
      op.add("ANY");
      op.add("ALL");
      op.add("EXISTS");
      op.add("NOT EXISTS");
      // Passing a zero-length array lets toArray allocate a String[] of exactly 17 elements.
      comparisonOperators = (String[])op.toArray(new String[0]);
    }

    // Later calls return this same array, so a caller that changes an element changes it for all
    // callers.
    return comparisonOperators;
  }

  /**
   * Matches the key against a fixed chain of names, ignoring case, so version, VERSION and Version
   * give the same answer. The first match returns. A null key never matches, because
   * equalsIgnoreCase returns false for null, and it falls through to the final null like any
   * unlisted key.
   */
  public static String getProviderInfo(String key) {
    if ("Product".equalsIgnoreCase(key))
      return "Example Vendor JDBC Driver for MySQL 2021";
    if ("Edition".equalsIgnoreCase(key))
      return "JDBC";
    // A literal that contains the same build number as buildNumber; the two are not linked.
    if ("Version".equalsIgnoreCase(key))
      return "21.0.8137.0";
    if ("Datasource".equalsIgnoreCase(key))
      return productName;
    // NodeId, License and SNO are answered by the license classes rather than by literals.
    if ("NodeId".equalsIgnoreCase(key))
      return LicenseNative.LIC_GETNODEID();
    if ("HelpURL".equalsIgnoreCase(key))
      return "https://cdn.vendor.example/help/DMG/jdbc/default.htm";
    if ("SKU".equalsIgnoreCase(key))
      return "DMG";
    if ("Lang".equalsIgnoreCase(key))
      return "en";
    if ("License".equalsIgnoreCase(key))
      return LicenseManager.getLicenseDesc();
    if ("Location".equalsIgnoreCase(key))
    {
      // Returns the path of the code source this class was loaded from, such as the jar file.
      // URL.getPath keeps percent escapes, so a space in a directory name comes back as %20.
      return 
        ConnectionConfig.class
        .getProtectionDomain()
        .getCodeSource()
        .getLocation()
        .getPath();
    }
    if ("Environment".equalsIgnoreCase(key))
      return DriverUtils.getSystemProperty("java.version", null);
    // DataSyncVersion and EnterpriseHubVersion both answer Starter.
    if ("DataSyncVersion".equalsIgnoreCase(key))
      return "Starter";
    if ("DataSyncCategory".equalsIgnoreCase(key))
      return "Source,Destination";
    if ("AppCfg".equalsIgnoreCase(key))
      return "CHECK_COLUMN_SUPPORTED";
    // The same path text as the Location default in the property table, returned through
    // getDefaultLocation.
    if ("DefaultLocation".equalsIgnoreCase(key))
      return getDefaultLocation();
    if ("EnterpriseHubVersion".equalsIgnoreCase(key))
      return "Starter";
    if ("RealDB".equalsIgnoreCase(key))
      return "true";
    if ("MarketingCategory".equalsIgnoreCase(key))
      return "database,relational";
    if ("SNO".equalsIgnoreCase(key))
    {
      try {
        // Asks for the serial number with three null arrays. Any Exception is swallowed and
        // reported as null, the same answer an unknown key gets, so a caller cannot tell a failure
        // from an absent value.
        return LicenseManager.getSerialNumber((boolean[])null, (boolean[])null, (int[])null);
      }
      catch (Exception e) {
        return null;
      }
    }

    // Reached by null and by every key not matched above.
    return null;
  }

  public static String getUnusedInfo(int key) {
    // Ignores its argument and returns null for every key.
    return null;
  }

  public static ResultFlags getTelemetry()
  {
    // Returns whatever LicenseManager.getTelemetryInstance gives; nothing is cached here.
    return LicenseManager.getTelemetryInstance();
  }
  
  private static String getDefaultLocation() {
    // Backslashes are escaped as in the property table, and the result keeps %APPDATA% unexpanded.
    return "%APPDATA%\\Example Vendor\\MySQL Data Provider\\Schema";
  }

  // What a destination provider offers (PostgreSqlDataAccess.createConfig fills these).
  public boolean useCatalogs, useSchemas, useProcedures, useTables, supportsTransactions;
  /** The connection properties that name a catalog. */
  public String[] catalogProperties = new String[0];
}
