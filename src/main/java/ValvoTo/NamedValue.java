/*
 * Text data item whose value accessors read and write its text.
 */
package ValvoTo;

class NamedValue extends DataItem {

	public NamedValue() {
		configure(13, 1);
	}
	
	public String getValue() { return getText(); }
	public void setValue(String value) { setText(value); }
}
