/*
 * Produces the first GSS-API token of an HTTP Negotiate exchange for the service HTTP@serverName.
 * It may point the JDK's Kerberos settings at a given KDC and realm, then builds the principal. It
 * then either logs in through a Krb5LoginModule with the password or leaves credential lookup to
 * GSS. The token is made inside Subject.doAs when a login took place, otherwise directly. Any
 * exception is appended to log when one is given and rethrown as SftpException.
 */
package ValvoTo;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The first SPNEGO (Kerberos) token of an HTTP Negotiate exchange, made by the JDK's GSS-API. Any
 * failure (no KDC, no ticket) is thrown as SftpException, so callers can fall back to NTLM.
 */
final class NegotiateTokenProvider {
    private NegotiateTokenProvider() {
    }

    public static byte[] getInitialToken(String user, String domain, String password, String serverName, String loginContext,
                                         String kdcAddress, String realmName, boolean useNativeCredentials, StringBuffer log) {
        // Both values are needed; they are set as JVM-wide system properties, so they stay in
        // force for later Kerberos use in the process.
        if (!OsUtils.isNullOrEmpty(kdcAddress) && !OsUtils.isNullOrEmpty(realmName)) {
            System.setProperty("java.security.krb5.kdc", kdcAddress);
            System.setProperty("java.security.krb5.realm", realmName);
        }
        String realm = OsUtils.isNullOrEmpty(realmName) ? domain : realmName;
        // The realm falls back to the domain and is upper-cased: user bob with realm dev gives
        // bob@DEV, and with no realm or domain the principal is just bob.
        String principal = OsUtils.isNullOrEmpty(realm) ? user : user + "@" + realm.toUpperCase();
        try {
            Subject subject = null;
            if (useNativeCredentials || OsUtils.isNullOrEmpty(password)) {
                // With useSubjectCredsOnly false GSS may obtain credentials itself, such as from a
                // native ticket cache, so subject stays null and the action runs without doAs.
                System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            } else {
                // The Configuration below returns this entry for any name, so no JAAS
                // configuration file is needed.
                AppConfigurationEntry krb = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>());
                String name = OsUtils.isNullOrEmpty(loginContext) ? "Negotiate" : loginContext;
                LoginContext lc = new LoginContext(name, null, callbacks -> {
                    for (Object c : callbacks) {
                        if (c instanceof NameCallback) ((NameCallback) c).setName(principal);
                        if (c instanceof PasswordCallback) ((PasswordCallback) c).setPassword(password.toCharArray());
                    }
                }, new Configuration() {
                    @Override
                    public AppConfigurationEntry[] getAppConfigurationEntry(String n) {
                        return new AppConfigurationEntry[]{krb};
                    }
                });
                lc.login();
                subject = lc.getSubject();
            }
            PrivilegedExceptionAction<byte[]> first = () -> {
                GSSManager m = GSSManager.getInstance();
                GSSName target = m.createName("HTTP@" + serverName, GSSName.NT_HOSTBASED_SERVICE);
                GSSContext ctx = m.createContext(target, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
                ctx.requestMutualAuth(true);
                // Empty input asks for the initial token.
                return ctx.initSecContext(new byte[0], 0, 0);
            };
            byte[] token = subject != null ? Subject.doAs(subject, first) : first.run();
            if (log != null) log.append("Kerberos token created for ").append(principal).append(".\r\n");
            return token;
        } catch (Exception e) {
            if (log != null) log.append("Kerberos failed: ").append(e.getMessage()).append("\r\n");
            throw new SftpException(e, 0, "Could not get a Kerberos token: " + e.getMessage());
        }
    }
}
