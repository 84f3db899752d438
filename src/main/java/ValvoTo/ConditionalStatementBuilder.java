/*
 * Turns the before list (equality conditions) and the after list (column values) into one SqlNode
 * tree and has a DatabaseProvider render it as text. build picks the node shape from which lists
 * are filled and from isInsertMode. Each builder attaches a PropertyPath target and columns, and
 * two shapes also get a filter from buildWhereClause. Every value goes into the shared parameters
 * list as "_N" and is referenced in the tree as "@_N", N being the list size at that moment.
 */
package ValvoTo;

import java.util.ArrayList;

class ConditionalStatementBuilder { 
    /**
     * The constructor sets the table names and alias to "" rather than null; they feed the
     * PropertyPath target.
     */
    public String beforeTable;
    
    public String afterTable;
    
    public String tableAlias;
    
    public ArrayList<ColumnValue> beforeConditions = new ArrayList<ColumnValue>();
    public ArrayList<ColumnValue> afterConditions = new ArrayList<ColumnValue>();
    /**
     * Nothing here clears this list, so a second build call continues numbering from its current
     * size.
     */
    public ArrayList<ColumnValue> parameters = new ArrayList<ColumnValue>();
    public boolean isInsertMode = false;
    public boolean hasAliases = false;

    
    public ConditionalStatementBuilder() {
        beforeTable = "";
        afterTable = "";
        tableAlias = "";
    }

    
    public String build()
        throws Exception {
        return build(null);
    }

    
    /**
     * With no after values, a DeleteStatement filtered by the before list is built. With both
     * lists and isInsertMode false, a SelectNode gets only the changed after values plus the
     * filter. Otherwise every after value is used and no filter is set.
     */
    public String build(DatabaseProvider provider)
        throws Exception {
        // Throws when both lists are empty, before any parameter is added.
        if (afterConditions.size() == 0 && beforeConditions.size() == 0) {
            throw new Exception("Unable to execute command: either 'after' or 'before' must be present.");
        }

        SqlNode node;

        if (afterConditions.size() == 0) {
            node = buildSelectStatement();
        } else if (!isInsertMode && beforeConditions.size() != 0) {
            node = buildInsertStatement();
        } else {
            node = buildUpdateStatement();
        }

        if (provider == null) {
            provider = DatabaseProvider.createDefault();
        }

        return provider.generate(node);
    }

    
    private SqlNode buildInsertStatement() {
        NodeList columns = new NodeList();

        // Example with empty parameters: before {a=1, b=2} and after {a=1, b=3} skip a and bind b
        // as @_0, then the filter binds a as @_1 and b as @_2.
        for (ColumnValue col : afterConditions) {
            String right = col.value;
            boolean skip = false;

            // Skip parameter if before value is the same
            for (ColumnValue column : beforeConditions) {
                // Names and values are compared exactly, before quote stripping. Only the first
                // before entry with the same name is checked, and an after column with no such
                // entry is kept.
                if (column.name.equals(col.name)) {
                    if (column.value.equals(right)) {
                        skip = true;
                    }
                    
                    break;
                }
            }

            if (!skip) {
                int count = parameters.size();
                columns.add(new ExpressionColumn(stripQuotes(col.name), new ColumnRef("@_" + count)));
                parameters.add(new ColumnValue("_" + count, stripQuotes(col.value), col.type));
            }
        }

        PropertyPath boIdentifier = null;

        if (hasAliases) {
            boIdentifier = new PropertyPath(OsUtils.isEmpty(beforeTable) ? null : beforeTable,
                    OsUtils.isEmpty(afterTable) ? null : afterTable,
                    OsUtils.isEmpty(tableAlias) ? null : tableAlias);
        } else {
            boIdentifier = new PropertyPath(tableAlias);
        }

        SelectNode node = new SelectNode(null);
        node.setParent(boIdentifier);
        // The filter is built after the columns, so its parameters are numbered after theirs.
        node.setFilter(buildWhereClause());
        node.setColumns(columns);
        return node;
    }

    
    private SqlNode buildUpdateStatement() {
        NodeList columns = new NodeList();

        for (ColumnValue col : afterConditions) {
            int count = parameters.size();
            columns.add(new ExpressionColumn(stripQuotes(col.name), new ColumnRef("@_" + count)));
            parameters.add(new ColumnValue("_" + count, stripQuotes(col.value), col.type));
        }

        PropertyPath boIdentifier = null;

        if (hasAliases) {
            boIdentifier = new PropertyPath(OsUtils.isEmpty(beforeTable) ? null : beforeTable,
                    OsUtils.isEmpty(afterTable) ? null : afterTable,
                    OsUtils.isEmpty(tableAlias) ? null : tableAlias);
        } else {
            boIdentifier = new PropertyPath(tableAlias);
        }

        SqlNode node = null;
        
        // isInsertMode true gives a JoinNode and false gives an InsertStatement; neither gets a
        // filter.
        if (isInsertMode) {
            node = new JoinNode((DialectDef) null);
        } else {
            node = new InsertStatement(null);
        }
        
        node.setParent(boIdentifier);
        node.setColumns(columns);
        
        return node;
    }
    
    
    /**
     * Removes one pair of surrounding double quotes only when the string is longer than two
     * characters, so a lone pair of quotes is returned unchanged. A null argument throws
     * NullPointerException at s.length().
     */
    protected static String stripQuotes(String s) {
        if (s.length() > 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    
    private SqlNode buildSelectStatement() {
        // The before list is non-empty on this path, because build rejects two empty lists.
        DeleteStatement node = new DeleteStatement(null);
        PropertyPath boIdentifier = null;
        
        if (hasAliases) {
            boIdentifier = new PropertyPath(OsUtils.isEmpty(beforeTable) ? null : beforeTable,
                                            OsUtils.isEmpty(afterTable) ? null : afterTable,
                                            OsUtils.isEmpty(tableAlias) ? null : tableAlias);
        } else {
            boIdentifier = new PropertyPath(tableAlias);
        }
            
        node.setParent(boIdentifier);
        node.setFilter(buildWhereClause());
        
        return node;
    }

    
    private AbstractRowProcessor buildWhereClause() {
        AbstractRowProcessor expr = null;
        
        for (ColumnValue col : beforeConditions) {
            // count is read before the add at the end of the body, so the placeholder and the new
            // entry share one number.
            int count = parameters.size();
            
            if (expr == null) {
                expr = new BinaryPredicate(
                        new ExpressionColumn(stripQuotes(col.name)),
                        CompareOp.EQUAL, new ColumnRef("@_" + count));
            } else {
                expr = new BinaryExpression(expr, LogicOperator.And,
                        new BinaryPredicate(
                                new ExpressionColumn(stripQuotes(col.name)),
                                CompareOp.EQUAL, new ColumnRef("@_" + count)));
            }

            parameters.add(new ColumnValue("_" + count, stripQuotes(col.value), col.type));
        }

        return expr;
    }
}
