/*
 * Turns a parsed SQL command into a Hashtable that maps column names to value text, resolving
 * parameter references against the supplied list and formatting values through the connection's
 * converters. extractParameters resets the per-call fields (statement, table cache, counter,
 * result), classifies the statement, and hands its root node to addStatementCriteria. That method
 * walks the statement's own columns and its filter, while addColumnCriteria builds each value and
 * putCriteria decides the final key. Table metadata is fetched lazily, at most once per call,
 * through getTableMetadata. Because these fields are shared and reset on each call, one extractor
 * serves one extraction at a time.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CriteriaExtractor {
    private Config connection;
    private BatchQuery statement;
    /**
     * Suffix for generated mapped names; restarts at 1 on every extractParameters call.
     */
    private int paramCounter;
    private Hashtable params;
    /**
     * Null until getTableMetadata first runs in the current extraction.
     */
    private Hashtable<String, CacheEntry> tableCache;
    /**
     * When true, addColumnCriteria skips columns whose metadata has no "info:value" property.
     */
    private boolean looseCriteria;

    public CriteriaExtractor(Config connection) {
        this.params = new Hashtable();
        this.looseCriteria = false;
        this.connection = connection;
    }

    public void setLooseCriteria(boolean looseCriteria) {
        this.looseCriteria = looseCriteria;
    }

    /**
     * Maps the statement type to an internal code: UPDATE 2, INSERT or UPSERT 1, DELETE 3,
     * GETDELETED 4, anything else 0. Code 0 skips the column walk but still reads the filter.
     * Command type 4 or an empty statement returns an empty table at once.
     */
    public Hashtable extractParameters(Command command, ItemList paramList) throws Exception {
        int commandType = 0;
        this.statement = BatchQuery.of(command.getQuery());
        this.tableCache = null;
        this.paramCounter = 1;
        this.params = new Hashtable();

        if (command.getCommandType() == 4 || this.statement.isEmpty()) {
            return this.params;
        }
        // An unparsed statement is rejected unless allowsUnparsed permits it and the ParseSql
        // capability is off.
        if (this.statement.getType() == QueryType.UNPARSED
                && (!ReplicationLogger.allowsUnparsed(this.connection, command)
                    || Settings.capabilities.isEnabled(ConfigKey.ParseSql, true))) {
            throw ErrorFactory.create("ConnectionException",
                    "Invalid statement for the command type specified.",
                    new Object[0]);
        }
        if (this.statement.getType() == QueryType.UPDATE) {
            commandType = 2;
        } else if (this.statement.getType() == QueryType.INSERT
                || this.statement.getType() == QueryType.UPSERT) {
            commandType = 1;
        } else if (this.statement.getType() == QueryType.DELETE) {
            commandType = 3;
        } else if (this.statement.getType() == QueryType.GETDELETED) {
            commandType = 4;
        }
        if (this.statement.getNode() != null) {
            addStatementCriteria(this.params, this.statement.getNode(), paramList, commandType);
        }
        return this.params;
    }

    /**
     * Does nothing for an insert with a values source, a select with a join, or a delete with a
     * table, so such statements yield no criteria. Otherwise, for updates without FlexibleSchema
     * the table info is fetched once, on the first column, and every column is checked for
     * existence and writability before its criterion is added. Only ExpressionColumn columns
     * contribute, with multi set so that repeated columns accumulate into a list.
     */
    private void addStatementCriteria(Hashtable criteria, SqlNode node,
            ItemList paramList, int type) throws Exception {
        boolean hasValues = node instanceof InsertStatement
                && ((InsertStatement) node).getValues() != null;
        boolean hasJoin = node instanceof SelectNode
                && ((SelectNode) node).getJoin() != null;
        boolean hasTable = node instanceof DeleteStatement
                && ((DeleteStatement) node).getTable() != null;
        if (!hasValues && !hasJoin && !hasTable) {
            if (node.getColumns() != null && type != 0) {
                CacheEntry cacheEntry = null;
                for (ColumnNode column : node.getColumns()) {
                    if (type == 2
                            && !Settings.capabilities.isEnabled(ConfigKey.FlexibleSchema,
                            false)) {
                        if (cacheEntry == null) {
                            PropertyPath path = node.getParent();
                            cacheEntry = this.connection.getTableInfo(path.getSchema(),
                                    path.getTable(), path.getName(), false, true);
                        }
                        checkColumnWritable(this.connection, column, cacheEntry);
                    }
                    if (column instanceof ExpressionColumn) {
                        addColumnCriteria(criteria,
                                (ExpressionColumn) column, null, paramList, true);
                    }
                }
            }
            // The connection option EnableLooseCriteriaEvaluation picks the lenient walk; by
            // default the strict one runs.
            if (node.getFilter() != null) {
                if (this.connection.getBoolean("EnableLooseCriteriaEvaluation", false)) {
                    addCriteria(criteria, node.getFilter(), paramList);
                } else {
                    addStrictCriteria(criteria, node.getFilter(), paramList);
                }
            }
            return;
        }
    }

    /**
     * Descends through NOT and through any binary expression, whatever its logical operator, and
     * takes every predicate whose left side is a column, whatever its comparison operator;
     * predicates with a column only on the right are ignored.
     */
    private void addCriteria(Hashtable criteria, Expression expression,
            ItemList paramList) throws Exception {
        if (expression instanceof NotExpression) {
            addCriteria(criteria, ((NotExpression) expression).getOperand(), paramList);
        } else if (expression instanceof BinaryPredicate) {
            if (((BinaryPredicate) expression).getLeft() instanceof ExpressionColumn) {
                addColumnCriteria(criteria, (ExpressionColumn) ((BinaryPredicate) expression).getLeft(),
                        ((BinaryPredicate) expression).getRight(), paramList, false);
            }
        } else if (expression instanceof BinaryExpression) {
            addCriteria(criteria, ((BinaryExpression) expression).getLeft(), paramList);
            addCriteria(criteria, ((BinaryExpression) expression).getRight(), paramList);
        }
    }

    /**
     * Accepts only equality predicates with a column on the left, and skips other predicates
     * without penalty. Any binary expression that is not AND clears everything collected so far
     * and returns false, which stops the walk all the way up. For example, a = 1 AND (b = 2 OR c =
     * 3) first adds a, then the OR empties the table, so the result is empty.
     */
    private boolean addStrictCriteria(Hashtable criteria,
            Expression expression, ItemList paramList) throws Exception {
        if (expression instanceof BinaryPredicate) {
            BinaryPredicate predicate = (BinaryPredicate) expression;
            if (predicate.getOperator() == CompareOp.EQUAL
                    && predicate.getLeft() instanceof ExpressionColumn) {
                addColumnCriteria(criteria, (ExpressionColumn) ((BinaryPredicate) expression).getLeft(),
                        ((BinaryPredicate) expression).getRight(), paramList, false);
            }
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            if (binary.getOperator() != LogicOperator.And) {
                criteria.clear();
                return false;
            }
            if (!addStrictCriteria(criteria, binary.getLeft(), paramList)) {
                return false;
            }
            if (!addStrictCriteria(criteria, binary.getRight(), paramList)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null value means the column carries its own expression, as with SET or VALUES columns;
     * filter predicates pass their right side instead.
     */
    private void addColumnCriteria(Hashtable criteria, ExpressionColumn column,
            Expression value, ItemList paramList, boolean multi) throws Exception {
        String tableName = this.statement.getNode().getLabel().toLowerCase();
        String columnName = column.getName();
        if (value == null) {
            value = column.getExpression();
        }

        String internalName = columnName;
        // With UseInternalName the metadata's internalcolumnname is used for the stripped name,
        // falling back to the column name when it is missing or empty.
        if (Settings.capabilities.isSet(ConfigKey.UseInternalName)) {
            CacheEntry internalCache = this.connection.getTableInfo(null, null, tableName, false, true);
            String stripped = toInternalColumn(columnName);
            if (internalCache.hasColumn(stripped)) {
                internalName = internalCache.getColumnProperty(stripped, "internalcolumnname");
            }
            if (internalName == null || internalName.length() <= 0) {
                internalName = columnName;
            }
        }
        Converter textConverter = connection.getTextConverter();
        Converter valueConverter = connection.getValueConverter();
        Object current = null;
        CacheEntry cache;
        // Metadata is looked up by the column's table qualifier when present, else by the
        // statement's label. With no metadata the column defaults to type 12 with precision 2000.
        if (column.getTable() != null) {
            cache = getTableMetadata().get(column.getTable().getResolvedName());
        } else {
            cache = getTableMetadata().get(tableName);
        }
        ColumnInfo3 info = new ColumnInfo3(column.getName(), 12, 2000);
        if (cache != null && cache.hasColumn(column.getName())) {
            info = cache.getColumn(column.getName());
        }
        if (looseCriteria && OsUtils.isEmpty(info.getProperty("info:value"))) {
            return;
        }

        // Parameter values are skipped when the parameter is missing or null, or the column
        // already has a criterion, so the first value wins. String values of types 3, 8, 6, 93 or
        // 91 are parsed with the value converter and then formatted, other strings pass unchanged,
        // and non-strings are formatted directly.
        if (LiteralCheck.isParameterRef(value)) {
            ParamInfo param = lookupInfo(paramList, ((ColumnRef) value).getParameterName());
            if (param != null && param.getValue() != null
                    && !criteria.containsKey(columnName)) {
                Object paramValue = param.getValue();
                String text;
                if (paramValue instanceof String) {
                    if (3 == info.getType() || 8 == info.getType()
                            || 6 == info.getType() || 93 == info.getType()
                            || 91 == info.getType()) {
                        text = textConverter.toText(valueConverter.parse(
                                (String) paramValue, info.getType(), info.getPrecision()));
                    } else {
                        text = (String) paramValue;
                    }
                } else {
                    text = textConverter.toText(param.getValue());
                }
                if (text != null) {
                    putCriteria(criteria, internalName, text, multi);
                }
            }
        } else {
            // Builds a parenthesised, comma-separated list, quoting STRING and DATETIME items. For
            // example 'x' and 5 give ('x',5). An unresolved parameter item keeps type UNKNOWN and
            // empty text, so it leaves an empty slot such as (,5).
            if (value instanceof InList) {
                StringBuilder builder = new StringBuilder();
                for (Expression item : ((InList) value).getItems()) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    int dataType = DataType.UNKNOWN;
                    String text = "";
                    if (LiteralCheck.isParameterRef(item)) {
                        ParamInfo param = lookupInfo(paramList, ((ColumnRef) item).getParameterName());
                        if (param != null && param.getValue() != null
                                && !criteria.containsKey(columnName)) {
                            dataType = ReplicationLogger.toDataType(info.getType());
                            Object paramValue = param.getValue();
                            if (paramValue instanceof String) {
                                if (3 == info.getType() || 8 == info.getType()
                                        || 6 == info.getType() || 93 == info.getType()
                                        || 91 == info.getType()) {
                                    text = textConverter.toText(valueConverter.parse(
                                            (String) paramValue, info.getType(), info.getPrecision()));
                                } else {
                                    text = (String) paramValue;
                                }
                            } else {
                                text = textConverter.toText(paramValue);
                            }
                        }
                    } else {
                        ConstantValue constant = item.getConstant();
                        dataType = constant.getType();
                        String raw = constant.asString("");
                        // Numeric literals are reparsed with the column's type and precision so
                        // their text matches what the converter would produce.
                        if (DataType.NUMBER == dataType) {
                            text = textConverter.toText(Converter.NUMERIC.parse(
                                    raw, info.getType(), info.getPrecision()));
                        } else {
                            text = raw;
                        }
                    }
                    if (dataType == DataType.STRING || dataType == DataType.DATETIME) {
                        builder.append("'").append(text).append("'");
                    } else {
                        builder.append(text);
                    }
                }
                putCriteria(criteria, internalName, "(" + builder.toString() + ")", multi);
            } else if (value instanceof ColumnRef) {
                ConstantValue constant = value == null ? null : value.getConstant();
                // A missing or NULL-typed constant adds no criterion for this column.
                if (constant == null || constant.getType() == DataType.NULL) {
                    return;
                }
                String text;
                if (3 == info.getType() || 8 == info.getType() || 6 == info.getType()) {
                    if (constant.getType() == DataType.NUMBER) {
                        text = textConverter.toText(Converter.NUMERIC.parse(
                                constant.asString((String) null), info.getType(), info.getPrecision()));
                    } else {
                        text = textConverter.toText(valueConverter.parse(
                                constant.asString((String) null), info.getType(), info.getPrecision()));
                    }
                } else if (93 == info.getType() || 91 == info.getType()) {
                    String raw = constant.asString((String) null);
                    Object converted;
                    try {
                        converted = valueConverter.parse(raw, info.getType(), info.getPrecision());
                    } catch (SqlException ex) {
                        if (!this.connection.supports(ConfigKey.SupportsDateLiterals, false)) {
                            throw ex;
                        }
                        converted = raw;
                    }
                    text = textConverter.toText(converted);
                } else {
                    text = constant.asString((String) null);
                }
                if (text != null) {
                    putCriteria(criteria, internalName, text, multi);
                }
            }
        }
    }
    /**
     * Builds the table-name map lazily. If fetching fails, the empty table assigned first stays in
     * place, so later lookups return null and the default column info applies.
     */
    private Hashtable<String, CacheEntry> getTableMetadata() {
        if (this.tableCache == null) {
            this.tableCache = new Hashtable<String, CacheEntry>();
            if (this.statement.getNode() != null) {
                try {
                    this.tableCache = this.connection.getTableInfos(this.statement.getNode());
                } catch (Exception ex) { /* ignore */ }
            }
        }
        return this.tableCache;
    }

    /**
     * Throws ColumnDoesNotExistException for an unknown column, and ReadOnlyException for a
     * read-only column unless the connection allows read-only columns in updates.
     */
    private static void checkColumnWritable(Config connection, ColumnNode column,
            CacheEntry cache) throws Exception {
        if (!cache.hasColumn(column.getName())) {
            throw ErrorFactory.create("ColumnDoesNotExistException",
                    "The column [{0}] does not exist",
                    new Object[]{column.getName()});
        }
        if (!connection.getBoolean("allowreadonlycolumnsinupdate", false)
                && cache.isReadOnly(column.getName())) {
            throw ErrorFactory.create("ReadOnlyException",
                    "Column [{0}] could not be updated. This column is read-only.",
                    new Object[]{column.getName()});
        }
    }

    private static ParamInfo lookupInfo(ItemList paramList, String name) {
        return ReplicationLogger.findParameter(paramList, name);
    }

    /**
     * Keeps the text before the first '#', so "Amount#1" becomes "Amount"; when that prefix is
     * empty, as in "#id", the whole name is returned with '#' replaced by '_'.
     */
    private static String toInternalColumn(String columnName) {
        if (columnName.contains("#")) {
            String prefix = columnName.substring(0, columnName.indexOf('#'));
            if (OsUtils.isEmpty(prefix)) {
                prefix = OsUtils.replace(columnName, "#", "_");
            }
            return prefix;
        }
        return columnName;
    }

    /**
     * The key is stripped of its '#' suffix unless FlexibleSchema is set. With UseMappedInput the
     * real name is stored under "map:mappednameN" and "mappednameN" becomes the key; N grows on
     * every call, so keys in that mode never collide and never merge. Otherwise a multi value for
     * an existing key turns "1" into the list ["1","2"] and appends later values, while a
     * non-multi value overwrites.
     */
    private void putCriteria(Hashtable criteria, String key, String value,
            boolean multi) {
        String actualKey = Settings.capabilities.isSet(ConfigKey.FlexibleSchema)
                ? key : toInternalColumn(key);
        if (Settings.capabilities.isSet(ConfigKey.UseMappedInput)) {
            criteria.put("map:mappedname" + this.paramCounter, actualKey);
            actualKey = "mappedname" + this.paramCounter++;
        }
        if (criteria.containsKey(actualKey) && multi) {
            Object existing = criteria.get(actualKey);
            if (existing instanceof List) {
                ((List) existing).add(value);
            } else {
                String first = (String) existing;
                criteria.remove(actualKey);
                List list = new ArrayList();
                list.add(first);
                list.add(value);
                criteria.put(actualKey, list);
            }
        } else {
            criteria.put(actualKey, value);
        }
    }
}
