package ValvoTo;

class MetaDescriptor {

	/**
	 * Constants.
	 */
	public static final int KIND_OPERATION = 1;
	public static final int KIND_ATTRIBUTE = 2;
	public static final int KIND_ITEM = 3;
	public static final int KIND_FEED = 4;

	//
	// Member.
	//

	private String className;
	private String key;
	private String simpleName;
	private String fieldName;
	private int kind;

	/**
	 * Constructor.
	 * 
	 * @param c the source class.
	 * @param fname the field name.
	 * @param kind the kind type.
	 */
	public MetaDescriptor(Class c, String fname, int kind) {
		// The key and simple name are both derived from the class name, and the key also depends
		// on kind.
		this.className = c.getName();

		this.simpleName = NameUtils.simpleNameOf(className);
		this.key = KeyUtils.keyOf(className, kind);
		this.kind = kind;
		this.fieldName = fname;
	}

	/**
	 * Return the name of the target class.
	 * 
	 * @return the class name.
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * Return the tag key.
	 * 
	 * @return the key.
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * Return the field name.
	 * 
	 * @return the field name.
	 */
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Return the kind type.
	 * 
	 * @return the kind type.
	 */
	public int getKind() {
		return this.kind;
	}

	/**
	 * Return the kind type name.
	 * 
	 * @return the kind type name.
	 */
	public String getKindName() {
		switch (kind) {
			case KIND_ATTRIBUTE :
				return "Attribute";
			case KIND_ITEM :
				return "Item";
			case KIND_FEED :
				return "Feed";
			// KIND_OPERATION and any unrecognized kind value both map to "Operation".
			default :
				return "Operation";
		}
	}

	/**
	 * Return the simple name.
	 * 
	 * @return the simple name.
	 */
	public String getSimpleName() {
		return this.simpleName;
	}

	@Override
	public String toString() {
		// The key doubles as the string form.
		return getKey();
	}
}
