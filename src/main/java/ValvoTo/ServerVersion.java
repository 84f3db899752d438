package ValvoTo;

/** The version of the destination database's server, as its JDBC driver reports it. */
public class ServerVersion {
    public final int major;
    public final int minor;
    public final String text;

    public ServerVersion(int major, int minor, String text) {
        this.major = major;
        this.minor = minor;
        this.text = text;
    }

    @Override
    public String toString() { return text != null ? text : major + "." + minor; }
}
