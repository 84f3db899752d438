package ValvoTo;

import java.util.ArrayList;

/**
 * Collects foreign key columns into one array.
 */
public class ForeignKeyListBuilder {
    private final ArrayList<ForeignKeyInfo> keys = new ArrayList<ForeignKeyInfo>();

    public void add(ForeignKeyInfo key) { keys.add(key); }

    public ForeignKeyInfo[] build() { return keys.toArray(new ForeignKeyInfo[keys.size()]); }
}
