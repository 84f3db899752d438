package ValvoTo;

/**
 * Primary key entries can be read by position or by column name. Each accessor passes through any
 * SqlException from itemAt or itemNamed.
 */
public class ColumnList extends NamedList<PrimaryKeyInfo>
{

    public ColumnList(PrimaryKeyInfo[] aList) {

        super(aList);
    }

    public ColumnList(PrimaryKeyInfo list) {
        super(list);
    }

    /**
     * Starts with no entries.
     */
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

    public PrimaryKeyInfo getPrimaryKey(int i) throws SqlException{
        return itemAt(i);
    }

    public PrimaryKeyInfo getPrimaryKey(String colName) throws SqlException{
        return itemNamed(colName);
    }

    public short getKeySequence(int i) throws SqlException{
        return itemAt(i).getKeySequence();
    }

    public short getKeySequence(String colName) throws SqlException{
        return itemNamed(colName).getKeySequence();
    }

    public String getCatalogName(int i) throws SqlException{
        return itemAt(i).getCatalogName();
    }

    public String getCatalogName(String colName) throws SqlException{
        return itemNamed(colName).getCatalogName();
    }

    public String getSchemaName(int i) throws SqlException{
        return itemAt(i).getSchemaName();
    }

    public String getSchemaName(String colName) throws SqlException{
        return itemNamed(colName).getSchemaName();
    }

    public String getTableName(int i) throws SqlException{
        return itemAt(i).getTableName();
    }

    public String getTableName(String colName) throws SqlException{
        return itemNamed(colName).getTableName();
    }

    public String getColumnName(int i) throws SqlException{
        return itemAt(i).getColumnName();
    }

    public String getColumnName(String colName) throws SqlException{
        return itemNamed(colName).getColumnName();
    }

    public String getPrimaryKeyName(int i) throws SqlException{
        return itemAt(i).getPrimaryKeyName();
    }

    public String getPrimaryKeyName(String colName) throws SqlException{
        return itemNamed(colName).getPrimaryKeyName();
    }
    
    /**
     * Returns a new array sized to the current item count. Later changes to the list do not show
     * in it.
     */
    public PrimaryKeyInfo[] getPrimaryKeys() {
		return items.toArray(new PrimaryKeyInfo[items.size()]);
	}
}
