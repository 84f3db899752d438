package ValvoTo;

/** Messages of the destination databases: formatted with {n} arguments, or made into the error thrown. */
final class MessageFormatter2 {
    private MessageFormatter2() { }

    public static String format(String pattern, Object[] args) {
        return ErrorFactory.format(pattern, args);
    }

    /** The error of a destination, named by its database. */
    public static SqlException createException(String source, String pattern, Object[] args) {
        return ErrorFactory.create(source, pattern, args);
    }

    public static SqlException create(String source, String pattern, Object[] args) {
        return createException(source, pattern, args);
    }
}
