/*
 * Abstract expression that leaves a readiness check, an execution step and visitor dispatch to
 * subclasses.
 */
package ValvoTo;

public abstract class AbstractRowProcessor extends Expression implements Visitable {

	/**
	 * Overridden as a no-op, so attaching to a parent changes nothing.
	 */
	@Override
	protected void attach(Expression parent) {
		// Do nothing.
	}

	public abstract boolean isReady();

	public abstract void execute() throws Exception;

	@Override
	public abstract void handle(QueryVisitor qv) throws Exception;

}
