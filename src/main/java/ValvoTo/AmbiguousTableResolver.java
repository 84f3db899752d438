/*
 * Resolves the table references in a SELECT query, or in each side of a join node, and gives
 * incompletely qualified ones the catalog and schema of the one table the metadata provider
 * returns. rewriteWithTables visits the query first. It then resolves the base table and each
 * joined table in chain order, rebuilds join entries whose table changed, and installs the new
 * base reference on the query. References that hold a parent are resolved by recursing through a
 * temporary SelectQuery.
 */
package ValvoTo;

import java.util.List;

/**
 * Replaces each table reference whose getSchema() or getTable() is null with one built from the single matching
 * Table, and throws when there is more than one match.
 */
public class AmbiguousTableResolver extends SqlVisitor
{
  public AmbiguousTableResolver(SqlVisitor parent, List<Exception> errors)
  {
    super(parent, errors);
  }

  @Override
  public void rewriteWithTables(SqlNode node, MetadataProvider context) throws Exception
  {
    // Any other node kind is left untouched, so only selects and joins reach the resolution steps
    // below.
    if (!(node instanceof SelectQuery) && !(node instanceof JoinNode2)) {
      return;
    }

    if ((node instanceof JoinNode2)) {
      JoinNode2 jn = (JoinNode2)node;
      rewriteWithTables(jn.getLeft(), context);
      rewriteWithTables(jn.getRight(), context);
    }
    else {
      SelectQuery query = (SelectQuery)node;

      // The visit runs before the null-provider check, so it happens even when no resolution
      // follows.
      VisitContext c = new VisitContext(this, sharedErrors, context);
      node.accept(c);

      if (context == null) {
        return;
      }

      TableRef baseTable = query.getTableRef();
      if (baseTable == null) {
        return;
      }

      // Table-function references are never resolved, and neither are the tables joined to them.
      if (baseTable.isTableFunction()) {
        return;
      }
      TableRef updatedBaseTable = resolveTableRef(baseTable, context);
      TableRef updatedTable = updatedBaseTable;

      // Each step takes the join entry of the table resolved last, so the chain runs from the base
      // to the first joined table, then to the second, and so on. Resolved references copy the old
      // join entry, which keeps the chain intact.
      for (JoinInfo joinInfo = updatedTable.getJoinInfo(); joinInfo != null; joinInfo = updatedTable.getJoinInfo())
      {
        TableRef joinedTable = joinInfo.getJoinedTable();
        TableRef updatedJoinedTable = resolveTableRef(joinedTable, context);

        // Identity comparison: an unresolved reference comes back as the same object, so its join
        // entry is kept as is.
        if (updatedJoinedTable != joinedTable) {
          updatedBaseTable = ConditionUtil.replaceCondition(updatedBaseTable, joinInfo, new JoinInfo(joinInfo.getType(), updatedJoinedTable, joinInfo.getCondition(), joinInfo.getUsing(), joinInfo.getHint()));
        }

        updatedTable = updatedJoinedTable;
      }

      query.setParent(updatedBaseTable);
    }
  }

  private TableRef resolveTableRef(TableRef tableCandidate, MetadataProvider context) throws Exception
  {
    // For hasParent() references, the getParent() value is visited through a throwaway SelectQuery. A new TableRef
    // is built only if that visit replaced it.
    if (tableCandidate.hasParent()) {
      SelectQuery query = new SelectQuery(null);
      query.setParent(tableCandidate.getParent());
      query.setSelectExpressions(new NodeList());
      rewriteWithTables(query, context);
      if (tableCandidate.getParent() != query.getTableRef())
      {
        // The rebuilt reference keeps alias and join entry and takes the resolved parent; its
        // catalog, schema and name are null.
        tableCandidate = new TableRef(null, null, null, tableCandidate.getAlias(), tableCandidate.getJoinInfo(), query.getTableRef(), null, null);
      }
    }
    else if ((!tableCandidate.hasQuery()) && ((tableCandidate.getSchema() == null) || (tableCandidate.getTable() == null)))
    {
      Table table = findTableMatch(tableCandidate, context);
      if (table != null) {
        // The match supplies catalog and schema; name, alias and join entry stay from the original
        // reference.
        tableCandidate = new TableRef(table.getCatalog(), table.getSchema(), tableCandidate.getName(), tableCandidate.getAlias(), tableCandidate.getJoinInfo());
      }
    }

    return tableCandidate;
  }

  /**
   * Example: if the first lookup returns no tables, the any-catalog lookup runs; if it returns
   * two, selectTable throws and the fallback is never tried.
   */
  private static Table findTableMatch(TableRef tableCandidate, MetadataProvider context) throws Exception {
    Table[] tables = context.findTables(tableCandidate.getSchema(), tableCandidate.getTable(), tableCandidate.getName());
    Table result = selectTable(tableCandidate, tables);
    if (result != null) {
      return result;
    }
    tables = context.findTablesInAnyCatalog(tableCandidate.getSchema(), tableCandidate.getTable(), tableCandidate.getName());
    result = selectTable(tableCandidate, tables);
    return result;
  }

  private static Table selectTable(TableRef tableCandidate, Table[] tableMatches)
    throws Exception
  {
    // A null or empty array yields null, meaning no match rather than an error.
    if ((tableMatches != null) && (tableMatches.length > 1)) {
      throw ErrorFactory2.createException("Table Ambiguous Exception", "Table '{0}' is ambiguous.", new Object[] { tableCandidate.getDisplayName() });
    }

    Table tableMatch = null;
    if ((tableMatches != null) && (tableMatches.length == 1)) {
      tableMatch = tableMatches[0];
    }
    return tableMatch;
  }
}
