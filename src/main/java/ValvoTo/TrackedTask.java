/*
 * Task whose state is set to 1 when it is built and again after every reset.
 */
package ValvoTo;

public class TrackedTask extends TaskBase {

	public TrackedTask(Object taskFlow, Object state) {
		super(taskFlow, state);
		setState(1);
	}

	@Override
	public void reset() {
		super.reset();
		setState(1);
	}

}
