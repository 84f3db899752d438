/*
 * Runs Kerberos authentication for ssh "gssapi-with-mic". When a password is given it logs in
 * through the JAAS Krb5LoginModule, and otherwise lets JGSS find credentials itself. A GSS context
 * loop then passes tokens through exchangeToken. The MIC of getMicData's bytes is then handed to
 * sendMic. Subclasses supply the transport, and authenticate calls them in this order: onUserName,
 * then exchangeToken until the context is set up, then getMicData and sendMic. Failures other than
 * SftpException are wrapped as SftpException 1030.
 */
package ValvoTo;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Kerberos GSS-API exchange of ssh "gssapi-with-mic" authentication: the callbacks carry the
 * tokens to the server and send the MIC over the session data.
 */
abstract class GssApiAuthenticator {
    /**
     * Called once, after a successful password login.
     */
    public abstract void log(String message);

    /** Sends a token to the server and returns its answer (null ends the exchange). */
    public abstract byte[] exchangeToken(byte[] token);

    /**
     * Receives the principal, "user" or "user@domain", before any Kerberos work starts.
     */
    public abstract void onUserName(String user);

    /**
     * Asked for only once the context is established; its bytes are what the MIC signs.
     */
    public abstract byte[] getMicData();

    /**
     * Receives the MIC token computed over getMicData's bytes.
     */
    public abstract void sendMic(byte[] mic);

    public static void authenticate(GssApiAuthenticator cb, String user, String domain, String password, String servicePrincipal,
                                    String moduleOptions, String realm, String kdc, boolean setKerberosProperties) {
        // These are JVM-wide system properties, set only when both realm and KDC are given, and
        // they stay set for later Kerberos use in the process.
        if (setKerberosProperties && realm != null && !realm.isEmpty() && kdc != null && !kdc.isEmpty()) {
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc);
        }
        String principal = domain == null || domain.isEmpty() ? user : user + "@" + domain;
        cb.onUserName(principal);
        try {
            Subject subject = null;
            if (password != null && !password.isEmpty()) {
                Map<String, String> opts = new HashMap<>();
                // "useTicketCache=true; debug = false" gives two trimmed options; pieces without
                // '=' or starting with it are skipped.
                for (String kv : (moduleOptions == null ? "" : moduleOptions).split(";")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) opts.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
                AppConfigurationEntry krb = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts);
                // Answers the login module's name and password prompts with the principal and the
                // given password.
                LoginContext lc = new LoginContext("ssh", null, callbacks -> {
                    for (Object c : callbacks) {
                        if (c instanceof NameCallback) ((NameCallback) c).setName(principal);
                        if (c instanceof PasswordCallback) ((PasswordCallback) c).setPassword(password.toCharArray());
                    }
                }, new Configuration() {
                    @Override
                    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                        // The one Krb5 entry is returned for any name, so the "ssh" name needs no
                        // JAAS configuration file.
                        return new AppConfigurationEntry[] {krb};
                    }
                });
                lc.login();
                subject = lc.getSubject();
                cb.log("Kerberos login of " + principal + " done.");
            } else {
                // Lets JGSS get credentials by itself, not only from the current Subject, since no
                // login Subject exists in this branch.
                System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            }
            PrivilegedExceptionAction<Void> run = () -> {
                GSSManager m = GSSManager.getInstance();
                Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                // "host/server" becomes "host@server", the service@host form that
                // NT_HOSTBASED_SERVICE expects.
                String spn = servicePrincipal.replaceFirst("/", "@");
                GSSContext ctx = m.createContext(m.createName(spn, GSSName.NT_HOSTBASED_SERVICE), krb5, null, GSSContext.DEFAULT_LIFETIME);
                try {
                ctx.requestMutualAuth(true);
                // Integrity is requested because the MIC sent later relies on it.
                ctx.requestInteg(true);
                byte[] in = new byte[0];
                while (!ctx.isEstablished()) {
                    byte[] out = ctx.initSecContext(in, 0, in.length);
                    // A token goes out when one was produced or the context still needs more; the
                    // server's answer is the next input, starting from the empty array.
                    if (out != null && out.length > 0 || !ctx.isEstablished()) {
                        in = cb.exchangeToken(out);
                        // A null answer is accepted only if the context is already established.
                        if (in == null) {
                            if (ctx.isEstablished()) break;
                            throw new SftpException(1030, "GSS-API exchange ended by the server.");
                        }
                    }
                }
                byte[] data = cb.getMicData();
                // QOP 0 and no privacy: the MIC only signs the data.
                cb.sendMic(ctx.getMIC(data, 0, data.length, new MessageProp(0, false)));
                return null;
                } finally {
                    // The context is disposed of on success and on failure alike.
                    ctx.dispose();
                }
            };
            // After a password login the exchange runs as that Subject, so GSS uses its tickets.
            if (subject != null) Subject.doAs(subject, run); else run.run();
        } catch (SftpException e) {
            // Rethrown as is, so messages from the exchange are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new SftpException(1030, "GSS-API authentication failed: " + SftpException.describe(e));
        }
    }
}
