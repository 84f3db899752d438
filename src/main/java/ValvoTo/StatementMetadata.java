/*
 * Read-only view of a statement's execution context, command options, parameter values, custom
 * type map and extra properties.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.List;

public interface StatementMetadata
{
    /**
     * 获取会话上下文。
     */
    public ExecutionContext getContext() ;

    /**
     * 获取执行方式。
     */
    public Command getOptions();

    /**
     * 获取语句参数。
     */
    public List<Object> getParameters();

    /**
     * 自定义类型映射。
     */
    Hashtable<TypeKey, List<Object>> getTypeMap();

	public Hashtable<Object, Object> getProperties();
}
