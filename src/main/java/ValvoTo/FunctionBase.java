package ValvoTo;

import java.sql.Types;

/**
 * Base of the functions the driver evaluates itself. A function gives either the object form,
 * evaluate(EvalContext, Object[]), or the text form, evaluate(String[]) (or invoke), which takes
 * the arguments as text.
 */
public abstract class FunctionBase implements FunctionInfo {
    protected String name;
    protected int returnType;
    protected int minArgs;
    protected int maxArgs;

    public FunctionBase() {
        this(null, Types.VARCHAR, 0, Integer.MAX_VALUE);
    }

    /** A function of exactly count arguments. */
    public FunctionBase(int count) {
        this(null, Types.VARCHAR, count, count);
    }

    public FunctionBase(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    /** The name given, else the class's function name ("SinFunction" gives "SIN"). */
    public String getName() {
        return name != null ? name : OsUtils.nameOf(this).toUpperCase();
    }

    @Override
    public int getReturnType() {
        return returnType;
    }

    @Override
    public int getMinArgs() {
        return minArgs;
    }

    @Override
    public int getMaxArgs() {
        return maxArgs;
    }

    /** The position of the value the function stands for, -1 when none. */
    public int getSlot() {
        return -1;
    }

    /** The object form: by default the arguments go to the text form as text. */
    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        String[] text = new String[args == null ? 0 : args.length];
        for (int i = 0; i < text.length; i++) text[i] = toText(args[i]);
        return evaluate(text);
    }

    /** The text form; by default the same as invoke. */
    protected Object evaluate(String[] args) throws SqlException {
        return invoke(args);
    }

    public Object invoke(String[] args) throws SqlException {
        throw new EvaluationException(getName(), "The function cannot be evaluated by the driver.");
    }

    /**
     * A value as function text: null stays null, a whole double has no fraction (3.0 gives "3"),
     * a decimal its plain form, bytes their UTF-8 text, other values their string form.
     */
    static String toText(Object v) {
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        }
        if (v instanceof java.math.BigDecimal) return ((java.math.BigDecimal) v).toPlainString();
        if (v instanceof byte[]) return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        return v == null ? null : v.toString();
    }
}
