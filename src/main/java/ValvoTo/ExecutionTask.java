package ValvoTo;

/**
 * A task whose start, end, cancel and steps are reported to an ExecutionListener.
 */
public interface ExecutionTask {
}
