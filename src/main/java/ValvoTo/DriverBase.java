package ValvoTo;

/**
 * Base of the drivers that are named by a fixed class: a new loader of the same driver comes from
 * createDriver.
 */
abstract class DriverBase extends DriverLoader {

    /** A new instance of this driver. */
    protected abstract DriverLoader createDriver();

    @Override
    protected DriverLoader createInstance() {
        return createDriver();
    }
}
