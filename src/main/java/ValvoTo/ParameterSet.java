package ValvoTo;

/**
 * Common base of parameter sets.
 */
public class ParameterSet {
    public ParameterSet() {
    }
}
