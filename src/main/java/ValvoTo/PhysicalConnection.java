package ValvoTo;

/**
 * A connection to a server that results are read from.
 */
public abstract class PhysicalConnection {
    public abstract boolean isOpen();

    public abstract Session getSession();
}
