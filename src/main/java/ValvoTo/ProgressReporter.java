/*
 * Forwards transfer events to a progress target: each callback passes on the path, the direction
 * and the start time, with the file size run through the stat listener's scale. The reporter
 * counts as active only while a stat listener is set and not stopped.
 */
package ValvoTo;

class ProgressReporter extends ProgressSource implements TransferListener {
   private TransferStats statListener;

   public ProgressReporter(TransferChannel channel) {
      super(channel);
   }

   public void setStatListener(TransferStats listener) {
      this.statListener = listener;
   }

   @Override
   protected boolean isActive() {
      return this.statListener != null && !this.statListener.isStopped();
   }

   @Override
   public void onTransfer(String path, String localPath, int direction, long fileSize, long existingSize, long startTime, String sourceInfo, String targetInfo, String messageType, int messageCode) {
      if (this.progress != null) {
         // Direction 1 becomes true in the update call; nothing is sent while the inherited
         // progress target is unset.
         this.progress.update(path, direction == 1, startTime, this.statListener.scale(fileSize), "");
      }

   }
}
