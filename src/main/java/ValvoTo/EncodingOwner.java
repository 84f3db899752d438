package ValvoTo;

/**
 * A component whose text input and output use a selectable encoding: 0 US-ASCII, 1 ISO-8859-1,
 * 2 UTF-8, 3 UTF-16.
 */
interface EncodingOwner {
    void setEncoding(int encoding);

    int getEncoding();
}
