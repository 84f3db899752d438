/*
 * Two mutable flags marking an update or a deletion; both start false.
 */
package ValvoTo;

class ChangeFlags
{
  public boolean updated = false;
  public boolean deleted = false;
}
