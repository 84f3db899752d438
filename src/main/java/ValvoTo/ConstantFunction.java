/*
 * Evaluation ignores its arguments and returns the string given at construction, with a fixed slot
 * number set alongside it.
 */
package ValvoTo;

class ConstantFunction extends FunctionBase {
    private String value;
    int slot;

    public ConstantFunction(int slot, String str, int count) {
        super(count);
        this.slot = slot;
        this.value = str;
    }

    @Override
    protected Object evaluate(String[] args)
            throws EvaluationException {
        return value;
    }

    @Override
    public int getSlot() {
        return slot;
    }
}
