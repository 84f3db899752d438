/*
 * Gives read access to the settings, connection, timeout, catalog, dispatcher, plan, session and
 * root path of a running statement. The column set is the only piece with a setter.
 */
package ValvoTo;

import java.util.HashSet;

public interface SessionContext2 {

   DataStatement getConfig();

   ParamList getConnection();

   int getTimeout();

   PlanContext getCatalog();

   HandlerDispatcher getStatement();

   ParamInfo lookup(String name) throws Exception;

   PropertyPath getRoot();

   ExecutionPlan getPlan();

   SessionState getSession();

   HashSet<PropertyPath> getColumns();

   void setColumns(HashSet<PropertyPath> columns);
}
