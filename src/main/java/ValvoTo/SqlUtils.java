package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Column DDL pieces shared by the dialects: reading a column definition or data type from a parser
 * and writing types and functions back as text.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /** TYPE, TYPE(length) or TYPE(length,scale); the scale is written only when it is above 0. */
    public static String formatType(String type, String length, int scale) {
        if (DriverUtils.isNullOrEmpty(length)) return type;
        return type + "(" + length + (scale > 0 ? "," + scale : "") + ")";
    }

    /**
     * The name a token gives. Bracket and backtick quotes are already removed by the tokenizer; a
     * double-quoted string is a name when the dialect quotes names with double quotes.
     */
    public static String parseIdentifier(Token token, DialectDef dialect) throws SqlException {
        if (token.isIdentifier()) return token.text;
        if (token.isString() && dialect != null && token.raw.startsWith("\"") && "\"".equals(dialect.getOpenQuote())) return token.text;
        throw new SqlException("SqlUtils", "Expected a name but found '" + token + "'.");
    }

    /**
     * A type name and the numbers (or MAX) in parentheses after it, e.g. DECIMAL(10,2). When the
     * next token is no type name, defaultType is used; a null defaultType makes that an error.
     */
    public static TypeSpec parseDataType(SqlParser parser, String defaultType) throws SqlException {
        Token t = parser.peekToken();
        if (t.kind != Token.IDENT) {
            if (defaultType == null) throw parser.error("Expected a data type but found '" + t + "'.");
            return new TypeSpec(defaultType);
        }
        StringBuilder type = new StringBuilder(parser.nextToken().text.toUpperCase());
        // two-word types: DOUBLE PRECISION, CHARACTER VARYING, NATIONAL CHARACTER ...
        while (parser.peekToken().matches("PRECISION") || parser.peekToken().matches("VARYING")
                || (type.toString().equals("NATIONAL") && parser.peekToken().kind == Token.IDENT)) {
            type.append(' ').append(parser.nextToken().text.toUpperCase());
        }
        List<String> params = new ArrayList<String>();
        if (parser.skipKeyword("(")) {
            do {
                Token p = parser.nextToken();
                if (!p.isNumber() && !p.matches("MAX")) throw parser.error("Expected a number in the type of " + type + " but found '" + p + "'.");
                params.add(p.text.toUpperCase());
            } while (parser.skipKeyword(","));
            parser.expect(")");
        }
        return new TypeSpec(type.toString(), params.toArray(new String[0]));
    }

    /**
     * A column definition: name, type and the constraints NOT NULL, NULL, DEFAULT, IDENTITY[(seed,
     * step)], AUTO_INCREMENT, PRIMARY KEY, UNIQUE, COLLATE and CONSTRAINT name, up to a comma or
     * closing parenthesis.
     */
    public static ChangeFilter parseColumn(SqlParser parser, String defaultType, DialectDef dialect) throws Exception {
        ChangeFilter col = new ChangeFilter();
        col.name = parseIdentifier(parser.nextToken(), dialect);
        TypeSpec dt = parseDataType(parser, defaultType);
        col.type = dt.getType();
        if (dt.getParams().length >= 1) {
            col.length = dt.getParams()[0];
            col.precision = col.length;
            col.size = col.length;
        }
        if (dt.getParams().length >= 2) col.scale = OsUtils.parseInt(dt.getParams()[1], 0);
        while (!parser.isEnd() && !parser.peekToken().matches(",") && !parser.peekToken().matches(")") && !parser.peekToken().matches(";")) {
            if (parser.skipKeyword("NOT")) {
                parser.expect("NULL");
                col.nullable = false;
            } else if (parser.skipKeyword("NULL")) {
                col.nullable = true;
            } else if (parser.skipKeyword("DEFAULT")) {
                col.defaultValue = SqlFormatter.format(parser.parsePrimary());
            } else if (parser.skipKeyword("IDENTITY")) {
                StringBuilder id = new StringBuilder("IDENTITY");
                if (parser.skipKeyword("(")) {
                    id.append('(').append(parser.nextToken().text);
                    if (parser.skipKeyword(",")) id.append(',').append(parser.nextToken().text);
                    parser.expect(")");
                    id.append(')');
                }
                col.identity = id.toString();
            } else if (parser.skipKeyword("AUTO_INCREMENT")) {
                col.identity = "AUTO_INCREMENT";
            } else if (parser.skipKeyword("PRIMARY")) {
                parser.expect("KEY");
                col.primaryKey = true;
                col.nullable = false;
            } else if (parser.skipKeyword("UNIQUE")) {
                col.unique = true;
            } else if (parser.skipKeyword("COLLATE") || parser.skipKeyword("CONSTRAINT")) {
                parser.nextToken();
            } else {
                throw parser.error("Unexpected '" + parser.peekToken() + "' in the definition of column " + col.name + ".");
            }
        }
        return col;
    }

    /**
     * A function call as text, names quoted as the provider's parameter context says. NEGATE, the
     * parser's unary minus, is written as -(argument).
     */
    public static String formatFunction(FunctionCall fc, DatabaseProvider provider) {
        NodeList<Expression> args = fc.getArguments();
        if ("NEGATE".equalsIgnoreCase(fc.getName()) && args.size() == 1) {
            return "-(" + formatArgument(args.get(0), provider) + ")";
        }
        StringBuilder sb = new StringBuilder();
        if (fc.getOwner() != null) sb.append(quote(fc.getOwner(), provider)).append('.');
        sb.append(fc.getName()).append('(');
        if (fc.getModifier() != null) sb.append(fc.getModifier()).append(' ');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(formatArgument(args.get(i), provider));
        }
        return sb.append(')').toString();
    }

    private static String formatArgument(Expression arg, DatabaseProvider provider) {
        if (arg instanceof FunctionCall && !((FunctionCall) arg).getName().isEmpty()
                && !"CASE".equalsIgnoreCase(((FunctionCall) arg).getName())) {
            return formatFunction((FunctionCall) arg, provider);
        }
        if (arg instanceof ColumnRef && ((ColumnRef) arg).isIdentifier() && !"*".equals(((ColumnRef) arg).getName())) {
            ColumnRef c = (ColumnRef) arg;
            PropertyPath t = c.getTable();
            String prefix = t == null ? "" : quote(t.getAlias() != null ? t.getAlias() : t.getName(), provider) + ".";
            return prefix + quote(c.getName(), provider);
        }
        return SqlFormatter.format(arg);
    }

    /** The name in the provider's quoting pattern, its closing quote doubled; MySQL's when none is set. */
    private static String quote(String name, DatabaseProvider provider) {
        ParamContext pc = provider == null ? null : provider.getParamContext();
        if (pc == null) return SqlFormatter.quoteName(name);
        if (!pc.isQuoteNames() || name.startsWith("@")) return name;
        String f = pc.getQuoteFormat();
        String close = f.substring(f.indexOf("%s") + 2);
        return pc.quote(close.isEmpty() ? name : name.replace(close, close + close));
    }
}
