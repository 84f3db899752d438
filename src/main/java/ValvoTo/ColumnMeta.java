/*
 * Holds metadata for one column: text attributes, each kept in its own LoadState holder, plus
 * flags, display size, scale and a valid flag. Every constructor sets the same defaults
 * (searchable true, every other flag false, display size and scale 0). The constructors differ
 * only in which of name, schema, table name and primary key they fill. Every setter marks the
 * column valid again, except setRemarks, which can clear it.
 */
package ValvoTo;

public class ColumnMeta implements Cloneable {
	/**
	 * Each text attribute has its own holder. Getters return the holder's value and setters store
	 * into it, so an attribute no constructor or setter touches keeps whatever value a new
	 * LoadState starts with.
	 */
	private LoadState label = new LoadState();
	private LoadState tableName = new LoadState();
	private LoadState schemaName = new LoadState();
	private LoadState name = new LoadState();
	private LoadState typeName = new LoadState();
	private LoadState remarks = new LoadState();
	private LoadState collation = new LoadState();
	private LoadState comment = new LoadState();
	private LoadState origin = new LoadState();
	/**
	 * Starts true. Only setRemarks can set it to false, and any other setter resets it to true.
	 */
	private boolean valid = true;
	private boolean signed;
	private int displaySize;
	private boolean primaryKey;
	private boolean unique;
	private boolean searchable;
	private boolean writable;
	private boolean caseSensitive;
	private int scale;

	/**
	 * Searchable is the one flag that defaults to true; every other constructor repeats these same
	 * assignments.
	 */
	public ColumnMeta() {
		this.signed = false;
		this.displaySize = 0;
		this.primaryKey = false;
		this.unique = false;
		this.searchable = true;
		this.writable = false;
		this.scale = 0;
		this.caseSensitive = false;
	}

	public ColumnMeta(String name, String schemaName) {
		this.name.setValue(name);
		this.schemaName.setValue(schemaName);
		this.signed = false;
		this.displaySize = 0;
		this.primaryKey = false;
		this.unique = false;
		this.searchable = true;
		this.writable = false;
		this.scale = 0;
		this.caseSensitive = false;
	}

	public ColumnMeta(String name, String schemaName, String tableName) {
		this.name.setValue(name);
		this.schemaName.setValue(schemaName);
		this.tableName.setValue(tableName);
		this.signed = false;
		this.displaySize = 0;
		this.primaryKey = false;
		this.unique = false;
		this.searchable = true;
		this.writable = false;
		this.scale = 0;
		this.caseSensitive = false;
	}

	/**
	 * Leaves the table name holder unset.
	 */
	public ColumnMeta(String name, String schemaName, boolean primaryKey) {
		this.name.setValue(name);
		this.schemaName.setValue(schemaName);
		this.primaryKey = primaryKey;
		this.signed = false;
		this.displaySize = 0;
		this.unique = false;
		this.searchable = true;
		this.writable = false;
		this.scale = 0;
		this.caseSensitive = false;
	}

	public ColumnMeta(String name, String schemaName, String tableName, boolean primaryKey) {
		this.name.setValue(name);
		this.schemaName.setValue(schemaName);
		this.tableName.setValue(tableName);
		this.primaryKey = primaryKey;
		this.signed = false;
		this.displaySize = 0;
		this.unique = false;
		this.searchable = true;
		this.writable = false;
		this.scale = 0;
		this.caseSensitive = false;
	}

	public boolean isValid() {
		return this.valid;
	}

	public String getLabel() {
		return this.label.getValue();
	}

	public String getTableName() {
		return this.tableName.getValue();
	}

	public String getSchemaName() {
		return this.schemaName.getValue();
	}

	public boolean isSigned() {
		return this.signed;
	}

	public int getDisplaySize() {
		return this.displaySize;
	}

	public String getName() {
		return this.name.getValue();
	}

	public boolean isPrimaryKey() {
		return this.primaryKey;
	}

	public String getRemarks() {
		return this.remarks.getValue();
	}

	public boolean isUnique() {
		return this.unique;
	}

	public boolean isSearchable() {
		return this.searchable;
	}

	public boolean isWritable() {
		return this.writable;
	}

	public int getScale() {
		return this.scale;
	}

	public boolean isCaseSensitive() {
		return this.caseSensitive;
	}

	public String getComment() {
		return this.comment.getValue();
	}

	public String getOrigin() {
		return this.origin.getValue();
	}

	public void setLabel(String label) {
		this.valid = true;
		this.label.setValue(label);
	}

	public void setTableName(String tableName) {
		this.valid = true;
		this.tableName.setValue(tableName);
	}

	public void setSchemaName(String schemaName) {
		this.valid = true;
		this.schemaName.setValue(schemaName);
	}

	public void setSigned(boolean signed) {
		this.valid = true;
		this.signed = signed;
	}

	public void setDisplaySize(int displaySize) {
		this.valid = true;
		this.displaySize = displaySize;
	}

	public void setName(String name) {
		this.valid = true;
		this.name.setValue(name);
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.valid = true;
		this.primaryKey = primaryKey;
	}

	// Only an empty remark keeps the column valid.
	public void setRemarks(String remarks) {
		// A null remark makes lengthOf throw NullPointerException before anything is assigned, so
		// both valid and the stored remark stay unchanged.
		this.valid = lengthOf(remarks) == 0;
		this.remarks.setValue(remarks);
	}

	public void setUnique(boolean unique) {
		this.valid = true;
		this.unique = unique;
	}

	public void setWritable(boolean writable) {
		this.valid = true;
		this.writable = writable;
	}

	/**
	 * caseSensitive has no plain setter; this is the only method that changes it, and only ever to
	 * true.
	 */
	public void setWritableExplicit(boolean writable) {
		this.caseSensitive = true;
		setWritable(writable);
	}

	public void setSearchable(boolean searchable) {
		this.valid = true;
		this.searchable = searchable;
	}

	public void setScale(int scale) {
		this.valid = true;
		this.scale = scale;
	}

	public void setComment(String comment) {
		this.valid = true;
		this.comment.setValue(comment);
	}

	public void setOrigin(String origin) {
		this.valid = true;
		this.origin.setValue(origin);
	}

	public int lengthOf(String value) {
		return value.length();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
