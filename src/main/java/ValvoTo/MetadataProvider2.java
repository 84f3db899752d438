/*
 * Keeps one static default provider shared by every caller, replaced by kind number, boolean flag,
 * provider object or name, and declares the abstract list and lookup operations each provider
 * implements. The hasTable, hasView and hasProcedure checks are built only on the three list
 * operations, so they work for any subclass.
 */
package ValvoTo;

import java.util.List;

abstract class MetadataProvider2 {

    private static MetadataProvider2 defaultProvider = new DefaultProvider();

    /**
     * Uses the class's no-argument constructor through reflection; any exception it raises reaches
     * the caller.
     */
    public static Object newInstanceOf(Class c) throws Exception {
        return c.newInstance();
    }

    public static void setProviderByFlag(boolean flg) {
        // True maps to kind 2, an EmulatedProvider; false maps to kind 1, which falls through to
        // DefaultProvider.
        setProvider(createProvider(flg ? 2 : 1));
    }

    public static boolean isEmulated() {
        return defaultProvider instanceof EmulatedProvider;
    }

    /**
     * A provider instance replaces the default directly; a string selects DefaultProvider when
     * empty or equal to the built-in default name, otherwise a NamedProvider is built from it and
     * a construction failure is rethrown as an SftpException with code 202. Any other argument
     * type leaves the default unchanged.
     */
    public static void setProvider(Object o) {
        if (o instanceof MetadataProvider2) defaultProvider = (MetadataProvider2) o;
        else if (o instanceof String) {
            String s = (String) o;
            if (s == null || s.length() == 0 || StringUtil.equalsIgnoreCase(s, "/n software Default Crypto Provider")) defaultProvider = new DefaultProvider();
            else {
                try {
                    defaultProvider = new NamedProvider(s);
                } catch (Exception ex) {
                    throw new SftpException(ex, 202, "Could not set default crypto provider: " + SftpException.describe(ex));
                }
            }
        }
    }

    public static MetadataProvider2 getProvider() {
        return defaultProvider;
    }

    public static MetadataProvider2 createProvider(int i) {
        if (2 == i) {
            return new EmulatedProvider();
        } else if (3 == i) {
            return new AlternativeProvider();
        } else {
            return new DefaultProvider();
        }
    }

    public abstract String getProviderName();

    public abstract List listTables() throws CommandException;

    public abstract List listViews() throws CommandException;

    public abstract List listProcedures() throws CommandException;

    public abstract KeyGenParams getTable(String str) throws CommandException;

    public abstract HashAlgorithm getView(String str) throws CommandException;

    public abstract HashAlgorithm getProcedure(String str) throws CommandException;

    public abstract CipherEngine getIndexes(String str) throws CommandException;

    public abstract BinarySink getForeignKeys(String str) throws CommandException;

    public abstract ProviderService getProcedureColumns(String str) throws CommandException;

    private boolean containsName(List list, String str) {
        for (int i = 0; i < list.size(); i++) {
            if (CryptoUtils.namesEqual(str, (String) list.get(i))) return true;
        }
        return false;
    }

    /**
     * Any exception while listing is reported as false, so a failing provider looks the same as a
     * missing table.
     */
    public boolean hasTable(String table_name) {
        try {
            return containsName(listTables(), table_name);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasView(String name) {
        try {
            return containsName(listViews(), name);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasProcedure(String name) {
        try {
            return containsName(listProcedures(), name);
        } catch (Exception e) {
            return false;
        }
    }
}
