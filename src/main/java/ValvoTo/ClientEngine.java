/*
 * Signs a user in at a Kerberos KDC through JAAS and obtains service tickets through GSS-API.
 * connect writes a temporary krb5.conf for the realm taken from User, points the JVM at it and
 * runs a Krb5LoginModule login. The LoginContext is kept in login while active is true. execute
 * builds a fresh GSS context under that login's Subject and keeps its first token in data. dispose
 * ends the context first and then logs out.
 */
package ValvoTo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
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
import org.ietf.jgss.Oid;

/**
 * A Kerberos client: connect() signs User in at the KDC on Server:Port (88 by default) with
 * Password, and execute(service) asks for a ticket to a service (ServiceName when none is given),
 * returned as the base64 text of its first GSS-API token; getData() gives the token's bytes. The
 * JDK's Kerberos does the exchanges, with a krb5.conf written for the KDC and the Timeout.
 */
public class ClientEngine {
    /**
     * The GSS-API object identifier of the Kerberos v5 mechanism, passed to createContext so that
     * the token is a Kerberos one.
     */
    private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

    private final ClientListener listener;
    private final Object owner;
    /** Set while the defaults are applied: setActive then changes no connection. */
    boolean initializing;
    private boolean active, enabled;
    /**
     * The setters turn null into "", so connect and execute can call isEmpty and lastIndexOf on
     * these without a null check.
     */
    private String server = "", user = "", password = "", serviceName = "";
    /**
     * Port 88 is the standard Kerberos port and is left out of the kdc line; timeout is written to
     * krb5.conf multiplied by 1000.
     */
    private int port = 88, timeout = 60;
    private LoginContext login;
    private GSSContext context;
    private byte[] data;

    public ClientEngine(ClientListener listener, Object owner) {
        this.listener = listener;
        this.owner = owner;
    }

    public Object getOwner() { return owner; }

    private void log(int level, String message) {
        if (listener != null) listener.log(level, message);
    }

    /**
     * Server, Port, User and Password call this, so changing them while signed in throws unless
     * initializing is set.
     */
    private void checkIdle(String setting) throws SftpException {
        if (active && !initializing) throw new SftpException(setting + " cannot be changed while the client is connected.");
    }

    public boolean isActive() { return active; }

    public void setActive(boolean value) throws SftpException {
        // Does nothing while defaults are being applied or when the state already matches, so
        // setting true twice signs in only once.
        if (initializing || value == active) return;
        if (value) connect();
        else dispose();
    }

    public String getServer() { return server; }

    public void setServer(String value) throws SftpException { checkIdle("Server"); server = value == null ? "" : value; }

    public int getPort() { return port; }

    public void setPort(int value) throws SftpException {
        checkIdle("Port");
        if (value < 0 || value > 65535) throw new SftpException("The port must be between 0 and 65535.");
        port = value;
    }

    public String getUser() { return user; }

    public void setUser(String value) throws SftpException { checkIdle("User"); user = value == null ? "" : value; }

    public String getPassword() { return password; }

    public void setPassword(String value) throws SftpException { checkIdle("Password"); password = value == null ? "" : value; }

    public int getTimeout() { return timeout; }

    public void setTimeout(int value) throws SftpException {
        if (value < 0) throw new SftpException("The timeout must not be negative.");
        timeout = value;
    }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String value) throws SftpException { serviceName = value == null ? "" : value; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) throws SftpException { enabled = value; }

    /** The last token that execute received, or null. */
    public byte[] getData() { return data; }

    /** Signs the user in at the KDC. The realm is the part of User after '@'. */
    public void connect() throws SftpException {
        if (active) return;
        if (!enabled) throw new SftpException("The Kerberos client is not enabled.");
        // The realm is everything after the last '@'. at < 1 rejects a User with no '@' and one
        // such as "@REALM" that has no name before it.
        int at = user.lastIndexOf('@');
        if (server.isEmpty() || at < 1) throw new SftpException("Server and a User of the form name@REALM are required.");
        String realm = user.substring(at + 1);
        try {
            // The file must outlive this call, because the JDK reads it through the system
            // property set below; deleteOnExit removes it when the JVM ends.
            File conf = File.createTempFile("krb5", ".conf");
            conf.deleteOnExit();
            String kdc = server + (port == 88 ? "" : ":" + port);
            // With the default Timeout of 60 this writes kdc_timeout = 60000. udp_preference_limit
            // = 1 makes the JDK reach the KDC over TCP.
            Files.write(conf.toPath(), ("[libdefaults]\n default_realm = " + realm + "\n kdc_timeout = " + (timeout * 1000)
                    + "\n udp_preference_limit = 1\n[realms]\n " + realm + " = {\n  kdc = " + kdc + "\n }\n").getBytes(StandardCharsets.UTF_8));
            // The property is JVM-wide, so the file written by the latest connect is the one the
            // JDK reads.
            System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
            Map<String, String> options = new HashMap<>();
            // refreshKrb5Config makes the login module reload krb5.conf, so the file just written
            // takes effect; principal names the user to sign in.
            options.put("refreshKrb5Config", "true");
            options.put("principal", user);
            // An in-memory JAAS configuration that returns one required Krb5LoginModule entry for
            // any application name.
            Configuration config = new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                }
            };
            log(2, "Signing in " + user + " at " + kdc);
            login = new LoginContext("ClientEngine", new Subject(), callbacks -> {
                for (javax.security.auth.callback.Callback cb : callbacks) {
                    if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
                    else if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(password.toCharArray());
                }
            }, config);
            // active becomes true only after login succeeds. On failure, the catch clears login
            // and active stays false.
            login.login();
            active = true;
            log(2, "Signed in " + user);
        } catch (Exception ex) {
            login = null;
            if (listener != null) listener.logError(1, "Kerberos sign-in failed: " + ex.getMessage());
            throw new SftpException(ex, 0, "Kerberos sign-in of " + user + " failed: " + ex.getMessage());
        }
    }

    /** A ticket to the service (a name such as HTTP@host, or ServiceName when empty), as base64 text. */
    public String execute(String service) throws SftpException {
        begin();
        // A null or empty argument falls back to ServiceName. The name is parsed as a host-based
        // service, in the form service@host.
        String target = service == null || service.isEmpty() ? serviceName : service;
        if (target.isEmpty()) throw new SftpException("No service name is given.");
        try {
            Oid mechanism = new Oid(KRB5_MECHANISM);
            PrivilegedExceptionAction<byte[]> request = () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSName name = manager.createName(target, GSSName.NT_HOSTBASED_SERVICE);
                // Any context from an earlier request is disposed before the new one replaces it.
                endContext();
                context = manager.createContext(name, mechanism, null, GSSContext.DEFAULT_LIFETIME);
                // With mutual authentication off, one initSecContext call yields the token and no
                // reply from the service is processed here.
                context.requestMutualAuth(false);
                return context.initSecContext(new byte[0], 0, 0);
            };
            // doAs runs the request under the signed-in Subject, whose Kerberos credentials the
            // GSS context uses to get the ticket.
            data = Subject.doAs(login.getSubject(), request);
            log(2, "Ticket to " + target + ": " + data.length + " bytes");
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception ex) {
            // Subject.doAs wraps an exception thrown by the action in a PrivilegedActionException,
            // so the cause is unwrapped to report the real error.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw new SftpException(cause, 0, "The ticket to " + target + " was refused: " + cause.getMessage());
        }
    }

    /** Gets ready for requests: signs in when not signed in yet. */
    public void begin() throws SftpException {
        if (!active) connect();
    }

    /** Ends the security context of the last request; the sign-in stays. */
    public void end() throws SftpException {
        endContext();
    }

    private void endContext() throws SftpException {
        if (context == null) return;
        try {
            context.dispose();
        } catch (Exception ex) {
            throw new SftpException(ex, 0, "Ending the security context failed: " + ex.getMessage());
        } finally {
            // Cleared in finally, so a failed dispose still leaves no context behind.
            context = null;
        }
    }

    /** Forgets the last token and its context. */
    public void reset() throws SftpException {
        endContext();
        data = null;
    }

    /** Signs out and forgets the tickets. */
    public void dispose() throws SftpException {
        reset();
        if (login == null) {
            active = false;
            return;
        }
        try {
            login.logout();
            log(2, "Signed out " + user);
        } catch (Exception ex) {
            throw new SftpException(ex, 0, "Signing out failed: " + ex.getMessage());
        } finally {
            // Runs even when logout throws, so the client always ends up inactive.
            login = null;
            active = false;
        }
    }
}
