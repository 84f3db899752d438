package ValvoTo;

import java.io.InputStream;

/**
 * Opens the stream of a binary cell whose value is kept outside the row (StorageType STREAM), e.g.
 * a file the value names. The provider names the class in its BinaryDataOperation capability; it
 * is made with its no-argument constructor.
 */
public interface BinaryDataOperation {
    /** The stream of the cell; row holds the cell's stored value under "Value". */
    InputStream openStream(Config connection, ColumnMetadata column, ColumnReference row) throws Exception;
}
