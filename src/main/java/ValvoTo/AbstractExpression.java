package ValvoTo;

/** Base of the evaluable expressions. */
abstract class AbstractExpression implements EvaluableExpression {
}
