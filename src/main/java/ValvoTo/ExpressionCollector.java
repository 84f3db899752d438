package ValvoTo;

import java.util.ArrayList;

/** The parameter nodes met while a WHERE fragment is built, in order, for binding. */
public class ExpressionCollector extends ArrayList<Node> {
}
