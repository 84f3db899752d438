package ValvoTo;

/**
 * An INSERT whose rows come from a joined query, and, in the planner tree, the root of a join
 * condition: the join clause whose ON condition the planner pushes down.
 */
public class JoinNode extends InsertStatement {
    private JoinClause join;

    public JoinNode(DialectDef dialect) {
        super(dialect);
    }

    public JoinNode(JoinClause join) {
        super(null);
        this.join = join;
    }

    public JoinClause getJoin() { return join; }

    @Override
    public AbstractRowProcessor getCondition() { return join == null ? null : join.getCondition(); }
}
