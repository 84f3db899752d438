/*
 * Looks up a list or a keyed string value per module, and reports names.
 */
package ValvoTo;

import java.util.Vector;

public interface ResourceLookup {
    public Vector getList(String moduleId) throws SqlException;

    public String getValue(String moduleId, String key)
            throws SqlException;

    public String getName();

    public String[] getNames();
}
