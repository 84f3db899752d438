/*
 * Combines two integer type codes into a result code by mapping each code to an index and reading
 * a symmetric table. Codes listed later in typeIndex take precedence over earlier ones. Every code
 * not in the switch shares the last index, whose row and column hold only 8.
 */
package ValvoTo;

final class TypePrecedenceTable {
	// Resulting SQL type for each pair of type indices
	private static final int[][] precedence = { 
	{ 12, -6, 5, 4, -5, 2, 3, 6,
			8, 8 }, 
	{ -6, -6, 5, 4, -5, 2, 3, 6,
			8, 8 }, 
	{ 5, 5, 5, 4, -5, 2, 3, 6, 8,
			8 }, 
	{ 4, 4, 4, 4, -5, 2, 3, 6, 8,
			8 }, 
	{ -5, -5, -5, -5, -5, 2, 3, 6,
			8, 8 }, 
	{ 2, 2, 2, 2, 2, 2, 3, 6, 8,
			8 }, 
	{ 3, 3, 3, 3, 3, 3, 3, 6, 8,
			8 }, 
	{ 6, 6, 6, 6, 6, 6, 6, 6, 8,
			8 }, 
	{ 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8 }, 
	{ 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8 } };
	/**
	 * For example, combine(4, -5) maps to indices 3 and 4 and returns precedence[3][4] = -5.
	 * combine(4, 99) maps 99 to index 9 and returns 8.
	 */
	public static int combine(int dataType1, int dataType2) {
		int t1 = typeIndex(dataType1);
		int t2 = typeIndex(dataType2);

		return precedence[t1][t2];
	}

	/**
	 * Unlisted codes, including any unknown value, fall to index 9.
	 */
	private static int typeIndex(int type) {
		switch (type) {
		case 12:
			return 0;
		case -6:
			return 1;
		case 5:
			return 2;
		case 4:
			return 3;
		case -5:
			return 4;
		case 2:
			return 5;
		case 3:
			return 6;
		case 6:
			return 7;
		case 8:
			return 8;
		default:
			return 9;
		}
	}
}
