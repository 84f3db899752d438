/*
 * SchemaCommand whose schema comes from a SchemaSource instead of the statement. buildPlan ignores
 * its explicit argument and passes source.isExplicit() to super instead.
 */
package ValvoTo;

class MetadataSchemaAdapter extends SchemaCommand {
   private SchemaSource source;

   public MetadataSchemaAdapter(SchemaSource source, DataStatement stmt, CommandContext ctx) {
      super(stmt, ctx);
      this.source = source;
   }

   @Override
   protected InsertNode getSchema(DataStatement stmt) throws Exception {
      return this.source.getSchema();
   }

   @Override
   protected ExecutionPlan buildPlan(Session session, SessionBinding binding, boolean explicit) throws Exception {
      return super.buildPlan(session, binding, this.source.isExplicit());
   }
}
