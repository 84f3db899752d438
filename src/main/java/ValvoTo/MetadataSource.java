/*
 * Declares what a query's metadata source exposes, with no code of its own: availability, and
 * property paths kept per integer key. It also covers nodes, either loaded with loadNodes or read
 * back with getNodes and getExtraNodes, and columns per name. Limit, offset and DISTINCT settings,
 * handler dispatchers per InsertNode, and close complete it. Several getters pair with a setter,
 * and the operations that load, resolve or build declare throws Exception.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public interface MetadataSource {

    public abstract boolean isAvailable();

    /**
     * Paths are read per integer key and replaced under the same key through setPaths.
     */
    public abstract List<PropertyPath> getPaths(int i);

    public abstract List<Node> loadNodes() throws Exception;

    public abstract List<Node> getNodes();

    public abstract List<Node> getExtraNodes();

    public abstract int getCount();

    public abstract SessionContext2 getSessionContext() throws Exception;

    public abstract List<BaseColumnNode> getColumns(String s) throws Exception;

    public abstract void setRange(int i, int j) throws Exception;

    public abstract AxisPlan resolve(PropertyPath ref, int j) throws Exception;

    public abstract NameParser[] getParsers(boolean flag, PropertyPath ref, ConnectionContext2 context) throws Exception;

    public abstract ItemList getItems(PropertyPath ref);

    public abstract InsertNode buildInsert(boolean flag, PropertyPath ref, ConnectionContext2 context) throws Exception;

    public abstract void setPaths(int i, List<PropertyPath> list);

    public abstract void setAvailable(boolean flag);

    public abstract void setSessionContext(SessionContext2 context);

    public abstract void setEntries(TreeMap<String, TableColumns> treemap, boolean flag);

    public abstract void prepare(boolean flag, boolean flag1, List<PropertyPath> list, Hashtable<String, List<ColumnInfo3>> hashtable, ColumnInfo3[] columns, int j)
            throws Exception;

    public abstract void setLimit(int i);

    public abstract int getLimit();

    public abstract void setOffset(int i);

    public abstract int getOffset();

    public abstract boolean contains(PropertyPath ref);

    /**
     * Dispatchers are stored and looked up per InsertNode, through getDispatcher.
     */
    public abstract void setDispatcher(InsertNode node, HandlerDispatcher dispatcher);

    public abstract HandlerDispatcher getDispatcher(InsertNode node);

    public abstract void setAlias(PropertyPath ref, String s);

    public abstract boolean isExcluded(PropertyPath ref);

    public abstract void setColumns(NodeList<ColumnNode> list);

    /** Whether the query selects DISTINCT rows. */
    public abstract void setDistinct(boolean distinct);

    public abstract boolean isDistinct();

    public abstract void close() throws Exception;
}
