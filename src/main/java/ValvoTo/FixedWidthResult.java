/*
 * A task that sets its width to 4 when built and again after each reset.
 */
package ValvoTo;

public class FixedWidthResult extends TaskBase {
    public FixedWidthResult(Object runner, Object webParts) {
        super(runner, webParts);
        setWidth(4);
    }

    @Override
    public void reset() {
        super.reset();
        setWidth(4);
    }
}
