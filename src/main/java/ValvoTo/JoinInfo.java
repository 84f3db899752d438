package ValvoTo;

/**
 * A join clause seen from the table it follows: the join type, the joined table, the condition,
 * whether it is implicit (a comma or lateral join) and whether its sides are swapped (a RIGHT
 * join written as LEFT).
 */
public class JoinInfo extends JoinClause {

    public JoinInfo(JoinType type, PropertyPath joined, AbstractRowProcessor condition, boolean implicitJoin, boolean leftJoin) {
        super(type, joined, condition, implicitJoin, leftJoin);
    }

    public JoinInfo(JoinType type, PropertyPath joined, AbstractRowProcessor condition, NodeList<String> using, String hint) {
        super(type, joined, condition, using, hint);
    }

    /** The clause itself when it is a JoinInfo, otherwise a JoinInfo with its values; null stays null. */
    public static JoinInfo of(JoinClause j) {
        if (j == null || j instanceof JoinInfo) return (JoinInfo) j;
        return new JoinInfo(j.getType(), j.getTable(), j.getCondition(), j.getUsing(), j.getOptions(), j.isLateral(), j.isReversed());
    }

    private JoinInfo(JoinType type, PropertyPath joined, AbstractRowProcessor condition, NodeList<String> using, String hint,
                     boolean implicitJoin, boolean leftJoin) {
        super(type, joined, condition, using, hint, implicitJoin, leftJoin);
    }

    public String getHint() {
        return getOptions();
    }

    public TableRef getJoinedTable() {
        return TableRef.of(getTable());
    }

    public boolean isImplicitJoin() {
        return isLateral();
    }

    public boolean isLeftJoin() {
        return isReversed();
    }

    @Override
    public Object clone() {
        JoinClause c = (JoinClause) super.clone();
        return new JoinInfo(c.getType(), c.getTable(), c.getCondition(), c.getUsing(), c.getOptions(), c.isLateral(), c.isReversed());
    }

    public JoinInfo(JoinType type, PropertyPath joined, AbstractRowProcessor condition) {
        super(type, joined, condition);
    }





}
