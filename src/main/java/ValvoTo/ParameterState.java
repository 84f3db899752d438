/*
 * Holds an enabled flag, an index and three string values kept in LoadState holders; reset returns
 * all of them to their defaults.
 */
package ValvoTo;

public class ParameterState implements Cloneable{
	
	private boolean enabled;
	
	private LoadState firstValue = new LoadState();
	
	private LoadState secondValue = new LoadState();
	
	private LoadState thirdValue = new LoadState();
	
	private int index;
	
	public ParameterState() {
		// Clears the newly created holders, so a new instance starts in the reset state.
		this.reset();
	}
	
	public void reset() {
		this.enabled = false;
		this.index = 0;
		this.firstValue.clear();
		this.secondValue.clear();
		this.thirdValue.clear();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getFirstValue() {
		return firstValue.getValue();
	}

	public void setFirstValue(String value) {
		this.firstValue.setValue(value);
	}
	
	public String getSecondValue() {
		return secondValue.getValue();
	}

	public void setSecondValue(String value) {
		this.secondValue.setValue(value);
	}
	
	public String getThirdValue() {
		return thirdValue.getValue();
	}

	public void setThirdValue(String value) {
		this.thirdValue.setValue(value);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	// 克隆
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so a clone shares its three LoadState holders with
        // the original, and setting a value on either changes both.
        return super.clone();
    }
}
