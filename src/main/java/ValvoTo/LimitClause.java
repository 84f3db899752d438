/*
 * Parses a table reference written as @name, @schema.name, @@name or @@schema.name into schema and
 * name, then reads an optional LIMIT tail into offset and limit. A failure while reading the
 * limit, and a reference without the @ prefix, both raise the same localized syntax error.
 */
package ValvoTo;

final class LimitClause extends SelectStatement {
	public LimitClause (SqlFormatter parser, DialectDef dialect) throws Exception {
		super(dialect);

		String fullName = parser.nextToken().value;
		// The schema part is upper-cased while the name keeps its case, so @@sys.Foo gives schema
		// SYS and name Foo.
		if (fullName.startsWith("@@") && fullName.length() > 2) {			
			String[] parts =OsUtils.split(fullName.substring(2),".");
			if (parts.length == 2) {
				schema = parts[0].toUpperCase();
				name = parts[1];
			} else {
				name = parts[0];
			}
		}
		else if (fullName.startsWith("@") && fullName.length()>1) {
			String partialName = fullName.substring(1);
			String[] parts =OsUtils.split(partialName,".");
			if (parts.length == 2) {
				schema = parts[0].toUpperCase();
				name = parts[1];
			} else if (parts.length > 0) {
				name = parts[0];
			} else {
				name = partialName;
			}
		}
		
		// Any parse failure, such as a non-numeric count rejected by Integer.parseInt, is replaced
		// by the generic syntax error.
		try {
			parseLimit(parser);
		} catch (Exception e) {
			throw LocalizedMessages.createException(
					"sqlSyntaxException",
					"Syntax error.", new Object[0]);
		}
		
		// name is still null when the first token had no @ prefix, so that input is rejected here.
		if (name == null) {
			throw LocalizedMessages.createException(
					"sqlSyntaxException",
					"Syntax error.", new Object[0]);
		}
	}
	
	/**
	 * Used by clone, which then fills every field through copyFrom.
	 */
	private LimitClause() {
		super(null);
	}	
	
	public String getSchema() {
		return schema;
	}	

	public String getName() {
		return name;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getLimit() {
		return limit;
	}

	@Override
	public Object clone() {
		LimitClause result = new LimitClause();
		result.copyFrom(this);		
		return result;
	}
	
	@Override
	protected void copyFrom(SelectStatement queryBase) {
		super.copyFrom(queryBase);
		LimitClause src = (LimitClause)queryBase;		
		schema = src.schema;
		name = src.name;
		offset = src.offset;
		limit = src.limit;
	}

	/**
	 * Sets the Offset / Limit
	 * 
	 * @param parser
	 */
	private void parseLimit(SqlFormatter parser) throws Exception {
		// The tail is read only when the parser's keywords contain LIMIT, and the keyword itself
		// is not consumed here; the first token read is already the number.
		if (parser.getKeywords().contains("LIMIT")) {
			Token firstT = parser.nextToken();
			int rows = Integer.parseInt(firstT.value);
			// In the single-value form, the token after the number is left for what follows.
			Token delim = parser.peekToken();
			// LIMIT 5, 10 gives offset 5 and limit 10; LIMIT 10 OFFSET 5 gives the same pair with
			// the numbers in the other order.
			if (delim.isKeyword(",")) {
				parser.nextToken();
				Token limitNum = parser.nextToken();
				offset = rows;
				limit = Integer.parseInt(limitNum.value);
			} else if (delim.isKeyword("OFFSET")) {
				parser.nextToken();
				Token d = parser.nextToken();
				offset = Integer.parseInt(d.value);
				limit = rows;
			} else { // just a value
				offset = 0;
				limit = rows;
			}

		}
	}

	@Override
	public void accept(QueryVisitor visitor) throws Exception {		
	}
	
	private String schema;
	private String name;
	private int offset = 0;
	private int limit = 0;
	
}
