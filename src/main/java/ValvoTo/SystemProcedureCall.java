/*
 * Answers statements aimed at the driver's built-in system objects. run matches a CALL, parses the
 * named RSB script as XML, builds its inputs from positional arguments, named parameters, defaults
 * and rsb:set values, runs the script's op and turns the declared outputs into at most one row.
 * isSystemTable and selectSystemTable send SELECTs on tables that RSD scripts declare to
 * MetadataProvider. isInformationSchemaTable and selectInformationSchema answer two
 * INFORMATION_SCHEMA tables from the connection's metadata and filter their rows in memory with
 * matches. Both SELECT paths end in select, which picks the columns the query names.
 */
package ValvoTo;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs a CALL of a system procedure, one whose NAME.RSB script SystemScriptCatalog holds: the
 * script's inputs (rsb:info input, with their defaults, then rsb:set) are filled from the call's
 * arguments, in order or as @Name = value, and its op is run. An op of MysqlProvider's
 * procedureClasses (mysqladoX is RSSBUS.MYSQLADOOPS.X) gives the script's outputs as one row;
 * coreClearMetadataCache empties the connection's metadata cache; coreInstallLicense is refused,
 * as no licence server answers this driver. SELECTs on the system tables that the NAME.RSD
 * scripts declare are answered by MetadataProvider.
 */
final class SystemProcedureCall {
    /**
     * Accepts an optional leading brace, then CALL, EXEC or EXECUTE in any case, skips dotted
     * qualifiers with or without backticks, and captures the bare procedure name; for example
     * {call `db`.`SomeProc`(1)} gives SomeProc. DOTALL lets the arguments span lines.
     */
    private static final Pattern CALL = Pattern.compile("(?is)^\\s*\\{?\\s*(?:call|exec|execute)\\s+(?:[`\\w]+\\.)*`?(\\w+)`?.*");

    /**
     * Finds the title attribute of an rsb:info element; isSystemTable compares it with the table a
     * SELECT names.
     */
    private static final Pattern TITLE = Pattern.compile("<rsb:info title=\"([^\"]+)\"");

    private SystemProcedureCall() {
    }

    /** The rows of the call, or null when the statement is not a call of a system procedure. */
    static DataSet run(Config config, DataContext context, String sql, ItemList params) throws Exception {
        Matcher m = CALL.matcher(sql);
        // The script is looked up as the captured name plus .RSB; an unmatched statement or an
        // unknown name makes run return null, the signal that this is not a system call.
        String script = m.matches() ? SystemScriptCatalog.forMySql().getScript(m.group(1) + ".RSB") : null;
        if (script == null) return null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
        // One leading { and one trailing } (with trailing blanks) are removed so NameParser sees a
        // plain CALL whether or not escape braces were used.
        Map<String, String> inputs = readInputs(root, NameParser.parse(sql.trim().replaceFirst("^\\{", "").replaceFirst("}\\s*$", "")), params);
        NodeList sets = root.getElementsByTagName("rsb:set");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            // rsb:set entries are applied after the arguments and overwrite an input of the same
            // name; a leading _input. is stripped, so attr _input.Foo sets Foo.
            inputs.put(set.getAttribute("attr").replaceFirst("^_input\\.", ""), set.getAttribute("value"));
        }
        // The op comes from the first rsb:push element, else the first rsb:call; attribute returns
        // an empty string when the tag is absent.
        String op = attribute(root, "rsb:push", "op");
        if (op.isEmpty()) op = attribute(root, "rsb:call", "op");
        ItemList in = new ItemList();
        // Entries keep the map's order: declared inputs first, keeping their place even when
        // rsb:set overwrote them, then names that only rsb:set supplied.
        for (Map.Entry<String, String> e : inputs.entrySet()) in.add(new ParamInfo(e.getKey(), e.getValue()));

        ItemList out;
        if (op.equalsIgnoreCase("coreInstallLicense")) {
            throw new SqlException("License", "The license request was refused: no license server accepted it.");
        } else if (op.equalsIgnoreCase("coreClearMetadataCache")) {
            // Only a DataStoreProxy has a cache to clear; any other context still succeeds, and
            // every declared output is then null.
            if (context instanceof DataStoreProxy) ((DataStoreProxy) context).clearCache();
            out = new ItemList();
        } else {
            // For example op mysqladoGetVersion becomes the key RSSBUS.MYSQLADOOPS.GETVERSION;
            // substring(8) drops the eight-letter mysqlado prefix before upper-casing.
            Class<?> action = op.startsWith("mysqlado") ? MysqlProvider.procedureClasses.get(("RSSBUS.MYSQLADOOPS." + op.substring(8)).toUpperCase(Locale.ROOT)) : null;
            if (action == null) throw new SqlException("DataContext", "The operation " + op + " of " + m.group(1) + " is not available.");
            try {
                Object instance = action.getDeclaredConstructor().newInstance();
                // The class must have a no-argument constructor and a public
                // execute(ConnectionProperties4, ItemList) returning an ItemList; it is called
                // reflectively with the config and the inputs.
                out = (ItemList) action.getMethod("execute", ConnectionProperties4.class, ItemList.class).invoke(instance, config, in);
            } catch (InvocationTargetException ex) {
                // Rethrows what the operation itself threw, so callers see its own exception; a
                // cause that is not an Exception leaves the reflection wrapper thrown.
                throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
            }
        }
        // Every output element in the script, in document order, becomes a column; positions
        // records each name's index for RowData, and its value is taken by name from the op's
        // results, or null when the op gave none.
        NodeList outputs = root.getElementsByTagName("output");
        ColumnInfo3[] columns = new ColumnInfo3[outputs.getLength()];
        Hashtable<String, Integer> positions = new Hashtable<String, Integer>();
        Vector<Object> row = new Vector<Object>();
        for (int i = 0; i < columns.length; i++) {
            String name = ((Element) outputs.item(i)).getAttribute("name");
            columns[i] = new ColumnInfo3(i + 1, "", "", m.group(1), "", name, null, 12, 2000, -1, -1, false, true, false, true, true,
                    false, false, null, null, null);
            positions.put(name, i);
            ParamInfo value = ReplicationLogger.findByName(out, name);
            row.add(value == null ? null : value.getValue());
        }
        List<Object> rows = new ArrayList<Object>();
        // A script that declares no outputs yields an empty result rather than one row with no
        // columns.
        if (columns.length > 0) rows.add(new RowItem(new RowGroup("", new RowData(false, positions, row, null)), true));
        return new ListDataSet(columns, rows, null);
    }

    /** The script's inputs by name: the call's arguments over the declared defaults; a required one must be given. */
    private static Map<String, String> readInputs(Element root, NameParser call, ItemList params) throws Exception {
        // Every input element counts, in document order; more call arguments than declared inputs
        // are rejected.
        NodeList declared = root.getElementsByTagName("input");
        SelectQuery query = call.getSelect();
        ArrayList<Expression> args = new ArrayList<Expression>();
        // Positional arguments come from the context of the parsed select's parent; without such a
        // context the call has none and only named parameters and defaults apply.
        if (query != null && query.getParent() != null && query.getParent().hasContext()) args.addAll(query.getParent().getContext().getArguments());
        if (args.size() > declared.getLength()) throw new SqlException("DataContext", "The number of parameter names and values do not match.");
        Map<String, String> inputs = new LinkedHashMap<String, String>();
        int markers = 0;
        for (int i = 0; i < declared.getLength(); i++) {
            Element input = (Element) declared.item(i);
            // the n-th ? marker of the call takes the statement's parameter ?n
            boolean marker = i < args.size() && args.get(i) instanceof ColumnNode && "?".equals(((ColumnNode) args.get(i)).getName());
            // Markers count only ? arguments: for CALL p(?, 'x', ?) the first input takes
            // parameter ?1, the second the literal x, the third parameter ?2.
            String name = input.getAttribute("name"), value = marker ? valueOf(new ColumnRef("?" + ++markers), params) : i < args.size() ? valueOf(args.get(i), params) : null;
            // Named parameters are consulted only when no positional value was found; @Name
            // matches an input case-insensitively with the @ removed, and the last match wins.
            if (value == null && query != null && query.getParameters() != null) {
                for (ParameterEntry p : query.getParameters()) {
                    if (p.getName().replaceFirst("^@", "").equalsIgnoreCase(name)) value = valueOf(p.getValue(), params);
                }
            }
            // A default attribute, even an empty one, fills a missing value before the required
            // check, so only a required input with no default can fail.
            if (value == null && input.hasAttribute("default")) value = input.getAttribute("default");
            if (value == null && "true".equals(input.getAttribute("required").trim())) {
                throw new SqlException("DataContext", "The input " + name + " is required.");
            }
            // Inputs still without a value are left out of the map rather than stored as null.
            if (value != null) inputs.put(name, value);
        }
        return inputs;
    }

    private static String valueOf(Expression e, ItemList params) throws Exception {
        // A parameter reference, or a ColumnRef named like ?1, is looked up among the statement's
        // parameters; an unbound or null parameter gives null, so a default can still apply.
        if (LiteralCheck.isParameterRef(e) || e instanceof ColumnRef && ((ColumnRef) e).getParameterName().matches("\\?[0-9]+")) {
            ParamInfo p = ReplicationLogger.findParameter(params, ((ColumnRef) e).getParameterName());
            return p == null || p.getValue() == null ? null : p.getValue().toString();
        }
        // Anything else must fold to a constant; a non-constant expression also gives null.
        ConstantValue constant = e == null ? null : e.getConstant();
        return constant == null ? null : constant.asString(null);
    }

    private static String attribute(Element root, String tag, String name) {
        NodeList found = root.getElementsByTagName(tag);
        return found.getLength() == 0 ? "" : ((Element) found.item(0)).getAttribute(name);
    }

    /** True for a table that a NAME.RSD script of SystemScriptCatalog declares by its title (sys_procedures, ...). */
    static boolean isSystemTable(PropertyPath table) throws Exception {
        // A schema-qualified name is never treated as a system table; only a bare name is
        // compared.
        if (table == null || table.getName() == null || !OsUtils.isNullOrEmpty(table.getSchema())) return false;
        SystemScriptCatalog catalog = SystemScriptCatalog.forMySql();
        for (String name : catalog.getScriptNames()) {
            Matcher title = TITLE.matcher(catalog.getScript(name));
            // Only RSD scripts count, and only the first rsb:info title in each is compared,
            // ignoring case.
            if (name.endsWith(".RSD") && title.find() && title.group(1).equalsIgnoreCase(table.getName())) return true;
        }
        return false;
    }

    /** The rows of a SELECT on a system table, read by MetadataProvider: the columns the query names, or all for *. */
    static DataSet selectSystemTable(Config config, NameParser parsed, ItemList params) throws Exception {
        MetadataProvider provider = new MetadataProvider(config);
        PropertyPath from = parsed.getQuery().getFrom();
        ColumnInfo3[] all = provider.getColumns(from.getSchema(), from.getTable(), from.getName());
        // The whole query runs through MetadataProvider, and every row is copied out of its result
        // before select picks the columns.
        DataSet result = provider.execute(new MetadataStatement(config, new ExecutableStatement(parsed, 1)), new ParamList(params), 0);
        List<Object> rows = new ArrayList<Object>();
        while (result.next()) rows.add(((MetadataResult) result).getRow());
        return select(parsed, all, rows);
    }

    /** The INFORMATION_SCHEMA tables that the engine answers from the connection's own metadata, by name. */
    private static final Map<String, ColumnInfo3[]> INFORMATION_SCHEMA = new LinkedHashMap<String, ColumnInfo3[]>();

    static {
        // Keys must be upper case, because isInformationSchemaTable and selectInformationSchema
        // upper-case the requested name before looking it up.
        INFORMATION_SCHEMA.put(PrimaryKeyConstraintsTable.TABLE_NAME, columns("CONSTRAINT_SCHEMA", "CONSTRAINT_NAME", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_TYPE"));
        INFORMATION_SCHEMA.put("ROUTINES", columns("SPECIFIC_NAME", "ROUTINE_CATALOG", "ROUTINE_SCHEMA", "ROUTINE_NAME", "ROUTINE_TYPE", "DATA_TYPE",
                "ROUTINE_BODY", "ROUTINE_DEFINITION", "PARAMETER_STYLE", "IS_DETERMINISTIC", "SQL_DATA_ACCESS", "SECURITY_TYPE", "SQL_MODE",
                "ROUTINE_COMMENT", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION", "DATABASE_COLLATION"));
    }

    private static ColumnDefinition[] columns(String... names) {
        ColumnDefinition[] columns = new ColumnDefinition[names.length];
        // Every column gets the type java.sql.Types.VARCHAR and length 255, whatever it holds.
        for (int i = 0; i < names.length; i++) columns[i] = new ColumnDefinition(names[i], java.sql.Types.VARCHAR, 255);
        return columns;
    }

    /** True for INFORMATION_SCHEMA.TABLE_CONSTRAINTS and INFORMATION_SCHEMA.ROUTINES. */
    static boolean isInformationSchemaTable(PropertyPath table) {
        // The INFORMATION_SCHEMA qualifier is read from getTable and the name is upper-cased, so
        // information_schema.routines matches too.
        return table != null && table.getName() != null && "INFORMATION_SCHEMA".equalsIgnoreCase(table.getTable())
                && INFORMATION_SCHEMA.containsKey(table.getName().toUpperCase(Locale.ROOT));
    }

    /**
     * A SELECT on an INFORMATION_SCHEMA table that the engine answers (QueryPassthrough=false):
     * TABLE_CONSTRAINTS from PrimaryKeyConstraintsTable, ROUTINES from RoutineMetadataLoader, each
     * over the connection's database.
     */
    static DataSet selectInformationSchema(Config config, DataContext context, NameParser parsed) throws Exception {
        PropertyPath from = parsed.getQuery().getFrom();
        String name = from.getName().toUpperCase(Locale.ROOT);
        ColumnInfo3[] all = INFORMATION_SCHEMA.get(name);
        String database = config.getProperty("Database");
        // Both tables are built over a single SchemaEntry named after the connection's Database
        // property.
        SchemaEntry schema = new SchemaEntry(database, database, context);
        ListDataSet result;
        if (name.equals(PrimaryKeyConstraintsTable.TABLE_NAME)) {
            SchemaEntries schemas = new SchemaEntries();
            schemas.entries.add(schema);
            // The loaders' results are cast to ListDataSet so that their rows list can be filtered
            // directly.
            result = (ListDataSet) new PrimaryKeyConstraintsTable(schemas, all).queryRows();
        } else {
            ConnectionInfo connection = new ConnectionInfo(database);
            connection.schemas.add(schema);
            result = (ListDataSet) new RoutineMetadataLoader(connection, (ColumnDefinition[]) all).load();
        }
        List<Object> rows = new ArrayList<Object>();
        for (Object row : result.rows) {
            // The WHERE clause is applied here, in memory; a form that matches does not support
            // makes the whole query fail instead of returning unfiltered rows.
            if (matches((ColumnReference) row, parsed.getQuery().getWhere())) rows.add(row);
        }
        return select(parsed, all, rows);
    }

    /**
     * Whether a row meets the WHERE clause: AND, OR, and a column compared (=, <>, LIKE, NOT LIKE)
     * with a literal, ignoring case. A row meets a missing clause.
     */
    private static boolean matches(ColumnReference row, Expression where) throws Exception {
        if (where == null) return true;
        if (where instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) where;
            // AND and OR recurse on both sides with short-circuit evaluation, so for A OR B the
            // right side is not evaluated once A holds.
            if (b.getOperator() == LogicOperator.And) return matches(row, b.getLeft()) && matches(row, b.getRight());
            if (b.getOperator() == LogicOperator.Or) return matches(row, b.getLeft()) || matches(row, b.getRight());
        }
        // Any other leaf must be a named column compared with a constant; everything else is
        // rejected.
        if (!(where instanceof BinaryPredicate) || ((BinaryPredicate) where).getColumnName() == null || ((BinaryPredicate) where).getRight() == null
                || ((BinaryPredicate) where).getRight().getConstant() == null) {
            throw new SqlException("DataContext", "This query expression is not supported: " + where + ".");
        }
        BinaryPredicate p = (BinaryPredicate) where;
        // The column name is unquoted before it is looked up in the row.
        Object v = row.getValue(OsUtils.unquote(p.getColumnName(), true));
        String value = v == null ? null : v.toString(), literal = p.getRight().getConstant().asString(null);
        // A null on either side fails every operator, NOT_EQUAL and NOT LIKE included.
        if (value == null || literal == null) return false;
        switch (p.getOperator()) {
            case EQUAL: return value.equalsIgnoreCase(literal);
            case NOT_EQUAL: return !value.equalsIgnoreCase(literal);
            case LIKE: case NOT_LIKE:
                StringBuilder regex = new StringBuilder();
                // LIKE becomes a regex: % turns into .*, _ into ., and each other character is
                // quoted; so 'a_%' matches ab and abcd but not a.
                for (char c : literal.toCharArray()) regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                // The regex must cover the whole value; comparing the result with the LIKE test
                // inverts it for NOT LIKE.
                return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches() == (p.getOperator() == CompareOp.LIKE);
            default:
                throw new SqlException("DataContext", "This query expression is not supported: " + where + ".");
        }
    }

    /** The rows with the columns the query names, or all for *. */
    private static DataSet select(NameParser parsed, ColumnInfo3[] all, List<?> rows) throws Exception {
        PropertyPath from = parsed.getQuery().getFrom();
        List<ColumnInfo3> columns = new ArrayList<ColumnInfo3>();
        for (ColumnNode selected : parsed.getQuery().getColumns()) {
            int before = columns.size();
            for (ColumnInfo3 c : all) {
                // Each selected item adds every column it matches, so * adds all of them and a
                // name listed twice appears twice.
                if (selected instanceof StarColumnRef || c.getColumnName().equalsIgnoreCase(selected.getName())) columns.add(c);
            }
            // A selected name that matches no column of the table raises Unknown column.
            if (columns.size() == before) throw new SqlException("DataContext", "Unknown column '" + selected.getName() + "' in " + from.getName() + ".");
        }
        // Rows pass through as they are; only the column list is narrowed to the selection.
        return new ListDataSet(columns.toArray(new ColumnInfo3[0]), new ArrayList<Object>(rows), null);
    }
}
