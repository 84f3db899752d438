/*
 * Callback contract with one visit method for each of four node kinds, any of which may throw
 * SqlException.
 */
package ValvoTo;

public interface QueryVisitor
{
  public void visitExpr(PropertyPath e) throws SqlException;

  public void visitNode(SqlNode n) throws SqlException;

  public void visitSource(ColumnNode q) throws SqlException;

  public void visitClause(AbstractRowProcessor q) throws SqlException;
}
