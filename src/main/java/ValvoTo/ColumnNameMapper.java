/*
 * Rewrites a query tree so that table references are rebuilt around schemaName, with names
 * optionally cut to the maximum column length, and so that expression columns use short unique
 * names. The constructor builds nameMap once, first from the cached tables' columns and then from
 * the query's own columns. The rewriteTableRef and rewriteFunction hooks, called by the
 * QueryRewriter base, then read it. Table names that trimming changes are recorded in aliases for
 * the caller, and inColumnsClause tracks whether a column sits inside a function or star
 * reference.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Rewrites table and column references to unique names that fit the
 * maximum column length.
 */

class ColumnNameMapper extends QueryRewriter {
    /**
     * Removed from names when the source is not case sensitive, before any truncation. For
     * example, Amount becomes mnt: the lower-case o and u are dropped, then the upper-case A.
     */
    private static final String[] vowels = new String[] { "a", "e", "i", "o",
            "u", "y", "A", "E", "I", "O", "U", "Y" };
    private boolean preserveNames;
    private boolean caseSensitive;
    private String schemaName;
    private int maxLength;
    /**
     * Maps a lower-cased table name (or the query label, for unqualified columns) to a table of
     * original column names or aliases, each paired with its short unique name.
     */
    private Hashtable<String, Hashtable<String, String>> nameMap;
    /**
     * Maps an original table name in lower case to a path built from schemaName and the trimmed
     * name.
     */
    private Hashtable<String, PropertyPath> aliases = new Hashtable<String, PropertyPath>();
    private boolean inColumnsClause = false;
    private boolean trimNames = false;

    public ColumnNameMapper(Hashtable<String, CacheEntry> entries,
                            SqlNode node, boolean preserveNames, String source, TableInfo info, boolean trim)
                                                                                                   throws SqlException {
        // caseSensitive, maxLength and preserveNames must be set before buildNameMap runs, since
        // it reads them; schemaName and trimNames are read only later, by the rewrite hooks.
        this.caseSensitive = info.caseSensitive;
        this.maxLength = info.maxColumnLength;
        this.preserveNames = preserveNames;
        nameMap = buildNameMap(entries, node);
        this.schemaName = source;
        this.trimNames = trim;
    }

    public Hashtable<String, PropertyPath> getAliases() {
        return aliases;
    }

    @Override
    protected PropertyPath rewriteTableRef(PropertyPath parent) throws Exception {
        String trimmedName;
        if (trimNames) {
            trimmedName = trimName(parent.getName());
            if (!OsUtils.textEquals(trimmedName, parent.getName())) {
                String key = parent.getName().toLowerCase();
                if (!aliases.contains(key)) {
                    aliases.put(key, new PropertyPath(null, schemaName, trimmedName, null, null,
                                                                                            null,
                                                                                            null, null));
                }
            }
        } else {
            trimmedName = parent.getName();
        }

        // When names are not preserved and the reference was qualified or had its name trimmed,
        // the reference is rebuilt around schemaName and the trimmed name, dropping its own
        // qualifiers; otherwise the base class handles it.
        if (!preserveNames
                && (!OsUtils.isNullOrEmpty(parent.getSchema())
                        || !OsUtils.isNullOrEmpty(parent.getTable())
                        || !OsUtils.textEquals(trimmedName, parent.getName()))) {
            JoinClause join = parent.getHandler();
            // The joined table and the parent table are rewritten through this same method, so a
            // whole join chain is rebuilt the same way; the join keeps its type, condition,
            // options and hints.
            if (join != null) {
                join = new JoinClause(join.getJoinType(), rewriteTableRef(join.getTable()),
                                                      join.getCondition(), join.getOptions(), join.getHints());
            }
            PropertyPath parentTable = parent.getParent();
            if (parentTable != null) {
                parentTable = rewriteTableRef(parentTable);
            }

            if (parent.isAliased()) {
                return new PropertyPath(null, schemaName, trimmedName, parent.getAlias(),
                                                                          join, parentTable, parent.getQuery(), parent.getContext());
            } else {
                return new PropertyPath(null, schemaName, trimmedName, null,
                                                                          join, parentTable, parent.getQuery(), parent.getContext());
            }
        } else {
            return super.rewriteTableRef(parent);
        }
    }

    @Override
    protected ColumnNode rewriteFunction(ColumnNode node) throws Exception {
        // Functions and star references are not mapped themselves. Their nested columns are
        // rewritten with inColumnsClause set, so they take the branch that uses one name for both
        // column and alias.
        if (!(node instanceof ExpressionColumn) || (node instanceof StarColumnRef)) {
            // The flag is restored after the nested rewrite, so sibling columns are not affected.
            boolean wasInColumnsClause = inColumnsClause;
            inColumnsClause = true;
            ColumnNode result = super.rewriteFunction(node);
            inColumnsClause = wasInColumnsClause;
            return result;
        }

        // With preserveNames, the key is the column's alias when it has one, else its name. The
        // mapped short name replaces it only if buildNameMap recorded that exact key.
        String alias = (node.hasAlias() && preserveNames) ? node.getAlias()
                : node.getName();
        String tableName = OsUtils.lowerCase(node.getTableName());
        if (OsUtils.isNullOrEmpty(tableName)) {
            // An unqualified column falls back to the current node's label, the same fallback
            // buildNameMap uses, so both sides build matching keys.
            tableName = currentNode.getLabel().toLowerCase();
        }
        if (nameMap.containsKey(tableName)) {
            Hashtable<String, String> map = nameMap.get(tableName);
            // Looked up by the preserved alias or the original name, with exact case.
            if (map.containsKey(alias)) {
                alias = map.get(alias);
            }
        }

        if (preserveNames) {
            // A column whose alias already equals the mapped name needs no new node.
            if (OsUtils.textEquals(node.getAlias(), alias)) {
                return node;
            }

            // Only a direct select-list column keeps the original name as its source and takes the
            // short name as its output alias; elsewhere the original name serves as both.
            if ((clauseContext != ClauseType.COLUMNS || inColumnsClause)) {
                return new ExpressionColumn(node.getTable(), node.getName(), node.getName(), null,
                                                                node.getDataType());
            } else {
                return new ExpressionColumn(node.getTable(), node.getName(),
                                                                alias, null, node.getDataType());
            }
        } else {
            // Without preserveNames, the table part is trimmed as well and the short name becomes
            // the source column; a direct select-list column keeps its original alias.
            PropertyPath column = trimColumn(node.getTable());
            if ((clauseContext != ClauseType.COLUMNS || inColumnsClause)) {
                return new ExpressionColumn(column, alias, alias, null, node.getDataType());
            } else {
                return new ExpressionColumn(column, alias, node.getAlias(), null,
                                                                node.getDataType());
            }
        }
    }

    private Hashtable<String, Hashtable<String, String>> buildNameMap(Hashtable<String, CacheEntry> cacheInfo,
                                                                      SqlNode node) throws SqlException {
        Hashtable<String, Hashtable<String, String>> nameMap
                = new Hashtable<String, Hashtable<String, String>>();

        // First pass: every column of every cached table gets a unique short name in column order,
        // so earlier columns keep the shorter forms.
        if ((cacheInfo != null) && (cacheInfo.size() > 0)) {
            Enumeration<String> names = cacheInfo.keys();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                CacheEntry entry = cacheInfo.get(name);
                ArrayList<String> colNames = new ArrayList<String>();
                Hashtable<String, String> columnMap = new Hashtable<String, String>();
                nameMap.put(name, columnMap);
                for (int i = 0; i < entry.getColumnCount(); i++) {
                    ColumnInfo3 col = entry.getColumn(i);
                    String colName = uniqueName(colNames, col.getName(),
                                                            maxLength, caseSensitive);
                    colNames.add(colName);
                    columnMap.put(col.getName(), colName);
                }
            }
        }

        // Second pass over the query's expression columns. tempMap keeps, for each table, the
        // short names already taken in this pass.
        Hashtable<String, ArrayList<String>> tempMap = new Hashtable<String, ArrayList<String>>();
        NodeList columns = node.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            ColumnNode col = (ColumnNode) columns.get(i);
            if (!(col instanceof ExpressionColumn) || (col instanceof StarColumnRef))
                continue;

            String tableName = col.getTableName();
            String lookupName;
            if (OsUtils.isNullOrEmpty(tableName)) {
                lookupName = node.getLabel().toLowerCase();
            } else {
                lookupName = tableName.toLowerCase();
            }

            ArrayList<String> colNames;
            Hashtable<String, String> columnMap;
            if (tempMap.containsKey(lookupName)) {
                colNames = tempMap.get(lookupName);
                columnMap = nameMap.get(lookupName);
            } else {
                columnMap = nameMap.get(lookupName);
                if (columnMap == null) {
                    columnMap = new Hashtable<String, String>();
                    nameMap.put(lookupName, columnMap);
                }
                // The list is seeded with the first pass's short names, so new names cannot
                // collide with cached columns of the same table.
                colNames = new ArrayList<String>(columnMap.values());
                tempMap.put(lookupName, colNames);
            }

            // A preserved alias always gets a fresh short name, while a plain column name is added
            // only when no earlier entry mapped it.
            if ((col.hasAlias() && preserveNames)) {
                String colName = uniqueName(colNames, col.getAlias(),
                                                            maxLength, caseSensitive);
                colNames.add(colName);
                columnMap.put(col.getAlias(), colName);
            } else {
                if (!columnMap.containsKey(col.getName())) {
                    String colName = uniqueName(colNames, col.getName(),
                                                                maxLength, caseSensitive);
                    colNames.add(colName);
                    columnMap.put(col.getName(), colName);
                }
            }
        }

        return nameMap;
    }

    // Shortens the name to the maximum length, keeping the part after the last '_'.
    private String trimName(String name) {
        String result = name;
        if (trimNames && (maxLength > 0) && (result.length() >= maxLength)) {
            if (name.lastIndexOf('_') > 0) {
                String front = name.substring(0, name.lastIndexOf('_'));
                String back = name.substring(name.lastIndexOf('_'));
                result = front.substring(0, maxLength - back.length())
                        + back;
            } else {
                result = name.substring(0, maxLength);
            }
        }
        return result;
    }

    /**
     * Returns the same path when it is null or when trimming leaves its name as it is; otherwise
     * returns a copy with only the name changed.
     */
    private PropertyPath trimColumn(PropertyPath col) {
        PropertyPath column = col;
        if (col != null) {
            String tselect = trimName(col.getName());
            if (!OsUtils.textEquals(tselect, col.getName())) {
                if (col.isAliased()) {
                    column = new PropertyPath(col.getSchema(),
                                                                col.getTable(), tselect, col.getAlias(),
                                                                col.getHandler(), col.getParent(), col.getQuery(),
                                                                col.getContext());
                } else {
                    column = new PropertyPath(col.getSchema(),
                                                                col.getTable(), tselect, null,
                                                                col.getHandler(), col.getParent(), col.getQuery(),
                                                                col.getContext());
                }
            }
        }
        return column;
    }

    // Makes the name fit maxLength - 1 and, on conflict, replaces its tail with a number.
    private static String uniqueName(ArrayList<String> existing, String name,
                                     int maxLength, boolean caseSensitive) throws SqlException {
        String result = name;

        if (!caseSensitive) {
            for (String vowel : vowels) {
                result = result.replace(vowel, "");
            }
        }

        if (maxLength != -1 && result.length() > maxLength - 1) {
            result = result.substring(0, maxLength - 1);
        }

        int suffixSize = maxLength - 1;
        while (isNameTaken(existing, result)) {
            if (suffixSize <= 0) {
                throw ErrorFactory.create("CacheSqlModified",
                                                                "The column [{0}] could not be trimmed to the max column size without conflicting with other columns",
                                                                new Object[] { name });
            }
            suffixSize--;
            result = result.substring(0, Math.min(suffixSize, result.length()));
            for (int i = 0; (maxLength - 1 - suffixSize) >= ((i + "").length()); i++) {
                if (!isNameTaken(existing, result + i)) {
                    result += i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A linear scan using OsUtils.textEquals, so naming n columns of one table takes on the order
     * of n squared comparisons.
     */
    private static boolean isNameTaken(ArrayList<String> existing, String name) {
        for (int i = 0; i < existing.size(); i++) {
            if (OsUtils.textEquals(name,
                                                         existing.get(i)))
                return true;
        }
        return false;
    }
}
