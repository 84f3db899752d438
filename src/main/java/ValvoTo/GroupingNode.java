package ValvoTo;

/** The GROUP BY items of a query; aggregates below it group by these. */
public class GroupingNode extends ExprNode implements TableSourceRoot {
    public GroupingNode(NodeList<Expression> groupBy) {
        super(null, "GROUP BY", null, true);
        setClause(CLAUSE_GROUP_BY);
    }
}
