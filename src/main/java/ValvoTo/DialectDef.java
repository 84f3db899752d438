package ValvoTo;

/**
 * Base of the SQL dialects: how a database quotes names. The default quotes with backticks, as
 * MySQL does.
 */
public class DialectDef {

    private DialectDef config;

    public void setConfig(DialectDef config) { this.config = config; }

    public DialectDef getConfig() { return config; }

    public String getOpenQuote() { return "`"; }

    public String getCloseQuote() { return "`"; }

    /** The name with a closing quote inside it doubled, without the quotes around it (as a catalog query compares it). */
    public String encodeIdentifier(String name, String open, String close) {
        return escapeIdentifier(name, open, close);
    }

    public String quoteIdentifier(String name) {
        return name == null ? null : getOpenQuote() + encodeIdentifier(name, getOpenQuote(), getCloseQuote()) + getCloseQuote();
    }

    /** The name with each closing quote doubled, without the quotes around it. */
    public String escapeIdentifier(String ident, String lquote, String rquote) {
        return ident == null || rquote == null || rquote.isEmpty() ? ident : ident.replace(rquote, rquote + rquote);
    }

    /** The ALTER TABLE fragment of a column action: " ADD def", " ALTER COLUMN name type", " DROP COLUMN name". */
    public String getAlterColumnSql(AlterAction action) throws Exception {
        if (!(action instanceof ColumnAction) || ((ColumnAction) action).getColumns().size() != 1) {
            throw new DataException("DialectDef", "The alter action is not supported.");
        }
        ChangeFilter col = (ChangeFilter) ((ColumnAction) action).getColumns().get(0);
        if (action.getType() == StatementType.ADD_COLUMN) return " ADD " + getColumnDefinition(col);
        if (action.getType() == StatementType.ALTER_COLUMN) return " ALTER COLUMN " + quoteIdentifier(col.name) + " " + col.type;
        return " DROP COLUMN " + quoteIdentifier(col.name);
    }

    /** Dialects that read ALTER TABLE actions themselves override this. */
    public AlterAction parseAlterAction(SqlParser parser) throws Exception {
        throw new DataException("DialectDef", "The ALTER TABLE action is not supported.");
    }

    public String getColumnDefinition(ChangeFilter col) throws Exception {
        StringBuilder sb = new StringBuilder(quoteIdentifier(col.name)).append(' ').append(col.type);
        if (!DriverUtils.isNullOrEmpty(col.length)) sb.append('(').append(col.length).append(col.scale > 0 ? "," + col.scale : "").append(')');
        if (!col.nullable) sb.append(" NOT NULL");
        if (col.unique) sb.append(" UNIQUE");
        if (!DriverUtils.isNullOrEmpty(col.defaultValue)) sb.append(" DEFAULT ").append(col.defaultValue);
        return sb.toString();
    }

    /** Dialects that read column definitions themselves override this. */
    public ChangeFilter parseColumnDefinition(SqlParser parser) throws Exception {
        throw new DataException("DialectDef", "Column definitions are not read by this dialect.");
    }

    /** PRIMARY KEY(...) of the columns flagged primaryKey, or null when none is. */
    public String getPrimaryKeySql(NodeList<ChangeFilter> list) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (ChangeFilter c : list) {
            if (c.primaryKey) sb.append(sb.length() > 0 ? ", " : "").append(quoteIdentifier(c.name));
        }
        return sb.length() == 0 ? null : "PRIMARY KEY(" + sb + ")";
    }

    /** The SQL of an expression that the dialect writes its own way, or null for the standard form. */
    public String getUnaryOrVariableSql(Expression expr) throws Exception {
        return null;
    }

    /** How statements in this dialect quote names and mark parameters. */
    public ParamContext getParamContext() {
        return new ParamContext(getOpenQuote() + "%s" + getCloseQuote(), "@", true, false, true, false, false);
    }
}
