package ValvoTo;

/** What a destination dialect offers: the connection properties it reads and how its database is reached. */
public class DialectFeatures {
    /** The connection properties the dialect reads (e.g. "file" for a file database). */
    public String[] propertyNames = new String[0];
    /** The database runs inside this process (an embedded driver). */
    public boolean embedded;
    /** The database is a file or directory on disk. */
    public boolean fileBased;
    /** The database takes a MERGE statement (or the dialect's form of it). */
    public boolean supportsMerge = true;
}
