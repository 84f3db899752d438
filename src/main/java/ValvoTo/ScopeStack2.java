/*
 * Stack of ParseMode frames, plus a stack-level state that is used while no frame is open.
 */
package ValvoTo;

import java.util.Vector;

class ScopeStack2 {
   private Vector frames;
   private ParseMode top;
   private int state;

   public ScopeStack2() {
      this.frames = new Vector();
      this.top = null;
      this.state = 0;
   }

   /**
    * Only types 0 and 1 push a frame, and any other value is ignored.
    */
   public void push(int type) {
      if (type == 0 || type == 1) {
         this.frames.add(new ParseMode(type));
         this.top = (ParseMode)this.frames.get(this.frames.size() - 1);
      }

   }

   /**
    * Popping the last frame sets state to 4, so isEmpty stays false until reset is called. Popping
    * an empty stack does nothing.
    */
   public void pop() {
      if (this.frames.size() > 0) {
         this.frames.removeElementAt(this.frames.size() - 1);
         this.top = this.frames.size() > 0 ? (ParseMode)this.frames.get(this.frames.size() - 1) : null;
         if (this.top == null) {
            this.state = 4;
         }
      }

   }

   /**
    * Needs an open frame: with top null, this throws NullPointerException.
    */
   public void incrementCount() {
      ++this.top.offset;
   }

   public int getCount() {
      return this.top.offset;
   }

   public int size() {
      return this.frames.size();
   }

   public boolean hasTop() {
      return this.top != null;
   }

   public boolean isEmpty() {
      return this.top == null && this.frames.size() == 0 && this.state == 0;
   }

   public void reset() {
      this.frames.clear();
      this.top = null;
      this.state = 0;
   }

   /**
    * Reads the top frame's limit while a frame is open, and the stack-level state otherwise.
    * setState writes to the same place.
    */
   public int getState() {
      return this.top == null ? this.state : this.top.limit;
   }

   public void setState(int s) {
      if (this.top != null) {
         this.top.limit = s;
      } else {
         this.state = s;
      }

   }
}
