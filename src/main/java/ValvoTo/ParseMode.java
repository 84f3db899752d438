/*
 * Holds a mode and an offset; the limit is 3 for mode 1 and 1 otherwise.
 */
package ValvoTo;

class ParseMode {
	public int mode = 0;
	public int offset = 0;
	public int limit = 1;

	public ParseMode(int mode) {
		this.mode = mode;
		if(mode == 1){
			limit = 3;
		}
	}
}
