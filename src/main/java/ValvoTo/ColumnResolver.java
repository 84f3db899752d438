/*
 * Qualifies unqualified column references in a select statement with the alias of the single
 * source table that has the column. visit walks join trees and select statements and expands a
 * bare star into one star per source. It then runs a ColumnVisitor over the select list, join
 * conditions, filter, GROUP BY, HAVING and ORDER BY in that order, setting the visitor's clause
 * before each part. The visitor picks the columns to touch in accept, looks them up in
 * resolveColumn and keeps the first lookup error, which visit throws only for aggregate queries.
 * Sources nested under a parent are resolved by visiting a temporary select built around them.
 */
package ValvoTo;

import java.util.Iterator;
import java.util.List;

class ColumnResolver extends SqlVisitor {
   /**
    * Shared filter passed to FunctionNames.collectColumns to gather a statement's source tables;
    * findColumnSource uses it too.
    */
   private static final NoOpFilter columnFinder = new NoOpFilter(true);
   public ColumnResolver(SqlVisitor v, List<Exception> r) {
      super(v, r);
   }

   /**
    * The metadata of a column of table, as a result set reads it. A query rewriter knows no table
    * metadata; the resolvers that result sets use (DefaultColumnResolver) read it.
    */
   public ColumnMetadata resolve(PropertyPath table, ColumnNode column) throws Exception {
      throw new SqlException("ColumnResolver", getClass().getSimpleName() + " reads no column metadata.");
   }

   /**
    * A source without a parent is returned as is. Otherwise a throwaway select with no columns is
    * wrapped around the parent and visited, which resolves the nested sources. If that replaced
    * the parent, a new path with the same name, alias and join handler but the new parent is
    * returned; otherwise t is returned.
    */
   private PropertyPath resolveSubquery(PropertyPath t, Context p) throws Exception {
      if (!t.hasParent()) {
         return t;
      } else {
         SelectStatement2 tmp = new SelectStatement2(null);
         tmp.setColumns(new NodeList<ColumnNode>());
         tmp.setParent(t.getParent());
         this.visit(tmp, p);
         PropertyPath source = tmp.getParent();
         if(source != t.getParent()) {
            PropertyPath result = new PropertyPath(null, null, t.getName(), t.getAlias(), t.getHandler(), source, null, null, null, null);
             return result;
         } else {
             return t;
         }
      }
   }

    @Override
    public void visit(SqlNode n, Context syntax) throws Exception {
        if (!(n instanceof Plan)) {
            return;
        } else if (n instanceof JoinNode2) {
            this.visit(((JoinNode2) n).getLeft(), syntax);
            this.visit(((JoinNode2) n).getRight(), syntax);
        } else {
            n.accept(new VisitContext(this, this.errors, syntax));
            NodeList sources = FunctionNames.collectColumns(n, columnFinder);
            if (sources.size() == 0) {
                return;
            }

            SelectStatement2 q = (SelectStatement2) n;
            NodeList sel = q.getColumns();
            NodeList filter = new NodeList();
            // The visitor starts in the COLUMNS clause with no select items set, so every
            // unqualified column in the select list is accepted.
            ColumnResolver.ColumnVisitor v = this.new ColumnVisitor();
            v.setClause(ClauseType.COLUMNS);
            v.setSchema(syntax);
            v.setSourceColumns(sources);
            // i walks sel while z tracks its current size, which grows as stars are expanded.
            int i = 0;
            int z = q.getColumns().size();

            while (i < z) {
                ColumnNode k = (ColumnNode)sel.get(i);
                // Aliased select items are gathered in filter; later they keep same-named columns
                // in GROUP BY, HAVING and ORDER BY from being qualified.
                if (k.isAliased()) {
                    filter.add(k);
                }

                if (k.getTable() != null) {
                    ++i;
                } else if (k instanceof StarColumnRef) {
                    // replace the unqualified star by one qualified star per source table
                    for(int j = 0; j < sources.size(); ++j) {
                        PropertyPath t = (PropertyPath)sources.get(j);
                        PropertyPath temp = new PropertyPath(t.getAlias());
                        PropertyPath source = temp;
                        sel.add(i + j, new StarColumnRef(source));
                    }
                    // Example: sel [*, a] with sources [t1, t2], i 0 and z 2. The inserts give
                    // [t1.*, t2.*, *, a], removing index 2 drops the old star to leave [t1.*,
                    // t2.*, a], and i becomes 2 with z 3, so a is visited next.
                    int size = sources.size();
                    sel.remove(i + size);
                    z = z - 1;
                    i += size;
                    z += size;
                } else {
                    // Any other item is rewritten by the visitor and stored back only when a new
                    // node comes out.
                    ColumnNode expression = (ColumnNode) ConditionUtil.rewriteTree(k, null, v);
                    if(k != expression) {
                        sel.set(i, expression);
                    }
                    ++i;
                }
            }

            NodeList settings = filter;
            // From here on the visitor knows the aliased select items, which matters only for
            // GROUP BY, HAVING and ORDER BY, since COLUMNS and CRITERIA ignore them.
            v.setSelectItems(settings);
            q.setColumns(sel);
            PropertyPath f = q.getParent();
            if (f.hasParent()) {
                f = this.resolveSubquery(f, syntax);
            }

            PropertyPath table;
            // Walks the join chain: each clause's table supplies the next clause through its
            // handler, using the resolved table when one was substituted. A changed condition or
            // table produces a new JoinClause, and replaceCondition returns a new head path f,
            // which is stored back only if it differs from the original parent.
            for(JoinClause j = f.getHandler(); j != null; j = table.getHandler()) {
                table = j.getTable();
                if(table.hasParent()) {
                    table = this.resolveSubquery(table, syntax);
                }

                AbstractRowProcessor cond = (AbstractRowProcessor) ConditionUtil.rewriteTree(j.getCondition(), null, v);
                if (cond != j.getCondition() || table != j.getTable()) {
                    JoinClause result = new JoinClause(j.getType(), table, cond, j.isNatural(), j.isOuter());
                    f = ConditionUtil.replaceCondition(f, j, result);
                }
            }

            if (f != q.getParent()) {
                q.setParent(f);
            }

            // The filter is rewritten under CRITERIA, so every unqualified column in it is
            // qualified regardless of aliases.
            if (q.getFilter() != null) {
                v.setClause(ClauseType.CRITERIA);
                AbstractRowProcessor filterCondition = q.getFilter();
                AbstractRowProcessor condition = (AbstractRowProcessor) ConditionUtil.rewriteTree(filterCondition, null, v);
                q.setFilter(condition);
            }

            NodeList groupBySet = q.getGroupBy();
            if (groupBySet != null && groupBySet.size() > 0) {
                v.setClause(ClauseType.GROUPBY);
                for(int j = 0; j < groupBySet.size(); ++j) {
                    Expression groupBy = (Expression)groupBySet.get(j);
                    Expression condition = (Expression) ConditionUtil.rewriteTree(groupBy, null, v);
                    if (groupBy != condition) {
                        groupBySet.set(j, condition);
                    }
                }
                q.setGroupBy(groupBySet, q.isGroupByAll());
            }
            // getWhereCondition is rewritten under the HAVING clause, where names matching an
            // aliased select item are kept as they are.
            if (q.getWhereCondition() != null) {
                v.setClause(ClauseType.HAVING);
                AbstractRowProcessor havingCondition = q.getWhereCondition();
                AbstractRowProcessor rewrittenHaving = (AbstractRowProcessor)ConditionUtil.rewriteTree(havingCondition, null, v);
                q.setWhereCondition(rewrittenHaving);
            }
            NodeList orderBySet = q.getOrderBy();
            if (orderBySet != null && orderBySet.size() > 0) {
                v.setClause(ClauseType.ORDERBY);
                for(int j = 0; j < orderBySet.size(); ++j) {
                    OrderItem orderSpec = (OrderItem)orderBySet.get(j);
                    Expression expression = orderSpec.getExpression();
                    Expression rewritten = (Expression) ConditionUtil.rewriteTree(expression, null, v);
                    if (expression != rewritten) {
                        // A rewritten expression goes into a new OrderItem that keeps the original
                        // direction, null ordering and collation.
                        orderBySet.set(j, new OrderItem(rewritten, orderSpec.isDescending(), orderSpec.getNullOrdering(), orderSpec.getCollation()));
                    }
                }
                q.setOrderBy(orderBySet);
            }

            // The visitor's first lookup error is thrown only for an aggregate query; otherwise
            // columns that failed to resolve stay unqualified.
            if (!q.isAggregate()) {
                return;
            }
            if (v.getError() != null) {
                throw v.getError();
            }
        }
    }

    /**
     * Visitor passed to ConditionUtil.rewriteTree: accept picks the nodes to rewrite and
     * resolveColumn rewrites them, under the clause that visit sets before each part.
     */
    class ColumnVisitor implements ExpressionVisitor {
        private NodeList<PropertyPath> sourceColumns;
        private NodeList<ColumnNode> selectItems;
        private Context schema;
        private ClauseType clause;
        /**
         * Only the first error is stored; once it is set, resolveColumn returns every further
         * column unchanged.
         */
        private Exception error;

        public ColumnVisitor() {
            this.clause = ClauseType.COLUMNS;
            this.error = null;
        }

        public void setClause(ClauseType c) {
            this.clause = c;
        }

        public void setSchema(Context s) {
            this.schema = s;
        }

        public void setSourceColumns(NodeList<PropertyPath> srcs) {
            this.sourceColumns = srcs;
        }

        public void setSelectItems(NodeList<ColumnNode> s) {
            this.selectItems = s;
        }

        @Override
        public boolean accept(Expression e, Expression p) {
            if (e instanceof StarColumnRef && p != null) {
                return false;
            } else if (!(e instanceof ExpressionColumn)) {
                return false;
            } else {
                ExpressionColumn c = (ExpressionColumn)e;
                if (c.getTable() != null) {
                    return false;
                } else if (clause != ClauseType.COLUMNS && clause != ClauseType.CRITERIA) {

                    if (selectItems == null ||selectItems.size() == 0) {
                        return true;
                    } else {
                        // names matching a select item are left for the select item to handle
                        Iterator it = selectItems.iterator();

                        ColumnNode col;
                        // Returns true once the iterator runs out without a match.
                        do {
                            if (!it.hasNext()) {
                                return true;
                            }

                            col = (ColumnNode)it.next();
                        } while(!OsUtils.namesEqual(col.getColumnName(), c.getColumnName()));

                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        @Override
        public Expression resolveColumn(Expression e, Expression p) {
            ExpressionColumn c = (ExpressionColumn) e;
            NodeList potentials = new NodeList();

            PropertyPath s;
            for(int i = 0; sourceColumns != null &&  i < sourceColumns.size(); ++i) {
                 s = this.findColumnSource(sourceColumns.get(i), c, schema);
                if (s !=null) {
                    potentials.add(s);
                }
            }

            if (potentials.size() > 1) {
                if (error == null) {
                    error =  ExceptionFactory.create("Column Ambiguous Exception", "Column '{0}' is ambiguous.", new Object[]{c.getColumnName()});
                }
            } else if (potentials.size() == 0 && error == null) {
                error =  ExceptionFactory.create("Column Ambiguous Exception", "Unknown column '{0}'.", new Object[]{c.getColumnName()});

            }

            if (error != null) {
                return e;
            } else {
                s = (PropertyPath) potentials.get(0);
                return this.qualifyColumn(c, s);
            }
        }

        /**
         * Returns source if it can supply the column, else null. A query-backed source matches
         * when its select list has a star or a same-named column. A source with a parent matches
         * when any source collected from a temporary select around that parent matches, by
         * recursion. A plain table matches when the context's column info for its schema, table
         * and name lists the column. Lookup failures are rethrown as RuntimeException.
         */
        private PropertyPath findColumnSource( PropertyPath source,  ExpressionColumn c, Context ctxt) {
            PropertyPath found = null;
            if (source.hasQuery()) {
                Iterator it = source.getQuery().getColumns().iterator();

                while(it.hasNext()) {
                    ColumnNode tmp = (ColumnNode)it.next();
                    if (tmp instanceof StarColumnRef) {
                        found = source;
                        break;
                    }

                    if (OsUtils.namesEqual(tmp.getColumnName(), c.getColumnName())) {
                        found = source;
                        break;
                    }
                }

                return found;
            } else if (source.hasParent()) {
                SelectStatement2 q = new SelectStatement2(null);
                q.setColumns(new NodeList<ColumnNode>());
                q.setParent(source.getParent());
                Object unused = null;

                NodeList sourceCols;
                try {
                    sourceCols = FunctionNames.collectColumns(q, ColumnResolver.columnFinder);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                Iterator it = sourceCols.iterator();

                while(it.hasNext()) {
                    PropertyPath sub = (PropertyPath)it.next();
                    if (null != this.findColumnSource(sub, c, ctxt)) {
                        found = source;
                        break;
                    }
                }

                return found;
            } else {
                if (source.isPlain() && ctxt != null) {
                    Object unused = null;

                    ColumnInfo3[] cols;
                    try {
                        cols = ctxt.getColumnInfo(source.getSchema(), source.getTable(), source.getName());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    for(ColumnInfo3 col : cols) {
                        if (OsUtils.namesEqual(col.getColumnName(), c.getColumnName())) {
                            found = source;
                            break;
                        }
                    }

                    return found;
                } else {
                    return found;
                }
            }
        }

        /**
         * Builds a new column qualified by a path that holds only the source's alias, keeping the
         * column's own alias when it has one.
         */
        private ExpressionColumn qualifyColumn( ExpressionColumn c,  PropertyPath source) {
            return c.isAliased() ? new ExpressionColumn(new PropertyPath(source.getAlias()), c.getColumnName(), c.getAlias()) : new ExpressionColumn(new PropertyPath(source.getAlias()), c.getColumnName());
        }

        public Exception getError() {
            return this.error;
        }
    }
}
