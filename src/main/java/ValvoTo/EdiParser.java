/*
 * Builds PathNode results from a stream of tag events by keeping one parser node per open tag.
 * advance(tag) opens a child whose numeric state depends on the parent's state and on the tag
 * compared against the shared EdiSyntax names. complete() writes the child's text, element or path
 * into its parent and returns the parent. The states separate interchange, functional group,
 * transaction set, segment, element, composite and UNA header content. Closed nodes are reset and
 * pooled on the root node, so init must run on the root first, and each advance needs a matching
 * complete.
 */
package ValvoTo;

import java.util.Vector;

class EdiParser {
	// Current position in the document; decides how the next child tag is handled
	private int state = 0;
	private EdiParser parent = null;
	// Owner of the pool of reusable parser nodes
	private EdiParser root = null; 
	
	/**
	 * Path being assembled by this node. It is created when a header or segment starts and filled
	 * by its children's completions.
	 */
	private PathNode path = null;
	private ElementData element = null;
	private SubElementData subElement = null;
	/**
	 * Only the root's pool is used; other nodes reach it through root.
	 */
	private Vector pool = null;
	
	private EdiSyntax syntax = null;

	public String tag = "";
	/**
	 * Set by the caller before complete. States 3, 4, 9, 14, 18, 19, 23 and 27 read it.
	 */
	public String text = "";
	/**
	 * Filled by a child's completion with the finished path; a grandchild in state 28 can also set
	 * it.
	 */
	public PathNode result = null;
	/**
	 * Set by a UNA child whose header is long enough to parse.
	 */
	public DelimiterSet una = null;
	
	public void init(EdiParser root, EdiSyntax syntax) {
		this.root = root;
		this.pool = new Vector();
		this.syntax = syntax;
	}

	private EdiParser reset() {
		// parent, root, syntax and pool are kept, and advance overwrites the first three when the
		// node is reused.
		this.state = 0; 
		this.path = null;
		this.element = null;
		this.subElement = null;
		this.tag = "";
		this.text = "";
		this.result = null;
		this.una = null;

		return this;
	}

	private EdiParser popPooled() {
		// Takes from the end of the root's pool and returns null when the pool is empty, so that
		// advance allocates a new node.
		if (this.root.pool.size() > 0) {
			int index = this.root.pool.size() - 1;
			EdiParser item = (EdiParser)this.root.pool.get(index);
			this.root.pool.removeElementAt(index);
			return item;
		}

		return null;
	}
	
	private void recycle(EdiParser parser) {
		this.root.pool.add(parser.reset());
	}

	public EdiParser advance(String tag) {
		EdiParser parser = popPooled();
		if (parser == null)
			parser = new EdiParser();

		parser.tag = tag;
		parser.root = this.root;
		parser.parent = this;
		parser.syntax = this.syntax;

		// A tag that matches no branch leaves the child in state 0, and such a child writes
		// nothing when it completes.
		switch (this.state) {
		case 0:
			parser.state = 1;
			break;
		case 1: 
			// For example, a metaTag under state 1 gives a child in state 2 with a fresh path.
			// When that child completes, it hands the path to its parent's result.
			if (tag.equals(this.syntax.metaTag)) {
				parser.state = 2; 
				parser.path = new PathNode();
			} else if (tag.equals(this.syntax.functionalGroupTag)) {
				parser.state = 6;
			} else if (tag.equals(this.syntax.transactionSetTag)) {
				parser.state = 11; 
			} else if (tag.equals(this.syntax.segmentTag)) { 
				parser.state = 16; 
			} else {
				// A rules-recognised interchange segment gets state 28 with a path starting
				// "/Interchange". Its completion writes into the grandparent's result, skipping
				// the parent.
				if (this.syntax.getRules().isInterchangeSegment(tag)) {
					parser.state = 28; 
					parser.path = new PathNode(); 
					parser.path.add("/Interchange");
				}
			}
			break;
		case 2: 
			if (tag.equals(this.syntax.nameTag)) {
				parser.state = 3;
			} else if (tag.equals(this.syntax.unaTag)) {
				parser.state = 4;
			} else {
				parser.state = 5; 
				parser.element = new ElementData(); 
				parser.element.setName(tag);
			}

			break;
		case 5: 
		case 10:
		case 15:
		case 20: 
			// Under an element, a name child turns it into a composite (24), a value child stores
			// the value (23), and ignoredTag children stay at 0.
			if (tag.equals(this.syntax.nameTag)) { 
				parser.state = 24;
			} else if (tag.equals(this.syntax.valueTag)) { 
				parser.state = 23;
			} else if (tag.equals(this.syntax.ignoredTag)) {
			}
			break;
		case 6:
			// An empty tag opens the group body. States 11, 16 and 22 use the same empty-tag step.
			if (tag.length() == 0)
				parser.state = 7;
			break;
		case 7: 
			if (tag.equals(this.syntax.metaTag)) {
				parser.state = 8;
				parser.path = new PathNode(); 
			} else if (tag.equals(this.syntax.transactionSetTag)) { 
				parser.state = 11; 
			} else if (this.syntax.getRules().isFunctionalGroupSegment(tag)) { 
				parser.state = 28; 
				parser.path = new PathNode(); 
				parser.path.add("/FunctionalGroup");
			}
			break;
		case 8: 
			if (tag.equals(this.syntax.nameTag)) { 
		
				parser.state = 9; 
			} else {
				parser.state = 10;
				parser.element = new ElementData();
				parser.element.setName(tag);
			}

			break;
		case 11:
			if (tag.length() == 0)
				parser.state = 12;
			break;
		case 12: 
			if (tag.equals(this.syntax.metaTag)) { 
				parser.state = 13; 
				parser.path = new PathNode(); 
			} else if (tag.equals(this.syntax.segmentTag)) { 
				parser.state = 16; 
			} else if (this.syntax.getRules().isTransactionSetSegment(tag)) { 
				parser.state = 28; 
				parser.path = new PathNode(); 
				parser.path.add("/TransactionSet");
			}

			break;
		case 13: 
			if (tag.equals(this.syntax.nameTag)) {
				parser.state = 14; 
			} else { 
				parser.state = 15; 
				parser.element = new ElementData();
				parser.element.setName(tag);
			}

			break;
		case 16:
		case 22:
			if (tag.length() == 0) {
				parser.state = 17; 
				parser.path = new PathNode(); 
			}

			break;
		case 17:
		case 28:
			if (tag.equals(this.syntax.nameTag)) {
				parser.state = 18; 
			} else if (tag.equals(this.syntax.ignoredTag)) {
			} else if (tag.equals(this.syntax.pathTag)) {
				parser.state = 19;
			} else {
				parser.state = 20;
				parser.element = new ElementData();
			}

			break;
		case 21:
			// State 21 is set on the parent by a "Loop" name child (case 18), so the next child
			// starts a fresh segment through state 22.
			parser.state = 22;
			break;
		case 25: 
			if (tag.equals(this.syntax.ignoredTag)) {
			} else {
				parser.subElement = new SubElementData();
				parser.subElement.setName(tag);
				parser.state = 26;
			}

			break;
		case 26: 
			if (tag.equals(this.syntax.valueTag)) {
				parser.state = 27;
			}
			break;
		}
		return parser;
	}

	/**
	 * Acts by this node's state, then recycles the node and returns the parent for the caller to
	 * continue with.
	 */
	public EdiParser complete() {
		switch (this.state) {

		case 1:
			// A default path is used only if no child has already set result.
			if (this.parent.result == null)
				this.parent.result = newInterchangePath();
			break;
		case 2: 
		case 8: 
		case 13: 
		case 17: 
			this.parent.result = this.path;
			break;
		case 3: 
			markSegment("Interchange");
			this.parent.path.add(this.text);
			break;
		case 4: 
			String header = "UNA" + this.text;
			// "UNA" plus the text must reach 8 characters. For example, 5 characters of text give
			// exactly 8 and are parsed; shorter text leaves the parent's una unset.
			if (header.length() >= 8) {
				DelimiterSet una = new DelimiterSet();
				UnaParser.parse(header, una);
				this.parent.una = una;
			}
			break;
		case 5: 
		case 10:
		case 15:
		case 20: 
		case 25: 
			// State 25 is reached by a composite element after its name child completes, so
			// composites are added here as well.
			this.parent.path.addElement(this.element);
			break;
		case 7: 
			if (this.parent.result == null)
				this.parent.result = newFunctionalGroupPath();
			break;
		case 9: 
			markSegment("FunctionalGroup");
			this.parent.path.add(this.text);
			break;
		case 12:
			if (this.parent.result == null)
				this.parent.result = newTransactionSetPath();
			break;
		case 14: 
			markSegment("TransactionSet");
			this.parent.path.add(this.text);
			break;
		case 18: 
			// A "Loop" name drops the parent's path and moves the parent to state 21. Any other
			// name leaves the path in place.
			if (this.text.equals("Loop")) {
				this.parent.path = null;
				this.parent.state = 21; 
			} else {
				markSegment("Segment");
			}

			break;
		case 19: 
			this.parent.path.add(this.text);
			break;
		case 23: 
			this.parent.element.setValue(this.text);
			break;
		case 24: 
			markSegment("Composite");
			
			// Moves the parent to 25 so that later children become sub-elements.
			this.parent.state = 25; 
			break;
		case 26: 
			this.parent.element.addSubElement(this.subElement);
			break;
		case 27: 
			this.parent.subElement.setValue(this.text);
			break;
		case 28: 
			this.parent.parent.result = this.path;
			break;
		}
		
		// reset keeps parent, so this.parent is still valid on the next line. This node may be
		// handed out again by the next advance.
		recycle(this);
		return this.parent;
	}

	private void markSegment(String str) {
	}

	private PathNode newTransactionSetPath() {
		PathNode result = new PathNode();
		result.add("/TransactionSet");
		return result;
	}

	private PathNode newFunctionalGroupPath() {
		PathNode result = new PathNode();
		result.add("/FunctionalGroup");	
		return result;
	}

	private PathNode newInterchangePath() {
		PathNode result = new PathNode();
		result.add("/Interchange");
		return result;
	}
}
