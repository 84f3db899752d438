/*
 * A list of ParamInfo entries whose size can be forced to a target count by padding with nulls or
 * trimming from the end, and which copies itself by cloning each element.
 */
package ValvoTo;

public final class ItemList extends NodeList<ParamInfo> {

	public static ItemList INSTANCE = new ItemList();

	public ItemList() {

	}

	public ItemList(int capacity) {
		super(capacity);
	}	

	public void setSize(int value) {
		if (this.size() < value) {
			for (int i = this.size(); i < value; i++) {
				this.add(null);
			}
		} else if (this.size() > value) {
			// Each pass removes the current last element, so shrinking from 5 to 2 drops the
			// entries at indexes 4, 3 and 2.
			for (int i = this.size() - 1; i >= value && i >= 0; i--) {
				this.remove(this.size() - 1);
			}
		}
	}
	
	public Object clone() {
		ItemList output = new ItemList(this.size());
		for (NamedParam node: this) {
			output.add((ParamInfo)node.clone());
		}
		return output;
	}
	
}
