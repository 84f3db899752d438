package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * Base of the crypto components (HashStream, RandomFunction): the owner they were made for, their
 * configuration settings and messages, and the shared byte constants and process-wide FIPS switch.
 * The FIPS flag is read under several names; setFips keeps them equal.
 */
public class Bytes {
    public static final byte[] EMPTY = new byte[0];
    protected static final byte[] emptyBytes = EMPTY;
    /** SFTP path names are UTF-8 unless the server says otherwise. */
    public static final byte[] defaultPathEncoding = "UTF-8".getBytes(StandardCharsets.US_ASCII);
    /** The local line separator, announced to SFTP clients as the newline. */
    public static final byte[] defaultNewline = System.lineSeparator().getBytes(StandardCharsets.US_ASCII);

    /** True when only FIPS-approved algorithms and the FIPS implementations may be used. */
    public static volatile boolean fipsCompliant;
    public static volatile boolean isFipsEnabled;
    public static volatile boolean useFipsApi;
    public static volatile boolean bu;

    /** The object the component was made for. */
    protected final Object owner;

    public Bytes(Object owner) {
        this.owner = owner;
    }

    public static void setFips(boolean on) {
        fipsCompliant = on;
        isFipsEnabled = on;
        useFipsApi = on;
        bu = on;
    }

    /**
     * Reads (name only) or sets (Name=Value) a configuration setting; the base knows
     * UseFIPSCompliantAPI. Sets return "".
     */
    protected String getAttribute(ConnectionSetting setting) throws SftpException {
        if (!setting.nameEquals("UseFIPSCompliantAPI")) {
            throw new SftpException(201, "Unknown configuration setting: " + setting.getName() + ".");
        }
        if (setting.isFlagOnly()) {
            return useFipsApi ? "True" : "False";
        }
        setFips(setting.getBooleanValue());
        return "";
    }

    protected String getVariable(ConnectionSetting setting) throws SftpException {
        return getAttribute(setting);
    }

    /** A message of the component at a log level; subclasses pass it to their listener. */
    public void notifyMessage(int logLevel, String msg) {
    }
}
