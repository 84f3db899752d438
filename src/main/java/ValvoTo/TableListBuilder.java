package ValvoTo;

import java.util.ArrayList;

/**
 * Collects tables from several lookups into one array.
 */
public class TableListBuilder {
    private final ArrayList<TableInfo> tables = new ArrayList<TableInfo>();

    public void add(TableInfo[] list) {
        if (list != null) for (TableInfo t : list) tables.add(t);
    }

    public TableInfo get(int index) { return tables.get(index); }

    public int size() { return tables.size(); }

    public TableInfo[] build() { return tables.toArray(new TableInfo[tables.size()]); }

    public TableInfo[] getTables() { return build(); }
}
