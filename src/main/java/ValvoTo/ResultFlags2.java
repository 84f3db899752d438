/*
 * Five public boolean flags; enabled and includeViews default to true, the rest false.
 */
package ValvoTo;

class ResultFlags2
{
  public boolean enabled = true;

  public boolean forceRefresh = false;

  public boolean includeViews = true;

  public boolean sortDescending = false;

  public boolean deferred = false;
}
