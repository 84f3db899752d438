/*
 * Adapts the planner to the MetadataSource interface: each MetadataSource method is a default that
 * forwards to a planner-named abstract method, so an implementer writes only the abstract methods
 * and both sets of names reach the same code. setEnabled and registerColumns add further aliases,
 * through setAvailable and prepare. The availability flag is the read-only flag, so isAvailable
 * and isReadOnly return one value.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * The planner as result builders and row sources use it: a MetadataSource, switched on and off
 * and given the columns of the tables a source reads under the names those callers use. The
 * planner (QueryPlanner) implements it under its own names, to which MetadataSource's are mapped.
 */
public interface QueryContext extends MetadataSource {
    /**
     * Goes through setAvailable, which calls setReadOnly, so enabling sets the read-only flag to
     * true.
     */
    default void setEnabled(boolean enabled) {
        setAvailable(enabled);
    }

    /** Registers columns (by lower-case label and name) for the given tables, from offset on. */
    default void registerColumns(boolean aliasIndexed, boolean rawMode, List<TableRef> tables,
            Hashtable<String, List<ColumnInfo3>> columnsByName, ColumnInfo3[] columns, int offset) throws Exception {
        // The table list is copied into a new ArrayList typed as PropertyPath, which compiles
        // because TableRef is a PropertyPath; the copy, not the caller's list, then reaches
        // resolveAxes through prepare.
        prepare(aliasIndexed, rawMode, new ArrayList<PropertyPath>(tables), columnsByName, columns, offset);
    }

    /**
     * Receives the flag passed to setAvailable and setEnabled; isReadOnly returns it back for
     * isAvailable.
     */
    void setReadOnly(boolean temporary);
    boolean isReadOnly();
    void initGroups(TreeMap<String, ColumnGroup> groups, boolean flag);
    List<Node> getRootNodes() throws Exception;
    int getRootCount();
    int getMaxRows();
    void setMaxRows(int value);
    List<Node> getHeadNodes();
    List<Node> getTailNodes();
    List<PropertyPath> getAxesFor(int index);
    void setAxesFor(int index, List<PropertyPath> axes);
    void initResolver(int flagA, int flagB) throws Exception;
    boolean needsResolution(PropertyPath item);
    void putAlias(PropertyPath item, String value);
    boolean removeAlias(PropertyPath item);
    ItemList resolveAxis(PropertyPath item);
    AxisPlan planAxis(PropertyPath item, int index) throws Exception;
    NameParser[] buildSelectSql(boolean useDistinct, PropertyPath current, ConnectionContext2 connection) throws Exception;
    List<BaseColumnNode> getVisibleNodes(String tableName) throws Exception;
    InsertNode getQueryRowset(boolean useDistinct, PropertyPath current, ConnectionContext2 connection) throws Exception;
    void finishNodes() throws Exception;
    void setContext(SessionContext2 ctx);
    SessionContext2 getContext() throws Exception;
    void setFilters(NodeList<ColumnNode> items);
    void putResultSource(InsertNode node, HandlerDispatcher dispatcher);
    HandlerDispatcher getResultSource(InsertNode node);
    void resolveAxes(boolean aliasIndexed, boolean rawMode, List<PropertyPath> axes, Hashtable<String, List<ColumnInfo3>> indices, ColumnInfo3[] columns, int baseOffset) throws Exception;

    /**
     * Each default below maps one MetadataSource method to its planner counterpart; overriding one
     * of these in an implementation would bypass the planner method for callers using the
     * MetadataSource name.
     */
    @Override default boolean isAvailable() { return isReadOnly(); }
    @Override default void setAvailable(boolean flag) { setReadOnly(flag); }
    @Override default List<PropertyPath> getPaths(int i) { return getAxesFor(i); }
    @Override default void setPaths(int i, List<PropertyPath> list) { setAxesFor(i, list); }
    /**
     * loadNodes may throw because getRootNodes does, while getNodes and getExtraNodes read the
     * head and tail lists without a checked exception.
     */
    @Override default List<Node> loadNodes() throws Exception { return getRootNodes(); }
    @Override default List<Node> getNodes() { return getHeadNodes(); }
    @Override default List<Node> getExtraNodes() { return getTailNodes(); }
    @Override default int getCount() { return getRootCount(); }
    @Override default SessionContext2 getSessionContext() throws Exception { return getContext(); }
    @Override default void setSessionContext(SessionContext2 context) { setContext(context); }
    @Override default List<BaseColumnNode> getColumns(String s) throws Exception { return getVisibleNodes(s); }
    /**
     * setRange hands both ints to initResolver unchanged, as flagA and flagB in that order.
     */
    @Override default void setRange(int i, int j) throws Exception { initResolver(i, j); }
    @Override default AxisPlan resolve(PropertyPath ref, int j) throws Exception { return planAxis(ref, j); }
    @Override default NameParser[] getParsers(boolean flag, PropertyPath ref, ConnectionContext2 context) throws Exception { return buildSelectSql(flag, ref, context); }
    @Override default ItemList getItems(PropertyPath ref) { return resolveAxis(ref); }
    @Override default InsertNode buildInsert(boolean flag, PropertyPath ref, ConnectionContext2 context) throws Exception { return getQueryRowset(flag, ref, context); }
    /**
     * The incoming map is copied into a new TreeMap typed by ColumnGroup, so the planner gets its
     * own map rather than the caller's.
     */
    @Override default void setEntries(TreeMap<String, TableColumns> treemap, boolean flag) { initGroups(new TreeMap<String, ColumnGroup>(treemap), flag); }
    @Override default void prepare(boolean flag, boolean flag1, List<PropertyPath> list, Hashtable<String, List<ColumnInfo3>> hashtable, ColumnInfo3[] columns, int j) throws Exception { resolveAxes(flag, flag1, list, hashtable, columns, j); }
    /**
     * setLimit and getLimit share the max-rows value with setMaxRows and getMaxRows.
     */
    @Override default void setLimit(int i) { setMaxRows(i); }
    @Override default int getLimit() { return getMaxRows(); }
    @Override default boolean contains(PropertyPath ref) { return needsResolution(ref); }
    @Override default void setDispatcher(InsertNode node, HandlerDispatcher dispatcher) { putResultSource(node, dispatcher); }
    @Override default HandlerDispatcher getDispatcher(InsertNode node) { return getResultSource(node); }
    @Override default void setAlias(PropertyPath ref, String s) { putAlias(ref, s); }
    @Override default boolean isExcluded(PropertyPath ref) { return removeAlias(ref); }
    @Override default void setColumns(NodeList<ColumnNode> list) { setFilters(list); }
    /**
     * close ends the planner's work through finishNodes; exceptions from it pass to the caller.
     */
    @Override default void close() throws Exception { finishNodes(); }
}
