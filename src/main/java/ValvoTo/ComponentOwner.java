package ValvoTo;

/**
 * What a component's helpers (parser, engine) need from it: the document it works on and its log.
 */
interface ComponentOwner {
    org.w3c.dom.Document getDocument() throws ComponentException;

    void log(String message);
}
