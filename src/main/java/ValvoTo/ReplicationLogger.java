package ValvoTo;

/**
 * Lookups over statement parameters.
 */
public class ReplicationLogger {
    /** The parameter with this name, ignoring case and a leading @; null when there is none. */
    public static ParamInfo findByName(ItemList params, String name) {
        if (params == null || name == null) return null;
        String want = name.startsWith("@") ? name.substring(1) : name;
        for (ParamInfo p : params) {
            String n = p.getName();
            if (n != null && (n.startsWith("@") ? n.substring(1) : n).equalsIgnoreCase(want)) return p;
        }
        return null;
    }

    public static ParamInfo findParameter(ItemList params, String name) {
        return findByName(params, name);
    }
}
