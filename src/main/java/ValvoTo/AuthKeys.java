/*
 * Holds the lower-case key strings used to look up authentication values: credentials, method and
 * roles, an auth token and three header names it may arrive under, allow lists, and an error
 * message and code. The fields are static but not final, so one value is shared by every caller.
 */
package ValvoTo;

class AuthKeys
{
  public static String userKey = "user";
  public static String passwordKey = "password";
  public static String authMethodKey = "authmethod";
  public static String rolesKey = "roles";
  public static String authTokenKey = "authtoken";
  public static String primaryHeaderAuthTokenKey = "x-cdata-authtoken";
  public static String secondaryHeaderAuthTokenKey = "x-rssbus-authtoken";
  public static String tertiaryHeaderAuthTokenKey = "x-arcesb-authtoken";
  public static String scriptKey = "script";
  public static String methodKey = "method";
  public static String ipAddressKey = "ipaddress";
  public static String authTokenFromUrlKey = "authtokenfromurl";
  public static String allowedUsersKey = "allowedusers";
  public static String allowedRolesKey = "allowedroles";
  public static String allowedMethodsKey = "allowedmethods";
  public static String isWebServerUserKey = "iswebserveruser";
  public static String allowKey = "allow";
  public static String errorMessageKey = "errormessage";
  public static String errorCodeKey = "errorcode";
}
