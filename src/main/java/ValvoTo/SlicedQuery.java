package ValvoTo;

/**
 * A query that runs in slices: the most select columns that one slice of it holds.
 */
class SlicedQuery {

	/**
	 * Maximum number of select columns per slice.
	 */
	private final int sliceSize;

	/**
	 * Create new instance.
	 * @param sliceSize maximum number of select columns per slice
	 */
	public SlicedQuery(int sliceSize) {
		this.sliceSize = sliceSize;
	}

	/**
	 * Get the maximum number of select columns per slice.
	 * @return columns per slice
	 */
	public int getSliceSize() {
		return sliceSize;
	}
}
