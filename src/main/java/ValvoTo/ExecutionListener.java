/*
 * Callbacks for an ExecutionTask: start, end and cancel of the task, and each step that runs, is
 * skipped or fails with its exception.
 */
package ValvoTo;

public interface ExecutionListener {
   void onStart(ExecutionTask task);

   void onEnd(ExecutionTask task);

   void onCancel(ExecutionTask task);

   void onStep(ExecutionTask task, ExecutionStep step);

   void onSkip(ExecutionTask task, ExecutionStep step);

   void onError(ExecutionTask task, ExecutionStep step, Exception error);
}
