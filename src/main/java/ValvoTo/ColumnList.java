/*
 * Holds primary-key column descriptions as a NamedList of PrimaryKeyInfo. It exposes each field of
 * an entry, looked up by position through itemAt or by column name through itemNamed. It can
 * instead be built around a NodeList of clause columns, and then getItems returns that list rather
 * than the key entries.
 */
package ValvoTo;

public class ColumnList extends NamedList<PrimaryKeyInfo>
{

    public ColumnList(PrimaryKeyInfo[] aList) {

        super(aList);
    }

    public ColumnList(PrimaryKeyInfo list) {
        super(list);
    }

    public ColumnList() {
        super(new PrimaryKeyInfo[0]);
    }

    @Override
    protected String getKey(PrimaryKeyInfo element) {

        return null;
    }

    @Override
    public int compare(PrimaryKeyInfo left, PrimaryKeyInfo right) {

        return 0;
    }

    /**
     * Each accessor pair delegates to itemAt or itemNamed and reads one property of the entry
     * found. Whatever those lookups throw for a bad index or an unknown name reaches the caller
     * unchanged.
     */
    public PrimaryKeyInfo getPrimaryKey(int i) throws SqlException{
        return itemAt(i);
    }

    public PrimaryKeyInfo getPrimaryKey(String colName) throws SqlException{
        return itemNamed(colName);
    }

    public short getKeySequence(int i) throws SqlException{
        return itemAt(i).getKeySeq();
    }

    public short getKeySequence(String colName) throws SqlException{
        return itemNamed(colName).getKeySeq();
    }

    public String getCatalogName(int i) throws SqlException{
        return itemAt(i).getCatalog();
    }

    public String getCatalogName(String colName) throws SqlException{
        return itemNamed(colName).getCatalog();
    }

    public String getSchemaName(int i) throws SqlException{
        return itemAt(i).getSchema();
    }

    public String getSchemaName(String colName) throws SqlException{
        return itemNamed(colName).getSchema();
    }

    public String getTableName(int i) throws SqlException{
        return itemAt(i).getTable();
    }

    public String getTableName(String colName) throws SqlException{
        return itemNamed(colName).getTable();
    }

    public String getColumnName(int i) throws SqlException{
        return itemAt(i).getColumn();
    }

    public String getColumnName(String colName) throws SqlException{
        return itemNamed(colName).getColumn();
    }

    public String getPrimaryKeyName(int i) throws SqlException{
        return itemAt(i).getKeyName();
    }

    public String getPrimaryKeyName(String colName) throws SqlException{
        return itemNamed(colName).getKeyName();
    }
    
    /**
     * Copies the inherited items into a new array sized to the list, so the caller can change the
     * array without touching the list.
     */
    public PrimaryKeyInfo[] getPrimaryKeys() {
		return items.toArray(new PrimaryKeyInfo[items.size()]);
	}

    /** The columns of a statement clause (column expressions), when the list was made from them. */
    private NodeList columns;

    /**
     * Starts from an empty key list through this(), then keeps the given columns, which getItems
     * returns directly.
     */
    public ColumnList(NodeList columns) {
        this();
        this.columns = columns;
    }

    /** The clause's columns, or the key columns when the list holds keys. */
    public NodeList getItems() {
        // When no clause columns were given, a fresh NodeList holding the key entries is built on
        // each call, so adding to the result leaves this list unchanged.
        if (columns != null) return columns;
        NodeList list = new NodeList();
        list.addAll(items);
        return list;
    }
}
