/*
 * Wraps a ClientEngine and exposes its settings and operations, turning each checked SftpException
 * into an UncheckedClientException so callers need no throws clause. The wrapper is also the
 * engine's listener: log callbacks go to the MessageLogger when one is set and are dropped
 * otherwise. The constructor applies defaults while the engine's initializing flag is set. After
 * that, settings and connect, execute, begin, end and reset go straight to the engine.
 */
package ValvoTo;

public class StatementWrapper implements ClientListener {
    private ClientEngine inner;
    private MessageLogger logger;

    public StatementWrapper() {
        // Chains to the full constructor with no logger and no owner object.
        this(null);
    }

    public StatementWrapper(MessageLogger messagelogger) {
        this(messagelogger, null);
    }

    public StatementWrapper(MessageLogger messagelogger, Object obj) {
        inner = null;
        logger = null;
        logger = messagelogger;
        // Any SftpException while creating or configuring the engine is discarded rather than
        // thrown to the caller.
        try {
            // Without an owner object, the wrapper passes itself as the second engine argument as
            // well as being the listener.
            inner = new ClientEngine(this, obj == null ? ((Object) (this)) : obj);
            // Defaults are applied while initializing is set and are cleared afterwards: inactive,
            // empty server, user, password and service name, port 88, timeout 60, and disabled.
            inner.initializing = true;
            inner.setActive(false);
            inner.setServer("");
            inner.setPort(88);
            inner.setUser("");
            inner.setPassword("");
            inner.setTimeout(60);
            inner.setServiceName("");
            inner.setEnabled(false);
        } catch (SftpException sftpexception) {
        }
        inner.initializing = false;
    }

    /**
     * Replaces the logger used by the three listener methods; null silences them.
     */
    public void setLogger(MessageLogger messagelogger) {
        logger = messagelogger;
    }

    public byte[] getData() {
        return inner.getData();
    }

    public String getServer() {
        return inner.getServer();
    }

    /**
     * Every setter and operation from here on forwards to the engine and rethrows its
     * SftpException wrapped in UncheckedClientException.
     */
    public void setServer(String s) {
        try {
            inner.setServer(s);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public int getPort() {
        return inner.getPort();
    }

    public void setPort(int i) {
        try {
            inner.setPort(i);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public String getUser() {
        return inner.getUser();
    }

    public void setUser(String s) {
        try {
            inner.setUser(s);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public String getPassword() {
        return inner.getPassword();
    }

    public void setPassword(String s) {
        try {
            inner.setPassword(s);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public int getTimeout() {
        return inner.getTimeout();
    }

    public void setTimeout(int i) {
        try {
            inner.setTimeout(i);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public String getServiceName() {
        return inner.getServiceName();
    }

    public void setServiceName(String s) {
        try {
            inner.setServiceName(s);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public boolean isEnabled() {
        return inner.isEnabled();
    }

    public void setEnabled(boolean flag) {
        try {
            inner.setEnabled(flag);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public void connect() {
        try {
            inner.connect();
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public String execute(String s) {
        try {
            return inner.execute(s);
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public void begin() {
        try {
            inner.begin();
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public void end() {
        try {
            inner.end();
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    public void reset() {
        try {
            inner.reset();
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    /**
     * Unlike the other methods, dispose also handles an engine that was never created.
     */
    public void dispose() {
        try {
            if (inner != null)
                inner.dispose();
        } catch (SftpException sftpexception) {
            throw new UncheckedClientException(sftpexception);
        }
    }

    /**
     * Listener callback from the engine; dropped when no logger is set.
     */
    @Override
    public void log(int i, String s) {
        if (logger != null)
            logger.log(i, s);
    }

    @Override
    public void logFormatted(int i, String s, String s1) {
        if (logger != null)
            logger.logFormatted(i, s, s1);
    }

    @Override
    public void logError(int i, String s) {
        if (logger != null)
            logger.logError(i, s);
    }
}
