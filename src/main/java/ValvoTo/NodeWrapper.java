/*
 * Wraps a parsed script element whose name is resolved from several prefixed spellings of
 * "default". Construction validates the parent and rejects the element unless the parent's local
 * name is in the allowed set. execute walks the child elements in order between a begin/end pair
 * on the executor, and it reports errors before rethrowing them. write emits the children between
 * XML start and end tags, or writes only the name for writers that are not XML.
 */
package ValvoTo;

import java.util.Enumeration;

public class NodeWrapper implements ScriptNode {
    static final KeywordName DEFAULT_NAMESPACE =
            new KeywordName("default", "rsb:default", "api:default", "arc:default");
    private ParsedElement node;
    private String name = null;

    public NodeWrapper(ParsedElement node) throws ScriptParseException {
        this.node = node;

        name = DEFAULT_NAMESPACE.resolve(this.node);

        // The parent is validated first. If its local name is not allowed, a ScriptParseException
        // names both this element and the parent.
        ScriptValidator.validate(this.node.getParent());

        if (!ParentRules.DEFAULT_PARENTS.contains(this.node.getParent().getLocalName()))
            throw new ScriptParseException(getName(), getName()
                    + " cannot be a child of " + this.node.getParent().getQualifiedName() + ".", this.node);
    }

    @Override
    public void execute(ScriptExecutor handler) throws DataException {
        handler.setLocation(this.node.location);
        handler.beginElement(this);

        try {
            Enumeration children = this.node.getChildren().elements();

            while (children.hasMoreElements()) {
                // Children whose element field is null are skipped.
                ScriptNode child = (ScriptNode) ((ParsedElement) children.nextElement()).element;

                if (child != null)
                    child.execute(handler);
            }
        } catch (DataException ctfe) {
            // The executor sees the error before it propagates, and the finally block calls
            // endElement even on failure, so each beginElement is paired with an end.
            handler.onError(this, ctfe);
            throw ctfe;
        } finally {
            handler.endElement(this);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void write(ScriptWriter handler) throws DataException {
        if (handler instanceof XmlScriptWriter)
            writeElement((XmlScriptWriter) handler);
        else {
            // Writers that are not XML get only the name; the children are not written.
            handler.writeText(getName());
        }

    }

    private void writeElement(XmlScriptWriter handler) throws DataException {
        // The start tag is closed before the children are written, and the end tag after them.
        handler.startElement(getName()).close();

        Enumeration children = this.node.getChildren().elements();

        while (children.hasMoreElements()) {
            ScriptNode child = (ScriptNode) ((ParsedElement) children.nextElement()).element;

            if (child != null)
                child.write(handler);
        }
        handler.endElement(getName());
    }
}
