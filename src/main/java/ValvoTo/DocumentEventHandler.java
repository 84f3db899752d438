/*
 * Receives a conversion's output as callbacks: paired start and end calls bracket groups, records
 * and elements, and the other calls report data, problems and the end of the run.
 */
package ValvoTo;

/**
 * Events of a document conversion, in document order.
 */
public interface DocumentEventHandler {
    void onStartElement(String tag, String name, int index, String value);

    void onStartGroup(String tag, String name, String value);

    void onEndRecord(String tag, String name, String value, String detail);

    void onEndElement(String tag, String name, int index, String value);

    void onSegment(String tag, String name, String value);

    void onStartRecord(String tag, String name, String value, String detail);

    void onEndGroup(String tag, String name, String value);

    void onError(int code, String message);

    void onLog(String message);

    void onProperty(String name, String value);

    void onComplete();

    /**
     * Unlike onError, this also gives the line and column, and the tag, name, element and value
     * involved.
     */
    void onValidationError(int code, String message, int line, String tag, String name, String element, String value, int column);
}
