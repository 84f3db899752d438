package ValvoTo;

/** The object the current thread works for, set around a piece of work. */
final class ContextHolder {
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<Object>();

    private ContextHolder() { }

    public static Object current() { return CURRENT.get(); }

    /** Sets the current object and returns the one before it, for restoring. */
    public static Object set(Object context) {
        Object old = CURRENT.get();
        if (context == null) CURRENT.remove(); else CURRENT.set(context);
        return old;
    }
}
