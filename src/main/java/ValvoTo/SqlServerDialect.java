/*
 * Produces and parses SQL Server column DDL and a few expression forms. Identifiers are escaped by
 * doubling the closing bracket and then quoted through the shared default ParamContext. Add, alter
 * and drop column actions each carry exactly one column, both when parseAlterAction builds them
 * and when getAlterColumnSql renders them. Cases it does not handle fall through to DialectDef.
 */
package ValvoTo;

import java.util.Iterator;

public class SqlServerDialect extends DialectDef {

    /**
     * Used both to quote names and as the param context for NEGATE formatting.
     */
    private static final ParamContext quoter = ParamContext.DEFAULT;

    /**
     * Returns ident unchanged when it is empty or when either quote is an empty string; a null
     * quote on either side switches both to square brackets. Only rq matters for escaping, and the
     * result carries no surrounding quotes.
     */
    @Override
    public String escapeIdentifier(String ident, String lquote, String rquote) {
        if (DriverUtils.isEmpty(ident)) {
            return ident;
        }

        if ((lquote != null && lquote.length() == 0) || (rquote != null && rquote.length() == 0)) {
            return ident;
        }

        if (null == lquote || null == rquote) {
            lquote = "[";
            rquote = "]";
        }

        char lq = lquote.charAt(0), rq = rquote.charAt(0);
        StringBuilder buffer = new StringBuilder();

        // Only the closing quote character is doubled.
        for (int i = 0; i < ident.length(); i++) {
            char c = ident.charAt(i);
            // With rq set to ], the name a]b becomes a]]b.
            if (c == rq) {
                buffer.append(c);
            }
            buffer.append(c);
        }

        return buffer.toString();
    }

    /**
     * Renders a column clause starting with a space: ADD with a full column definition, ALTER
     * COLUMN with name and type, DROP COLUMN with the name. Any column count other than one raises
     * DataException, and other action kinds go to the base class.
     */
    @Override
    public String getAlterColumnSql(AlterAction action) throws Exception {
        if (action instanceof ColumnAction) {
            ColumnAction addition = (ColumnAction) action;
            NodeList columns = addition.getColumns();

            if (addition.getType() == StatementType.ADD_COLUMN) {
                if (columns.size() != 1) {
                    throw new DataException("SqlServerDialect", "Add column action must have one column definition.");
                }

                StringBuffer result = new StringBuffer();

                result.append(" ADD ");
                result.append(getColumnDefinition((ChangeFilter) columns.get(0)));
                return result.toString();
            } else if (addition.getType() == StatementType.ALTER_COLUMN) {
                if (columns.size() != 1) {
                    throw new DataException("SqlServerDialect", "Alter column action must have one column definition.");
                }

                StringBuffer result = new StringBuffer();

                // Nullability, default and identity are not written here, only the quoted name and
                // the formatted type.
                result.append(" ALTER COLUMN");

                ChangeFilter col = (ChangeFilter) columns.get(0);
                result.append(" ").append(quoteName(col.name));
                result.append(" ").append(SqlUtils.formatType(col.type, col.length,
                        col.scale));

                return result.toString();
            } else if (addition.getType() == StatementType.DROP_COLUMN) {
                if (columns.size() != 1) {
                    throw new DataException("SqlServerDialect", "Drop column action must have one column definition.");
                }

                StringBuffer result = new StringBuffer();

                result.append(" DROP COLUMN");

                ChangeFilter col = (ChangeFilter) columns.get(0);
                result.append(" ").append(quoteName(col.name));

                return result.toString();
            }
        }

        return super.getAlterColumnSql(action);
    }

    @Override
    public AlterAction parseAlterAction(SqlParser parser) throws Exception {
        // Peeking leaves an unmatched keyword in the stream for the base class; each branch
        // consumes its keyword before reading further.
        Token token = parser.peekToken();

        if (token.matches("ADD")) {
            parser.nextToken();

            NodeList columns = new NodeList();
            columns.add(parseColumnDefinition(parser));

            return new AddColumnAction(columns, false, false);
        } else if (token.matches("ALTER")) {
            NodeList columns = new NodeList();

            parser.nextToken();
            // After ALTER or DROP, the COLUMN keyword is required, and the next token is taken as
            // the column name.
            parser.expect("COLUMN");

            Token name_token = parser.nextToken();
            ChangeFilter col = new ChangeFilter();

            col.name = SqlUtils.parseIdentifier(name_token, this);

            TypeSpec dt = SqlUtils.parseDataType(parser, null);
            col.type = dt.getType();

            // Only the first type parameter is kept as the length; the scale is never set on this
            // path.
            if (dt.getParams().length >= 1) {
                col.length = dt.getParams()[0];
            }

            columns.add(col);

            return new AlterColumnAction(columns);
        } else if (token.matches("DROP")) {
            NodeList columns = new NodeList();

            parser.nextToken();
            parser.expect("COLUMN");

            Token name_token = parser.nextToken();
            ChangeFilter col = new ChangeFilter();
            col.name = SqlUtils.parseIdentifier(name_token, this);

            columns.add(col);

            return new DropColumnAction(columns, false);
        }

        return super.parseAlterAction(parser);
    }

    /**
     * Appends in a fixed order: quoted name, type, NOT NULL when not nullable, UNIQUE, IDENTITY,
     * then DEFAULT. A non-null unique column with default 0 ends with NOT NULL UNIQUE DEFAULT 0. A
     * non-empty identity adds only the keyword, not its value.
     */
    @Override
    public String getColumnDefinition(ChangeFilter col) throws Exception {
        StringBuilder colDef = new StringBuilder();

        colDef.append(quoteName(col.name));
        colDef.append(" ").append(SqlUtils.formatType(col.type, col.length,
                col.scale));

        if (!col.nullable) {
            colDef.append(" NOT NULL");
        }

        if (col.unique) {
            colDef.append(" UNIQUE");
        }

        if (!DriverUtils.isEmpty(col.identity)) {
            colDef.append(" IDENTITY");
        }

        if (!DriverUtils.isEmpty(col.defaultValue)) {
            colDef.append(" DEFAULT ").append(col.defaultValue);
        }

        return colDef.toString();
    }

    @Override
    public ChangeFilter parseColumnDefinition(SqlParser parser) throws Exception {
        return SqlUtils.parseColumn(parser, null, this);
    }

    /**
     * Collects primary key columns in list order, so key columns a and b give PRIMARY KEY(a, b),
     * each name passed through quoteName; with no key column, the base class decides.
     */
    @Override
    public String getPrimaryKeySql(NodeList<ChangeFilter> list) throws Exception {
        StringBuilder buffer = new StringBuilder();

        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            ChangeFilter col = (ChangeFilter) iter.next();

            if (col.primaryKey) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }

                buffer.append(quoteName(col.name));
            }
        }

        if (buffer.length() > 0) {
            buffer.insert(0, "PRIMARY KEY(");
            buffer.append(")");

            return buffer.toString();
        }

        return super.getPrimaryKeySql(list);
    }

    /**
     * Returns the text of an identifier starting with @@ as written, and formats NEGATE calls
     * through a provider built for this dialect; every other expression yields null.
     */
    @Override
    public String getUnaryOrVariableSql(Expression expr) throws Exception {
        if (expr instanceof ParamMarker) {
            ParamMarker pm = (ParamMarker) expr;

            if (pm.getOperand() instanceof ColumnRef) {
                ColumnRef colref = (ColumnRef) pm.getOperand();

                if (colref.isIdentifier() &&
                        colref.getText().startsWith("@@")) {
                    return colref.getText();
                }
            }
        } else if (expr instanceof FunctionCall) {
            FunctionCall fc = (FunctionCall) expr;

            if (DriverUtils.equalsIgnoreCase(fc.getName(), "NEGATE")) {
                DatabaseProvider provider = DatabaseProvider.forDialect(this);

                provider.setParamContext(quoter);

                return SqlUtils.formatFunction(fc, provider);
            }
        }

        return null;
    }

    /**
     * Always escapes for brackets before quoting, whatever quotes the caller might use elsewhere.
     */
    private String quoteName(String name) {
        return quoter.quote(escapeIdentifier(name, "[", "]"));
    }

}
