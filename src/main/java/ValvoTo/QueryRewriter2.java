/*
 * Rewrites SQL query trees so that wildcard select items become explicit column references,
 * working on clones or newly built statement objects. There are three routes. applyRewrite runs a
 * visitor that resolves each wildcard through a QueryAnalyzer, switching to a sub-analyzer inside
 * subqueries. expandWildcards uses the column descriptions of an already executed result cursor.
 * substituteTables uses table metadata keyed by normalized table name and walks table references,
 * joins and subqueries recursively. expandWildcards and substituteTables first ask
 * needsSubstitution whether any wildcard exists, and return the very object passed in when nothing
 * needs expanding.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Rewrites queries by expanding wildcard columns into explicit column references.
 */
public final class QueryRewriter2 {

    /**
     * Without a statement the query is returned as it is. Otherwise the visitor rewrites a clone,
     * whose statement must be a SelectStatement for the analyzer cast.
     */
    public static BatchQuery applyRewrite(BatchQuery query, BaseStatement stmt) throws Exception {
        if (null == stmt) {
            return query;
        }
        BatchQuery newQuery = (BatchQuery)query.clone();
        QueryAnalyzer context = new QueryAnalyzer(stmt.getConfig(), (SelectStatement)newQuery.getStatement());
        SubstitutionVisitor visitor = new SubstitutionVisitor(context);
        visitor.rewriteRoot(newQuery);
        return newQuery;
    }

    /**
     * Visitor that replaces each wildcard in a node list with the columns the current
     * QueryAnalyzer resolves it to. Its context field is swapped for the duration of any subquery,
     * so names inside resolve against that subquery's own statement.
     */
    private static class SubstitutionVisitor extends QueryRewriter {
        private QueryAnalyzer context;
        private ColumnCollector collector;

        public SubstitutionVisitor(QueryAnalyzer context) {
            this.context = context;
            this.collector = new ColumnCollector();
            return;
        }
        
        @Override
        protected <T> NodeList<T> rewriteList(NodeList<T> cols) throws Exception {
            NodeList nl = new NodeList();
            Object no;
            // Set whenever an element is rewritten, dropped or expanded; an unchanged list is
            // returned as the original instance.
            boolean substitute = false;

            for (Object o : cols) {
                no = rewriteObject(o);
                if (o != no) {
                    substitute = true;
                }
                // The rewritten form of a wildcard is ignored; its expansion is built from the
                // original element.
                if (o instanceof ColumnRef2 || o instanceof StarColumnRef) {
                    // Replace the wildcard by the columns it resolves to
                    substitute = true;
                    context.analyzeColumn((ColumnExpression)o, collector);
                    for (ColumnExpression ce : collector.getColumns()) {
                        nl.add(ce);
                    }
                    // The collector is shared by every call, so it is emptied after each wildcard;
                    // otherwise the next wildcard would repeat these columns.
                    collector.clear();
                } else if (null != no) {
                    // Elements whose rewrite yields null are left out of the new list.
                    nl.add(no);
                }
            }

            return substitute ? nl : cols;
        }

        @Override
        protected ColumnExpression rewriteFunction(ColumnExpression expr) throws Exception {
            if (expr instanceof SubqueryExpression) {
                SubqueryClause sq = (SubqueryClause)((SubqueryExpression)expr).getClause();
                // newCtx keeps the outer analyzer so it can be restored once the subquery's
                // expressions have been rewritten with a sub-context bound to that subquery.
                QueryAnalyzer newCtx = this.context;
                this.context = this.context.createSubContext();
                this.context.setStatement(sq.getStatement());
                ColumnExpression ret = super.rewriteFunction(expr);
                this.context = newCtx;
                return ret;
            } else {
                return super.rewriteFunction(expr);
            }
        }
            
        @Override
        protected TableRef rewriteTableRef(TableRef ref) throws Exception {
            if (ref.isSubquery()) {
                // Same context swap as in rewriteFunction, here for a subquery used as a table
                // source.
                QueryAnalyzer newCtx = this.context;
                this.context = this.context.createSubContext();
                this.context.setStatement(ref.getSubquery());
                TableRef ret = super.rewriteTableRef(ref);
                this.context = newCtx;
                return ret;
            } else {
                return super.rewriteTableRef(ref);
            }
        }
    }

    /**
     * Gathers the columns QueryAnalyzer reports for one wildcard, as table-qualified ColumnRefs.
     */
    private static class ColumnCollector implements SelectItemCollector {
        private NodeList<ColumnExpression> columns;
        public ColumnCollector() {
            this.columns = new NodeList<ColumnExpression>();
            return;
        }
            
        public void clear() {
            this.columns.clear();
            return;
        }

        public NodeList<ColumnExpression> getColumns() {
            return this.columns;
        }

        @Override
        public void addColumn(ExpressionContext ref, PropertyPath tr, ColumnExpression col, ColumnInfo3 ci) {
            // Columns flagged IsPseudoColumn=true, as well as hidden columns, are not expanded
            // from a wildcard.
            if (DriverUtils.isEqual(ci.getProperty("IsPseudoColumn"), "true")) {
                return;
            }
            if (ci.isHidden()) {
                return;
            }
            this.columns.add(new ColumnRef(tr, ci.getName()));
            return;
        }

        @Override
        public void columnNotFound(ExpressionContext ref, PropertyPath tr, ColumnExpression col, DataException cause, boolean[] comp) {
            // Columns that cannot be resolved add nothing to the expansion.
            return;
        }
    }

    /**
     * Expand all wildcards using the column information of a result cursor.
     */
    public static BatchQuery expandWildcards(BatchQuery query, ResultCursor results) throws Exception {
        // A different statement object means something was expanded; the rebuilt query keeps the
        // SQL text and is typed as SELECT.
        Plan newStmt = expandWildcards(query.getStatement(), results);
        if (newStmt != query.getStatement()) {
            return new BatchQuery(query.getSql(), newStmt, QueryType.SELECT);
        } else {
            return query;
        }
    }

    private static Plan expandWildcards(Plan stmt, ResultCursor oldRS) throws Exception {
        // needsSubstitution is true only for SelectStatement2 and CompoundStatement trees, so the
        // cast below holds for every non-compound statement that reaches it.
        if ((null != stmt) && needsSubstitution(stmt)) {
            if (stmt instanceof CompoundStatement) {
                CompoundStatement oldUnion = (CompoundStatement)stmt;
                Plan newA = expandWildcards(oldUnion.getLeft(), oldRS);
                Plan newB = expandWildcards(oldUnion.getRight(), oldRS);
                // Both sides are expanded with the same result columns, and the set operator,
                // ORDER BY, LIMIT and OFFSET are carried over to the new compound.
                CompoundStatement newUnion = new CompoundStatement(newA, oldUnion.getFlags());
                newUnion.setOperator(oldUnion.getOperator());
                newUnion.setRight(newB);
                newUnion.setOrderBy(oldUnion.getOrderBy());
                newUnion.setLimit(oldUnion.getLimit());
                newUnion.setOffset(oldUnion.getOffset());
                return newUnion;
            }
            SelectStatement2 ss = (SelectStatement2)stmt;
            NodeList cl = ss.getColumns();
            // The select list is copied so that inserts and removals leave the original
            // statement's list alone.
            NodeList temp = new NodeList<ColumnExpression>();
            for (ColumnExpression ce : (NodeList<ColumnExpression>)cl) {
                temp.add(ce);
            }
            NodeList nl;
            ColumnExpression ce;
            TableRef tr;
            int len = temp.size();
            int i = 0;
            // len mirrors temp.size() through removals and inserts, and i only moves past items
            // that need no further expansion.
            while (i < len) {
                ce = (ColumnExpression)temp.get(i);
                if (ce instanceof ColumnRef2 || ce instanceof StarColumnRef) {
                    // A wildcard with no table is replaced by one table-qualified wildcard per
                    // table in the FROM clause. Because i stays put, those inserted entries are
                    // visited next; with no tables, the wildcard simply disappears.
                    if (ce.getTable() == null) {
                        // Table wildcard hit
                        nl = TypeCodes.collectTables(ss, new TableRefMapper());
                        temp.remove(i);
                        len--;
                        for (int t=0; t < nl.size(); t++) {
                            temp.add(i + t, new ColumnRef2((TableRef)nl.get(t)));
                            len++;
                        }
                    } else {
                        tr = TableRef.of(ce.getTable());
                        // Table name wildcard hit
                        ArrayList uniqueCols = new ArrayList();
                        for (ColumnInfo ci : oldRS.getColumns()) {
                            // A result column belongs to the wildcard's table when its table
                            // alias, or its table name if no alias is set, equals the wildcard's
                            // alias. Duplicates by label-or-name are kept once, so t.* over t.id,
                            // t.name, u.id and a second t.id yields id, name.
                            if (DriverUtils.isEqual(tr.getAlias(), (null != ci.getTableAlias() ) ? ci.getTableAlias() : ci.getTableName())) {
                                boolean match = false;
                                for (ColumnInfo cu : (ArrayList<ColumnInfo>)uniqueCols) {
                                    if (DriverUtils.isEqual((null != cu.getLabel()) ? cu.getLabel() : cu.getName(), (null != ci.getLabel()) ? ci.getLabel() : ci.getName())) {
                                        match = true;
                                        break;
                                    }
                                }
                                if (!match) {
                                    uniqueCols.add(ci);
                                }
                            }
                        }
                        // With no matching result column, the wildcard is left in place and
                        // skipped.
                        if (uniqueCols.size() == 0) {
                            i++;
                            continue;
                        }
                        temp.remove(i);
                        len--;
                        for (int u = 0; u < uniqueCols.size(); u++) {
                            ColumnInfo cu = (ColumnInfo)uniqueCols.get(u);
                            temp.add(i + u, new ColumnRef(tr, (null != cu.getLabel()) ? cu.getLabel() : cu.getName()));
                            len++;
                        }
                        // Jump past the inserted references, which need no further expansion.
                        i += uniqueCols.size();
                    }
                } else {
                    i++;
                    continue;
                }
            }
            // Cloned so that only the copy receives the new select list.
            SelectStatement2 newSt = (SelectStatement2)ss.clone();
            newSt.setColumns(temp);
            return newSt;
        } else {
            return stmt;
        }
    }

    /**
     * Column filter for TypeCodes.collectTables. It accepts every table, descends into all
     * children, and copies each reference into a new TableRef shaped by its source kind.
     */
    static class TableRefMapper implements ColumnFilter {
        @Override
        public boolean accept(TableRef tr, SourceKind kind) 
        {
            return true;
        }

        @Override
        public boolean skipChildren(TableRef tr, SourceKind kind) 
        {
            return false;
        }
        
        @Override
        public TableRef mapTable(TableRef tr, SourceKind kind) 
        {
            if (SourceKind.SimpleTable == kind) {
                return new TableRef(tr.getName(), tr.getAlias());
            } else if (SourceKind.NestedJoin == kind) {
                // Nested joins keep their alias and nested table, and nested queries their
                // subquery and alias; every other kind keeps its name and alias.
                return new TableRef(tr.getAlias(), tr.getNestedTable());
            } else if (SourceKind.NestedQuery == kind) {
                return new TableRef(tr.getSubquery(), tr.getAlias());
            } else if (SourceKind.JoinPart == kind) {
                return new TableRef(tr.getName(), tr.getAlias());
            } else {
                return new TableRef(tr.getName(), tr.getAlias());
            }
        }
    }


    /**
     * Expands the wildcard columns of a query, including its subqueries,
     * into the columns described by the given table information.
     * Pseudo-columns are excluded.
     *
     * @param stmt The query to be adjusted.
     * @param indexes A hashtable with the table information, keyed by the
     *  normalized table names.
     * @param base The base statement supplying the table information if none is given.
     * @return The rewritten query.
     */
    public static NameParser substituteTables(NameParser stmt, Hashtable<String, CacheEntry> indexes, BaseStatement base) 
        throws Exception 
    {
        return QueryRewriter2.substituteTables(stmt, indexes, base, true);
    }

    /**
     * Expands the wildcard columns of a query, including its subqueries,
     * into the columns described by the given table information.
     *
     * @param stmt The query to be adjusted.
     * @param indexes A hashtable with the table information, keyed by the
     *  normalized table names.
     * @param base The base statement supplying the table information if none is given.
     * @param excludePseudo True if pseudo-columns should be excluded, else false.
     * @return The rewritten query.
     */
    public static NameParser substituteTables(NameParser stmt, Hashtable<String, CacheEntry> indexes, BaseStatement base, boolean excludePseudo) 
        throws Exception 
    {
        // Only a non-null query with a wildcard somewhere is rewritten. The result is wrapped in a
        // new NameParser with the same SQL text and statement type; otherwise the input is
        // returned.
        if (null != stmt.getQuery() && needsSubstitution(stmt.getQuery())) {
            Plan s1 = substituteQuery(stmt.getQuery(), indexes, base, excludePseudo);
            return new NameParser(stmt.getSql(), (SqlNode)s1, stmt.getStatementType());
        }
        return stmt;
    }

    private static boolean needsSubstitution(Plan stmt) {
        // Any other kind of plan is reported as needing no substitution.
        if (stmt instanceof SelectStatement2) {
            return needsSubstitution((SelectStatement2)stmt);
        } else if (stmt instanceof CompoundStatement) {
            return needsSubstitution(((CompoundStatement)stmt).getLeft()) || needsSubstitution(((CompoundStatement)stmt).getRight());
        }
        return false;
    }

    private static boolean needsSubstitution(SelectStatement2 stmt) {
        // Checks the select's own wildcard first, then subqueries in its table references and
        // joins, in HAVING and in WHERE.
        if (stmt.hasWildcard()) {
            return true;
        }
        if (needsSubstitution(stmt.getTableRef())) {
            return true;
        }
        if (needsSubstitution(stmt.getHaving())) {
            return true;
        }
        if (needsSubstitution(stmt.getWhereCondition())) {
            return true;
        }
        return false;
    }

    private static boolean needsSubstitution(TableRef ref) {
        boolean ret = false;
        if (null != ref) {
            // A subquery source is checked first. Then the join chain is walked, each joined table
            // is checked recursively, and the first hit is returned.
            if (ref.isSubquery()) {
                ret = needsSubstitution(ref.getSubquery());
            }
            if (!ret) {
                while (ref.hasJoin()) {
                    ref = TableRef.of(ref.getJoin().getTable());
                    ret = needsSubstitution(ref);
                    if (ret) {
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    private static boolean needsSubstitution(AbstractRowProcessor expr) {
        boolean ret = false;
        // Only a condition that is itself a SubqueryNode or CastExpression is looked into. A
        // subquery nested deeper inside a larger expression, or a null condition, yields false.
        if (expr instanceof SubqueryNode) {
            ret = needsSubstitution(((SubqueryNode)expr).getQuery());
        } else if (expr instanceof CastExpression) {
            ret = needsSubstitution(((CastExpression)expr).getQuery());
        }
        return ret;
    }

    /**
     * Helper for the recursive substitution of tables.
     *
     * See {@link #substituteTables}.
     */
    private static TableRef substituteTableRef(
        TableRef oldRef, Hashtable<String, CacheEntry> indexes, BaseStatement base,
        Hashtable<String, NodeList<ColumnExpression>> allAliasAndTableColumns,
        List<String> allAliases, boolean excludePseudo)
        throws Exception 
    {
        // Registers the columns each table source contributes under its normalized alias in
        // allAliasAndTableColumns, appending the alias to allAliases to record order. Returns the
        // reference, rebuilt when a subquery or join changed.
        TableRef ret = oldRef;
        if (oldRef.isSubquery()) {
            // Recursive subquery substitution
            Plan subquery = substituteQuery(oldRef.getSubquery(), indexes, base, excludePseudo);
            String aliasOrTable = (DriverUtils.normalize(oldRef.getAlias()));
            NodeList<ColumnExpression> nl = new NodeList();
            TableRef temp;
            for (ColumnExpression colE : subquery.getColumns()) {
                temp = new TableRef(ret.getAlias());
                nl.add(new ColumnRef(temp, colE.getName()));
            }
            allAliases.add(aliasOrTable);
            allAliasAndTableColumns.put(aliasOrTable, nl);
            ret = new TableRef(
                null, null,
                oldRef.getName(), oldRef.getAlias(), oldRef.getJoin(),
                oldRef.getNestedTable(),
                (InsertNode)subquery, oldRef.getContext(), 
                oldRef.getJoinLink(), oldRef.getOptions());
        } else if (oldRef.isNestedJoin()) {
            // The nested join's own reference is not rebuilt; the call is made only for the
            // columns it registers in the shared maps.
            substituteTableRef(TableRef.of(oldRef.getNestedTable()), indexes, base, allAliasAndTableColumns, allAliases, excludePseudo);
        } else {
            String table = DriverUtils.normalize(oldRef.getName());
            // Missing metadata falls back to the base statement's table infos.
            if (null == indexes) {
                if (base != null) {
                    indexes = base.getTableInfos();
                }
            }
            if (null != indexes) {
                if (indexes.containsKey(table)) {
                    CacheEntry index = indexes.get(table);
                    NodeList<ColumnExpression> cl = new NodeList();
                    String column;
                    for (int i=0; i < index.getColumnCount(); i++) {
                        // The resulting qualifier is the alias if there is one. Otherwise it is
                        // the metadata table name when that matches the normalized name, or else
                        // the name as written in the query.
                        column = index.getProperty(i, "InternalTableName");
                        // Ignore pseudo columns
                        if (excludePseudo && DriverUtils.isEqual(index.getProperty(i, "IsPseudoColumn"), "true")) {
                            continue;
                        }
                        if (DriverUtils.isEmpty(column)) {
                            column = index.getTableName(i);
                        }
                        // Fall back to the table name as written in the query
                        if (!(DriverUtils.isEqual(column, table))) {
                            column = oldRef.getName();
                        }
                        // Aliased tables qualify their columns with the alias
                        if (oldRef.hasAlias()) {
                            column = oldRef.getAlias();
                        }
                        cl.add(new ColumnRef(new TableRef(column), index.getColumnName(i)));
                    }
                    // Tables without a metadata entry register nothing, and so add no columns to
                    // an unqualified wildcard.
                    allAliases.add(DriverUtils.normalize(oldRef.getAlias()));
                    allAliasAndTableColumns.put(DriverUtils.normalize(oldRef.getAlias()), cl);
                    // The reference's JoinLink parts register their columns too, after the table's
                    // own.
                    collectJoinColumns(oldRef, allAliasAndTableColumns, allAliases);
                }
            }
        }
        if (oldRef.hasJoin()) {
            JoinInfo oldJoin = JoinInfo.of(oldRef.getJoin());
            TableRef oldTableRef = oldJoin.getJoinedTable();
            // The joined side is substituted with fresh maps and then merged in its own order; an
            // alias already registered on this side keeps its existing columns.
            Hashtable<String, NodeList<ColumnExpression>> deepAliasAndTableColumns = new Hashtable();
            ArrayList<String> deepAliases = new ArrayList();
            TableRef newTableRef = substituteTableRef(oldTableRef, indexes, base, deepAliasAndTableColumns, deepAliases, excludePseudo);
            JoinInfo newJoin = new JoinInfo(oldJoin.getJoinType(), newTableRef, oldJoin.getCondition(), oldJoin.getUsing(), oldJoin.getHints());

            if (deepAliasAndTableColumns.size() > 0) {
                NodeList<ColumnExpression> cl;
                for (String alias : deepAliases) {
                    cl = deepAliasAndTableColumns.get(alias);
                    if (!allAliasAndTableColumns.containsKey(alias)) {
                        allAliasAndTableColumns.put(alias, cl);
                        allAliases.add(alias);
                    }
                }
            }

            // Rebuilt from ret rather than oldRef, so a substituted subquery survives alongside
            // the new join.
            ret = new TableRef(
                ret.getCatalog(), ret.getTable(),
                ret.getName(), ret.getAlias(),
                newJoin,
                ret.getNestedTable(),
                ret.getSubquery(), ret.getContext(),
                ret.getJoinLink(), ret.getOptions()
            );
        }

        return ret;
    }

    private static void collectJoinColumns(
        TableRef tr, Hashtable<String, NodeList<ColumnExpression>> allAliasAndTableColumns,
        List<String> allAliases) {
        // Walks the JoinLink chain, registering each part in order.
        JoinLink join=tr.getJoinLink();
        while (join != null) {
            collectJoinPart(join, allAliasAndTableColumns, allAliases);
            join = join.getNext();
        }
    }

    private static void collectJoinPart(JoinLink joinPart, Hashtable<String, NodeList<ColumnExpression>> allAliasAndTableColumns, List<String> allAliases) {
        TableRef tr = joinPart.getTable();
        NodeList<ColumnExpression> cl = new NodeList();
        for (Object cd : joinPart.getColumns()) {
            // Each part column becomes a ColumnRef on the part's table, named by
            // ChangeFilter.name.
            cl.add(new ColumnRef(tr, ((ChangeFilter)cd).name));
        }
        allAliases.add(DriverUtils.normalize(joinPart.getName()));
        allAliasAndTableColumns.put(DriverUtils.normalize(joinPart.getName()), cl);
    }

    /**
     * Helper for the recursive substitution of tables.
     *
     * See {@link #substituteTables}.
     */
    private static Plan substituteQuery(Plan oldStmt, Hashtable<String, CacheEntry> indexes, BaseStatement base, boolean excludePseudo) 
        throws Exception 
    {
        // Returns oldStmt itself when it needs no substitution or no table metadata is available;
        // otherwise it returns a rewritten clone or a new compound.
        Plan ret = oldStmt;
        if ((ret instanceof SelectStatement2) && needsSubstitution(oldStmt)) {
            SelectStatement2 stmt = (SelectStatement2)oldStmt;
            NodeList nl = stmt.getColumns();
            AbstractRowProcessor oldWhere = stmt.getWhereCondition();
            AbstractRowProcessor oldHaving = stmt.getHaving();
            // The paths from getSelectedColumns are treated as table references; each is
            // substituted, and the results collected in nlTb replace them on the clone.
            NodeList<PropertyPath> nc = stmt.getSelectedColumns();

            NodeList nl2 = new NodeList();
            NodeList nlTb = new NodeList();
            Hashtable<String, NodeList<ColumnExpression>> allAliasAndTableColumns = new Hashtable();
            ArrayList<String> allAliases = new ArrayList();

            if (null == indexes) {
                if (null != base) {
                    indexes = base.getTableInfos();
                }
            }
            // Missing or empty metadata leaves the statement unchanged.
            if ((null != indexes) && (indexes.size() > 0)) {
                // Recursive table substitution
                for (PropertyPath oldRef : nc) {
                    nlTb.add(substituteTableRef(TableRef.of(oldRef), indexes, base, allAliasAndTableColumns, allAliases, excludePseudo));
                }

                // Replace wildcards by the collected columns
                TableRef refT;
                NodeList<ColumnExpression> nlCE;
                ColumnExpression colE;
                for (int k=0; k < nl.size(); k++) {
                    colE = (ColumnExpression)nl.get(k);
                    if (colE instanceof ColumnRef2 || colE instanceof StarColumnRef) {
                        // For a qualified wildcard, its normalized alias is looked up. If it is
                        // unknown, findTable maps it to the alias of the matching table; with no
                        // match at all, the wildcard yields no columns.
                        refT = TableRef.of(colE.getTable());
                        if (null != refT) {
                            String alias = DriverUtils.normalize(refT.getAlias());
                            if (!allAliasAndTableColumns.containsKey(alias)) {
                                alias = DriverUtils.normalize(oldStmt.findTable(alias).getAlias());
                            }
                            if (allAliasAndTableColumns.containsKey(alias)) {
                                nlCE = allAliasAndTableColumns.get(alias);
                                for (ColumnExpression ce : nlCE) {
                                    nl2.add(ce);
                                }
                            }
                        } else {
                            // An unqualified wildcard expands to every registered source in
                            // allAliases order, so FROM a JOIN b gives a's columns, then b's.
                            if (allAliasAndTableColumns.size() > 0) {
                                NodeList<ColumnExpression> ce;
                                for (String alias2 : allAliases) {
                                    ce = allAliasAndTableColumns.get(alias2);
                                    for (ColumnExpression c2 : ce) {
                                        nl2.add(c2);
                                    }
                                }
                            }
                        }
                    } else {
                        nl2.add(colE);
                    }
                }

               // Only a HAVING or WHERE that is itself a subquery, or a CastExpression over one,
               // is rebuilt around the substituted subquery; other conditions are kept as they
               // are.
               if (oldHaving instanceof SubqueryNode) {
                    SubqueryNode sn = (SubqueryNode)oldHaving;
                    oldHaving = new SubqueryNode(substituteQuery(sn.getQuery(), indexes, base, excludePseudo));
                } else if (oldHaving instanceof CastExpression) {
                    CastExpression cst = (CastExpression)oldHaving;
                    oldHaving = new CastExpression(cst.getLeftOperand(), new SubqueryExpression((InsertNode)substituteQuery(cst.getQuery(), indexes, base, excludePseudo)), cst.getComparison(), cst.getQuantifier());
                }
               if (oldWhere instanceof SubqueryNode) {
                    SubqueryNode sn = (SubqueryNode)oldWhere;
                    oldWhere = new SubqueryNode(substituteQuery(sn.getQuery(), indexes, base, excludePseudo));
                } else if (oldWhere instanceof CastExpression) {
                    CastExpression cst = (CastExpression)oldWhere;
                    oldWhere = new CastExpression(cst.getLeftOperand(), new SubqueryExpression((InsertNode)substituteQuery(cst.getQuery(), indexes, base, excludePseudo)), cst.getComparison(), cst.getQuantifier());
                }

                // The rewritten parts are set on a clone rather than on stmt.
                SelectStatement2 newStmt = (SelectStatement2)stmt.clone();
                newStmt.setColumns(nl2);
                newStmt.setWhereCondition(oldWhere);
                newStmt.setHaving(oldHaving);
                newStmt.setSelectedColumns(nlTb);
                ret = newStmt;
            }
        } else if ((ret instanceof CompoundStatement) && needsSubstitution(oldStmt)) {
            CompoundStatement oldUnion = (CompoundStatement)oldStmt;
            // Each side of a compound is substituted on its own, and the operator is copied to the
            // new compound.
            Plan newA = substituteQuery(oldUnion.getLeft(), indexes, base, excludePseudo);
            Plan newB = substituteQuery(oldUnion.getRight(), indexes, base, excludePseudo);
            CompoundStatement newUnion = new CompoundStatement(newA, oldUnion.getFlags());
            newUnion.setOperator(oldUnion.getOperator());
            newUnion.setRight(newB);
            ret = newUnion;
        }
        return ret;
    }
}
