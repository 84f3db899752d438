/*
 * Subclass of FilterAdapterBase that declares no members of its own and inherits everything.
 */
package ValvoTo;

public class BranchFilterAdapter extends FilterAdapterBase {

}
