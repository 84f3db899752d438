package ValvoTo;

/**
 * The type sizes of a connection that sets none of its own.
 */
public class DefaultTypeMapper extends TypeMapper {
    public DefaultTypeMapper(ConnectionProperties4 connection) {
        super(connection, null);
    }
}
