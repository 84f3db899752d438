package ValvoTo;

/**
 * Receives metadata events: tables, columns, procedure parameters, properties, messages and the
 * status of rows.
 */
public interface DataSink {
    void onTable(String catalog, String schema, String table, String type);

    void onRowStatus(int row, int count, boolean[] flags);

    void onMessage(String code, String text);

    void onColumn(String catalog, String schema, String table, long size, String column, String dataType,
                  String typeName, String defaultValue, String description, boolean nullable, boolean key);

    void onParameter(int index, String name, String type, long size, String mode, String defaultValue,
                     String description);

    void onProperty(String name, String value);
}
