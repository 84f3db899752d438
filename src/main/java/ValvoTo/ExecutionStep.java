package ValvoTo;

/**
 * One step of an ExecutionTask, reported as run, skipped or failed.
 */
public interface ExecutionStep {
}
