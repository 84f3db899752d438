package ValvoTo;

/**
 * A command that reports the schema (the query and its columns) of a statement. Subclasses say
 * which query that is.
 */
abstract class SchemaCommand {
   protected final DataStatement statement;
   protected final CommandContext context;

   protected SchemaCommand(DataStatement statement, CommandContext context) {
      this.statement = statement;
      this.context = context;
   }

   /** The query whose schema is reported for a statement. */
   protected abstract InsertNode getSchema(DataStatement stmt) throws Exception;

   /**
    * The plan of the schema. Asked for explicitly, it is this command's statement's; otherwise it
    * comes from the statement the binding ran, which must be open. The session's planner resolves
    * the plan when it runs, so none is bound here.
    */
   protected ExecutionPlan buildPlan(Session session, SessionBinding binding, boolean explicit) throws Exception {
      if (!explicit && (binding == null || !binding.isOpen()))
         throw new SqlException("SchemaCommand", "No statement has run whose schema could be reported.");
      InsertNode schema = getSchema(explicit ? this.statement : binding);
      if (schema == null)
         throw new SqlException("SchemaCommand", "The statement has no schema to report.");
      return new ExecutionPlan(schema, null, session);
   }
}
