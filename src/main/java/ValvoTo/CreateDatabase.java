/*
 * Parses the tail of a CREATE DATABASE statement from an SqlFormatter token stream: DATABASE, an
 * optional IF NOT EXISTS, a name, then an optional comma-separated list of NAME = VALUE
 * properties. The result is kept for lookup by name or index. The no-argument constructor, which
 * clone uses, leaves the name null and the list empty, and accept visits nothing.
 */
package ValvoTo;

final class CreateDatabase extends SqlNode {
    public static final String PROPERTY_DRIVER = "DRIVER";
    public static final String PROPERTY_VERSION = "VERSION";
    public static final String PROPERTY_DBURL = "DBURL";
    
    private String databaseName;
    private boolean ifNotExists = false;
    private NodeList<NamedValue> properties = new NodeList<NamedValue>();

    
    public CreateDatabase() {
        super(null);
    }
    
        
    public CreateDatabase(SqlFormatter parser) throws Exception {
        super(null);
        parser.expect("DATABASE");
        
        // IF must be followed by NOT and EXISTS; any other token is left unread and becomes the
        // name.
        if (parser.peek().is("IF")) {
            parser.next();
            parser.expect("NOT");
            parser.expect("EXISTS");
            
            this.ifNotExists = true;
        }
        
        // A missing name raises an error built from the empty token's text and the parser
        // position.
        Token nextToken = parser.next();
        
        if (nextToken.isEmpty()) {
            throw parser.error(ErrorFactory2.format("Unknown token {0} encountered during parsing at position {1}", 
                    new Object[] { nextToken.text, parser.getPosition() }));
        }
        
        this.databaseName = nextToken.text;

        // Optional list of NAME = VALUE pairs separated by commas
        while (true) {
            Token nameToken = parser.next();
            
            // An empty token right after the name or after a comma ends the list; otherwise "="
            // and a value token must follow.
            if (nameToken.isEmpty()) {
                break;
            }
            
            parser.expect("=");
            Token valueToken = parser.next();
            NamedValue prop = new NamedValue();
            
            // The three known names are stored in their upper-case constant spelling whatever the
            // input case, so dburl is stored as DBURL. Any other name is stored as written.
            if (OsUtils.equalsIgnoreCase(PROPERTY_DRIVER, nameToken.text)) {
                prop.name = PROPERTY_DRIVER;
                prop.value = valueToken.text;
            } else if (OsUtils.equalsIgnoreCase(PROPERTY_DBURL, nameToken.text)) {
                prop.name = PROPERTY_DBURL;
                prop.value = valueToken.text;
            } else if (OsUtils.equalsIgnoreCase(PROPERTY_VERSION, nameToken.text)) {
                prop.name = PROPERTY_VERSION;
                prop.value = valueToken.text;
            } else {
                prop.name = nameToken.text;
                prop.value = valueToken.text;
            }
            
            this.properties.add(prop);
            
            // Without a following comma the loop stops and leaves the next token for the caller.
            if (!parser.peek().is(",")) {
                break;
            }
            
            parser.next();
        }
    }
    
    
    /**
     * Matching ignores case and returns the first match, so with duplicate names only the earliest
     * is found; returns null when absent.
     */
    public NamedValue findProperty(String name) {
        for (NamedValue p : properties) {
            if (OsUtils.equalsIgnoreCase(p.name, name)) {
                return p;
            }
        }
        
        return null;
    }
    
    
    public int getPropertyCount() {
        return properties.size();
    }
    
    
    public NamedValue getProperty(int index) {
        return properties.get(index);
    }
    
    
    public String getDatabaseName() {
        return databaseName;
    }
    
        
    public boolean isIfNotExists() {
        return ifNotExists;
    }

    
    @Override
    public void accept(QueryVisitor visitor)
        throws Exception {
    }

    
    @Override
    public Object clone() {
        CreateDatabase clone = new CreateDatabase();
        clone.databaseName = databaseName;
        clone.ifNotExists = ifNotExists;
        clone.properties = (NodeList<NamedValue>) properties.clone();
        return clone;
    }
}
