package ValvoTo;

import java.util.List;

/**
 * Class to flatten inner joins contained in select statemetn to WHERE clause. Do nothing if one or more join type 
 * used in the FROM clause is an outer join.
 */
public class InnerJoinFlattener extends ColumnResolver
{

  public InnerJoinFlattener(ColumnResolver parent, List<Exception> exceptions)
  {
       super(parent, exceptions);
  }

  /**
   * Flatten inner joins in a select statement to WHERE clause.
   * 
   * @param aNode Look at this SQLStatement node and do the rewrite.
   * @param ror The metadata provider which provides column information
   * @throws Exception
   */
  @Override
  public void process(SelectStatement aNode, MetadataProvider ror) throws Exception
  {
    // Process both parts of a compound statement.
    if (aNode instanceof CompoundStatement)
    {
      // Each side of a compound statement is rewritten on its own.
      process(((CompoundStatement)aNode).getLeft(), ror);
      process(((CompoundStatement)aNode).getRight(), ror);  
      return;
    }
      
    SelectStatement2 select = (SelectStatement2)aNode;
    // A statement without a FROM table has no joins to flatten.
    if (select.getTableRef() == null)
    {
      return;
    }
    
    /*
     * Always resolve the ColumnRefs of this statement before doing any flatten work if this statement involved.
     */     
    select.accept(new ValvoTo.ColumnVisitor(this, errors, ror));
    
    /*
     * Test whether we can flatten the joins.
     */
    boolean flattenable = true;
    
    NodeList<JoinClause> joins = select.getJoins();
    
    NodeList<TableRef> tables = new NodeList<TableRef>();
    TableRef reference = select.getTableRef();
    // The table list holds new TableRef objects built from the same fields, with two constructor
    // arguments passed as null.
    TableRef rf = new TableRef(reference.getSchema(), reference.getTable(), reference.getName(), reference.getAlias(),
        null,
        reference.getParent(),
        reference.getQuery(),
        null,
        reference.getPolicy(),
        reference.getLimit());
    tables.add(rf);
    
    // joins2[i] holds the condition of the join that brought in tables[i + 1], so the two lists
    // stay offset by one.
    NodeList<AbstractRowProcessor> joins2 = new NodeList<AbstractRowProcessor>();
    for (JoinClause info : joins)
    {
      // A single join that is neither INNER nor NATURAL, or one nested table, aborts the whole
      // rewrite and leaves the statement untouched.
      if ((info.getJoinType() == JoinType.INNER) || (info.getJoinType() == JoinType.NATURAL))
      {
        if (!info.getTable().hasParent())
        {
          TableRef ori = TableRef.of(info.getTable());
          TableRef rf3 = new TableRef(ori.getSchema(), ori.getTable(), ori.getName(), ori.getAlias(),
              null,
              ori.getParent(),
              ori.getQuery(),
              null,
              ori.getPolicy(),
              ori.getLimit());
          tables.add(rf3);
          
          joins2.add(info.getCondition());
        }
        else
        {
          flattenable = false;
          break;
        }
      }
      else
      {
        flattenable = false;
        break;
      }
    }
    
    if (!flattenable)
    {
      return;
    }
    
    /*
     * Break the current WHERE clause to conditions involve equality predicate and other conditions not having equality
     * predicate.
     */
    NodeList<BinaryPredicate> equality_conditions = new NodeList<BinaryPredicate>();
    NodeList<BinaryPredicate> others = new NodeList<BinaryPredicate>();
    ConditionUtil.splitEqualities(aNode.getFilter(), equality_conditions, others);
    
    // A rewrite needs at least two tables and at least one equality predicate in the WHERE clause.
    if ((tables.size() < 2) || (equality_conditions.size() == 0))
    {
      return;
    }
    
    /*
     * Do real work now. Rewrite the join into WHERE clause.
     */
         
    TableRef new_parent = tables.get(0);    
    // Tables 0..i are searched for an equality predicate linking them to tables[i + 1]. The first
    // match is removed from the list and ANDed with the original join condition.
    for(int i = 0; i < tables.size() - 1; i++)
    {
      TableRef right_table = tables.get(i + 1);
      
      AbstractRowProcessor condition = joins2.get(i);
            
      BinaryPredicate join_condition = findMatchingJoinCondition(equality_conditions, 0, i, i + 1, tables);
      
      AbstractRowProcessor entire = (AbstractRowProcessor) ConditionUtil.conjoin(condition, join_condition);
      TableRef new_join = ConditionUtil.attachCondition(new_parent, right_table, JoinType.INNER, false, false, entire);
      // Joins nest to the left. For tables A, B, C the result is (A join B) join C.
      new_parent = new_join;
    }
    
    /*
     * New filter = other conditions + remaining conditions in equality_conditions
     */
    ConditionExpr filter = null;
    // Equalities that no join consumed go back into the filter, which is built as a left-nested
    // AND. If nothing remains, the filter becomes null.
    others.addAll(equality_conditions);
    for(BinaryPredicate e : others)
    {
      if (filter == null)
      {
        filter = e;
      }
      else
      {
        filter = new BinaryExpression(filter, LogicOperator.And, e);
      }
    }
    
    aNode.setParent(new_parent);
    aNode.setFilter(filter);  
  }
  
  /**
   * Search the WHERE clause for a condition joining one of the tables from left_index to right_index with the table
   * at index.
   * @param equality_conditions The search will be done on this condition collection.
   * @param left_index The index of the first table to search from.
   * @param right_index The index of the last table to search.
   * @param index The join index.
   * @param tables The table list of the select statement.
   * @return null if no join condition found, otherwise return the join condition.
   */
  private BinaryPredicate findMatchingJoinCondition(NodeList<BinaryPredicate> equality_conditions, int left_index,
      int right_index, int index, NodeList<TableRef> tables)
  {
    TableRef right_table = tables.get(index);
    
    // Lower table indexes are tried first, so an earlier table wins when several match.
    for(int i = left_index; i <= right_index; i++)
    {
      BinaryPredicate condition = removeMatchingCondition(equality_conditions, tables.get(i) , right_table);
      if (condition != null)
      {
        return condition;
      }
    }
    
    return null;
  }
  
  /**
   * Removes and returns the predicate in the equality conditions that references left_table and right_table,
   * on either side.
   * @param equality_conditions array list of equality predicates.
   * @param left_table the table reference is used to search left side of the predicate.
   * @param right_table table reference is used to search right side of the predicate.
   * @return the predicate that is search for, or null
   */
  private BinaryPredicate removeMatchingCondition(NodeList<BinaryPredicate> equality_conditions,
      TableRef left_table, TableRef right_table )
  {
    // Both sides are cast to ColumnRef, so every predicate in the list must compare two columns.
    // Aliases match in either orientation, and only the first match is removed.
    int idx = -1;
    
    for(int i = 0; i < equality_conditions.size(); i++)
    {
      ColumnRef lft = (ColumnRef) equality_conditions.get(i).getLeft();
      ColumnRef rt = (ColumnRef) equality_conditions.get(i).getRight();
      
      // Check equality: left.table.string == left_table.alias.string.
      PropertyPath l_table = lft.getTable();
      PropertyPath r_table = rt.getTable();
      if (DriverUtils.namesEqual(l_table.getAlias(), left_table.getAlias()))
      {
        // Check equality: right.table.string == right_table.alias.string.
        if (DriverUtils.namesEqual(r_table.getAlias(), right_table.getAlias()))
        {
          idx = i;
          break;
        }
      }
      
      // left.table.string == right_table.string and right.table.string == left_table.string.
      if (DriverUtils.namesEqual(l_table.getAlias(), right_table.getAlias()))
      {
        // Check equality: right.table.string == left_table.string.
        if (DriverUtils.namesEqual(r_table.getAlias(), left_table.getAlias()))
        {
          idx = i;
          break;
        }
      }
    }
    
    BinaryPredicate condition = null;
    if (idx != -1)
    {
      condition = equality_conditions.get(idx);
      equality_conditions.remove(idx);
    }

    return condition;
  }
}
