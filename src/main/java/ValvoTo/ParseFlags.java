/*
 * Four public flags; all start false except enabled, which starts true.
 */
package ValvoTo;

class ParseFlags {
	public boolean enabled = true;
	public boolean readOnly = false;
	public boolean nullable = false;
	public boolean cached = false;
}
