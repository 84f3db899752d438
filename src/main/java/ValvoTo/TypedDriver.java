package ValvoTo;

/**
 * A database driver that reads and writes its values as text its own way (e.g. its date format).
 */
public interface TypedDriver {
    TypeHandler getTypeHandler();
}
