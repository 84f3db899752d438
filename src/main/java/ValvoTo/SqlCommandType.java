/*
 * Declares the kinds of SQL command as plain constants, with no fields, constructors or methods of
 * its own.
 */
package ValvoTo;

enum SqlCommandType {
    ALTER,
    COM_FIELD_LIST,
    CREATE_USER,
    CREATE_DATABASE,
    CREATE_TABLE,
    DROP,
    DELETE,
    GRANT,
    INSERT,
    REVOKE,
    SHOW_COLUMNS,
    SHOW_TABLES,
    SHOW_OTHERS,
    SELECT,
    SELECT_VARIABLE,
    SET,
    UPSERT,
    UPDATE,
    USE,
    EXEC,
    DESCRIBE,
    OTHERS;
}
