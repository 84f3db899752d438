package ValvoTo;

import java.util.ArrayList;

/** The range conditions of one column, all of which hold together. */
public class ConditionList extends ArrayList<RangeCondition> {
}
