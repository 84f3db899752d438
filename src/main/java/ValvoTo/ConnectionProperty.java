/*
 * Holds the names of connection settings as string constants, each constant's value spelled
 * exactly as its field name, so readers can pass them to property lookups.
 */
package ValvoTo;

/** Names of the connection settings that the engine reads. */
public final class ConnectionProperty {
    public static final String AllowUpdateKeys = "AllowUpdateKeys";
    public static final String AllowUpdateWithSubQuery = "AllowUpdateWithSubQuery";
    public static final String AllowUpdatesWithoutKey = "AllowUpdatesWithoutKey";
    public static final String BatchOperationMode = "BatchOperationMode";
    public static final String ExternalBulkInfoColumns = "ExternalBulkInfoColumns";

    /**
     * The private constructor keeps the class from being instantiated, since it only serves as a
     * holder of constants.
     */
    private ConnectionProperty() {
    }
}
