/*
 * Rewrites the column lists of insert nodes through an alias resolver, recursing into both sides
 * of a JoinNode2 and leaving every other node alone.
 */
package ValvoTo;

import java.util.List;

final class TableRewriteVisitor extends ColumnResolver {

  private final AliasResolver aliasResolver = new AliasResolver();

  public TableRewriteVisitor(ColumnResolver qv, List<Exception> warnings) {
    super(qv, warnings);
  }

  @Override
  public void rewrite(SqlNode name, Context context) throws Exception {

    // A join child that is not an InsertNode also returns here unchanged.
    if (!(name instanceof InsertNode)) {
      return;
    }

    if (name instanceof JoinNode2) {
      JoinNode2 join2 = (JoinNode2) name;
      rewrite(join2.getLeft(), context);
      rewrite(join2.getRight(), context);
    } else {
      NodeList rawNames = name.getColumns();
      for (int i = 0; i < rawNames.size(); i++) {
        ColumnNode cn = name.getColumns().get(i);
        ColumnNode cn2 = (ColumnNode) ConditionUtil.rewriteTree(cn, null, aliasResolver);
        // Only changed columns are replaced in place, and the list is then set back on the node.
        if (cn != cn2) {
          rawNames.set(i, cn2);
        }
      }
      name.setColumns(rawNames);

    } // not a join
  }

}
