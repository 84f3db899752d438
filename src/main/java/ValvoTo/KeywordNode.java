package ValvoTo;

/**
 * A bare keyword given as a function argument, such as the unit of TIMESTAMPADD or EXTRACT.
 */
public class KeywordNode extends ExpressionColumn {

    public KeywordNode(String text) {
        super(text == null ? null : text.toUpperCase());
    }

    /** The keyword of a node: a KeywordNode's text, or an unqualified column's name; null otherwise. */
    public static String keywordOf(SqlExpr e) {
        if (e instanceof ExpressionColumn && ((ExpressionColumn) e).getTable() == null && !((ExpressionColumn) e).hasExpression()) {
            return ((ExpressionColumn) e).getName();
        }
        return null;
    }

    public String getText() {
        return getName();
    }

    @Override
    public Object clone() {
        KeywordNode k = new KeywordNode(name);
        k.copyFrom(this);
        return k;
    }
}
