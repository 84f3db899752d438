/*
 * Ordered sequence of schema items (elements and operations) plus a list of handlers. handle
 * forwards each parse event to every handler in list order. toElement writes a "seg" element with
 * the items first, then the handlers.
 */
package ValvoTo;

import java.util.Vector;

public class SchemaSequence extends SchemaBase {
	/**
	 * An empty text makes getText fall back to the name.
	 */
	private String text = "";
	private Vector items = new Vector();
	private Vector children = new Vector();

	public SchemaSequence() {
		// A new sequence is required once by default; reset restores this along with empty text,
		// items and handlers.
		super.setMinOccurs(1);
	}
	
	public void reset() {
		super.setMinOccurs(1);
		text = "";
		items.clear();
		children.clear();
	}

	@Override
	public String getText() {
		return text.length() > 0 ? text : getName();
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * An index at or beyond the end gives null; a negative index makes Vector.get throw.
	 */
	public SchemaItem getItem(int index) {
		if (index < items.size()) 
			return (SchemaItem)items.get(index);
		else
			return null;
	}

	/**
	 * Throws ClassCastException when the item at that index is not an operation.
	 */
	public SchemaOperation getOpItem(int index) {
		return (SchemaOperation)getItem(index);
	}

	public void addItem(SchemaItem item) {
		items.add(item);
	}
	
	public void addElement(String name, int minLength, int maxLength, int length) {
		addElement(name, minLength, maxLength, length, false);
	}

	public void addElement(String name, int minLength, int maxLength, 
			int length, boolean isString) {
		addElement(name, minLength, maxLength, length, isString, "");
	}

	public void addElement(String name, int minLength, int maxLength, 
			int length, boolean isString, String doc) {
		SchemaElement item = new SchemaElement();
		item.setName(name);
		item.setMinLength(minLength);
		item.setMaxLength(maxLength);
		item.setWidth(length);
		((SchemaItem)item).setDocumentation(doc);
		// String elements are made optional by setting minOccurs to 0.
		if (isString)
			((SchemaItem)item).setMinOccurs(0);
		addItem(item);
	}

	public void addOp(String name, boolean optional) {
		addOp(name, optional, "");
	}

	public void addOp(String name, boolean optional, String doc) {
		SchemaOperation item = new SchemaOperation();
		item.setName(name);
		((SchemaItem)item).setDocumentation(doc);
		if (optional)
			((SchemaItem)item).setMinOccurs(0);
		addItem(item);
	}

	/**
	 * Sums the lengths of all items; an empty sequence gives 0.
	 */
	public int totalLength() {
		int len = 0;
		for (int i = 0; i < items.size(); i++) 
			len += ((SchemaItem)items.get(i)).getLength();
		return len;
	}

	public void addHandler(SchemaHandler handler) {
		children.add(handler);
	}

	/**
	 * The given Vector itself becomes the handler list, so later changes to it are seen here.
	 */
	public void setChildren(Vector list) {
		children = list;
	}

	public void handle(DisabledFeatureCheck check, int count, String data, int row, 
			int column, int length, ParseContext context) {
		for (int i = 0; i < children.size(); i++) {
			((SchemaHandler)children.get(i)).handle(check, count, data, row, column, 
					length, context);
		}
	}

	@Override
	public XmlElement toElement() {
		Vector attrs = new Vector();
		attrs.add(XmlUtil.attribute("tag", getText()));
		attrs.add(XmlUtil.attribute("name", getName()));
		attrs.add(XmlUtil.attribute("minOccurs", getMinOccurs()));
		attrs.add(XmlUtil.attribute("maxOccurs", getMaxOccurs()));
		XmlElement element = XmlUtil.element("seg", attrs, "");
		for (int i = 0; i < getItemCount(); i++) {
			element.addChild(getItem(i).toXml());
		}
		for (int i = 0; i < children.size(); i++) {
			element.addChild(((SchemaHandler)children.get(i)).toXml());
		}
		return element;
	}

}
