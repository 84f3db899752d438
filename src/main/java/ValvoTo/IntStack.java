/*
 * A stack of ints backed by an array that doubles in size when it fills; pop and peek do not check
 * bounds.
 */
package ValvoTo;

class IntStack 
{
  private int[] values = new int[16];
  private int capacity = 16;
  private int size = 0;

  public void clear()
  {
    size = 0;
  }

  public void push(int value)
  {
    values[size++] = value;

    // Growth happens right after the write that fills the array, so the next push always has a
    // free slot; the 16th push grows the array to 32.
    if (size == capacity)
    {
      capacity *= 2;
      int[] newValues = new int[capacity];
      System.arraycopy(values, 0, newValues, 0, size);
      values = newValues;
    }
  }

  public int pop()
  {
    return values[--size];
  }

  public int peek()
  {
    return values[size - 1];
  }

  public int size()
  {
    return size;
  }
}
