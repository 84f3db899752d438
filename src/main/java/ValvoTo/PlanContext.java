package ValvoTo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What the planner may push to the server: the data source's metadata, the clause items the
 * server cannot take (function names or node kinds per clause), and paging support.
 */
public class PlanContext {
    private final DataContext metadata;
    private final Map<ClauseType, List<Object>> unsupported = new EnumMap<ClauseType, List<Object>>(ClauseType.class);
    private ScanMode mode = ScanMode.Full;
    private boolean enabled = true;
    private boolean rangeSupported = true;
    private boolean offsetSupported = true;
    private int maxOffset = Integer.MAX_VALUE;

    public PlanContext(DataContext metadata) {
        this.metadata = metadata;
    }

    public DataContext getMetadata() { return metadata; }

    public ScanMode getMode() { return mode; }

    public void setMode(ScanMode mode) { this.mode = mode; }

    /** False turns off pushing ORDER BY down. */
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean supportsRange() { return rangeSupported; }

    public void setRangeSupported(boolean supported) { this.rangeSupported = supported; }

    public boolean isOffsetSupported() { return offsetSupported; }

    public void setOffsetSupported(boolean supported) { this.offsetSupported = supported; }

    public void setMaxOffset(int maxOffset) { this.maxOffset = maxOffset; }

    /** A LIMIT can be sent when the offset stays within what the server pages. */
    public boolean isLimitAllowed(int offset) { return offset <= maxOffset; }

    /** The items of a clause that the server cannot take. */
    public List<Object> getClauses(ClauseType clause) {
        List<Object> l = unsupported.get(clause);
        return l == null ? new ArrayList<Object>() : l;
    }

    public void addUnsupported(ClauseType clause, Object item) {
        unsupported.computeIfAbsent(clause, k -> new ArrayList<Object>()).add(item);
    }

    /** TRUE when the expression is one the server cannot evaluate (a listed function or CAST), else UNKNOWN. */
    public Object evaluate(Expression expr) {
        String name = expr instanceof FunctionCall ? ((FunctionCall) expr).getName() : expr.getClass().getSimpleName();
        for (Object o : getClauses(ClauseType.Where)) if (o != null && o.toString().equalsIgnoreCase(name)) return EvalResult.TRUE;
        return EvalResult.UNKNOWN;
    }

    /** What a select expression is: a column, a constant or computed. */
    public ExpressionKind getExpressionKind(Expression expr) {
        if (expr instanceof ColumnRef && ((ColumnRef) expr).getConstant() != null) return ExpressionKind.CONSTANT;
        if (expr instanceof ColumnNode && !((ColumnNode) expr).hasExpression() && !(expr instanceof FunctionCall)) return ExpressionKind.COLUMN;
        return ExpressionKind.COMPUTED;
    }
}
