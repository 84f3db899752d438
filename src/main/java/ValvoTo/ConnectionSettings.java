/*
 * Holds one set of metadata lookup settings: string values kept in their own LoadState holders,
 * plain primitive fields, and public provider and HTTP fields. reset restores the LoadState-backed
 * and primitive settings to their defaults and leaves the public fields alone. clone gives the
 * copy its own LoadState holders, so changes to one object do not reach the other's string
 * settings.
 */
package ValvoTo;

public class ConnectionSettings implements Cloneable {
  /**
   * These are the defaults reset uses. limit takes LONG_DEFAULT, so an unset limit reads as -1.
   * scale is reset to -1 and timestamp to 0 directly rather than through these constants.
   */
  private static final boolean BOOL_DEFAULT = false;
  private static final int INT_DEFAULT = 0;
  private static final long LONG_DEFAULT = -1L;

  /**
   * Only setDirty and reset change this flag; none of the other setters mark the object dirty.
   */
  private boolean dirty;

  /**
   * Each string setting lives in its own LoadState: the getters and setters pass through get and
   * set, and reset calls clear on each.
   */
  private LoadState catalog;
  private LoadState schema;
  private LoadState table;
  private LoadState tableType;
  private LoadState remarks;
  private LoadState columnName;
  private LoadState typeName;
  private LoadState dataType;
  
  private long timestamp;
  
  private LoadState prefix;
  private LoadState suffix;
  private LoadState owner;
  private LoadState alias;
  private boolean enabled;
  private boolean nullable;
  private int size;
  private int scale;
  
  private LoadState pattern;
  private LoadState filter;
  private long limit; 
  private LoadState order;
  private boolean strict;
  private LoadState hint;
  private int count;

  /**
   * HTTP settings of remote feed calls (RemoteFeedCall), as given: names or numeric codes, null
   * when unset. reset leaves them.
   */
  public String ssl, user, password, domain, port, authScheme, authMode, proxyType;
    
  /**
   * Every LoadState holder must exist before reset runs, because reset calls clear on each one.
   */
  public ConnectionSettings() {
    catalog = new LoadState();
    schema = new LoadState();
    table = new LoadState();
    tableType = new LoadState();
    remarks = new LoadState();
    columnName = new LoadState();
    typeName = new LoadState();
    dataType = new LoadState();
    
    alias = new LoadState();
  	prefix = new LoadState();
    suffix = new LoadState();
    owner = new LoadState();
    
    pattern = new LoadState();
    filter = new LoadState();
    order = new LoadState();
    hint = new LoadState();
    
    reset();
  }
  
  /**
   * Afterwards dirty and the boolean settings are false, size and count are 0, timestamp is 0, and
   * scale and limit are -1. The public fields keep their values.
   */
  public void reset() {
    dirty = BOOL_DEFAULT;
    timestamp = 0L;
    
    enabled = BOOL_DEFAULT;
    nullable = BOOL_DEFAULT;
    size = INT_DEFAULT;
    scale = -1;
    
    limit = LONG_DEFAULT;
    strict = BOOL_DEFAULT;
    
    count = INT_DEFAULT;
    
    catalog.clear();
    schema.clear();
    table.clear();
  	tableType.clear();
 	  remarks.clear();
    columnName.clear();
    typeName.clear();
 	  dataType.clear();
    
 	  prefix.clear();
    suffix.clear();
    owner.clear();
    alias.clear();
    
    pattern.clear();
    filter.clear();
    order.clear();
    hint.clear();
  }
  
  public String getCatalog() {
    return catalog.get();
  }
  
  public void setCatalog(String value) {
    catalog.set(value);
  }
  
  public String getSchema() {
    return schema.get();
  }
  
  public void setSchema(String value) {
  	schema.set(value);
  }
  
  public boolean isDirty() {
  	return dirty;
  }
   
  public void setDirty(boolean value) {
  	dirty = value;
  }

  public String getTable() {
    return table.get();
  }
  
  public void setTable(String value) {
    table.set(value);
  }

  public String getTableType() {
    return tableType.get();
  }

  public void setTableType(String value) {
    tableType.set(value);
  }

  public String getRemarks() {
    return remarks.get();
  }

  public void setRemarks(String value) {
    remarks.set(value);
  }

  public String getColumnName() {
    return columnName.get();
  }

  public void setColumnName(String value) {
    columnName.set(value);
  }

  public String getTypeName() {
    return typeName.get();
  }

  public void setTypeName(String value) {
    typeName.set(value);
  }

  public String getDataType() {
    return dataType.get();
  }

  public void setDataType(String value) {
    dataType.set(value);
  }
   
  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long value) {
    timestamp = value;
  }
  
  public String getPrefix() {
    return prefix.get();
  }

  public void setPrefix(String value) {
    prefix.set(value);
  }

  public String getSuffix() {
    return suffix.get();
  }

  public void setSuffix(String value) {
    suffix.set(value);
  }
  
  public String getOwner() {
    return owner.get();
  }

  public void setOwner(String value) {
    owner.set(value);
  }

  public String getAlias() {
    return alias.get();
  }

  public void setAlias(String value) {
    alias.set(value);
  }   
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public void setEnabled(boolean value) {
    enabled = value;
  }  
  
  public boolean isNullable() {
    return nullable;
  }
  
  public void setNullable(boolean value) {
    nullable = value;
  }
    
  public int getSize() {
    return size;
  }

  public void setSize(int value) {
    size = value;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int value) {
    scale = value;
  }
  
  public String getPattern() {
    return pattern.get();
  }

  public void setPattern(String value) {
    pattern.set(value);
  }
  
  public String getFilter() {
    return filter.get();
  }

  public void setFilter(String value) {
    filter.set(value);
  }
  
  public long getLimit() {
    return limit;
  }

  public void setLimit(long value) {
    limit = value;
  }
  
  public String getOrder() {
    return order.get();
  }

  public void setOrder(String value) {
    order.set(value);
  }
  
  public boolean isStrict() {
    return strict;
  }
  
  public void setStrict(boolean value) {
    strict = value;
  }
  
  public String getHint() {
  	return hint.get();
  }

  public void setHint(String value) {
  	hint.set(value);
  }
  
  public int getCount() {
    return count;
  }

  public void setCount(int value) {
    count = value;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields one by one, so the String fields and the requiredProperties array
    // are shared with the original. Each LoadState is replaced below.
    ConnectionSettings copy = (ConnectionSettings) super.clone();
    copy.catalog = copyOf(catalog);
    copy.schema = copyOf(schema);
    copy.table = copyOf(table);
    copy.tableType = copyOf(tableType);
    copy.remarks = copyOf(remarks);
    copy.columnName = copyOf(columnName);
    copy.typeName = copyOf(typeName);
    copy.dataType = copyOf(dataType);
    copy.prefix = copyOf(prefix);
    copy.suffix = copyOf(suffix);
    copy.owner = copyOf(owner);
    copy.alias = copyOf(alias);
    copy.pattern = copyOf(pattern);
    copy.filter = copyOf(filter);
    copy.order = copyOf(order);
    copy.hint = copyOf(hint);
    return copy;
  }   

  /**
   * Only the value reported by get is carried into a new holder, so later set calls on either
   * object do not affect the other.
   */
  private static LoadState copyOf(LoadState source) {
    LoadState result = new LoadState();
    result.set(source.get());
    return result;
  }

  // What a destination provider offers (MySqlDataContext.getProperties fills these).
  public boolean supportsCatalogs, supportsSchemas, supportsTempTables, supportsTableLocks, supportsUpsert, supportsBatch;
  /** Names of the connection properties that must be given to connect. */
  public String[] requiredProperties = new String[0];
}
