package ValvoTo;

/**
 * Told of each segment as the segment parser places it in the document tree.
 */
interface ParseListener {
    void onSegment(PathNode segment, int role);
}
