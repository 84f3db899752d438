package ValvoTo;

/**
 * Namespace name helpers.
 */
class XmlNames {
    private XmlNames() {
    }

    /** Whether two namespace URIs name the same namespace; null and "" both mean no namespace. */
    static boolean sameNamespace(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
