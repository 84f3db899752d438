/*
 * Plain holder for a text, its characters and a cursor's position, line and column.
 */
package ValvoTo;

public class CharBuffer2 {

   public int position;
   public int line;
   public int column;
   public char[] chars;
   public String text;
}
