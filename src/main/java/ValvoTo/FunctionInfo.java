package ValvoTo;

/**
 * What the engine knows of a function it can look up: its argument range, whether the server
 * evaluates it, its description and, for the engine's own functions, how to evaluate it.
 * Implementations give their description under one of the help names; each of them reads the
 * next one, so getInfo() reaches whichever the class writes.
 */
public interface FunctionInfo {

    /** The rsb:info description of the function. */
    default String getInfo() {
        return describe();
    }

    default String describe() {
        return getHelpXml();
    }

    default String getHelpXml() {
        return getDocumentation();
    }

    default String getDocumentation() {
        return getHelp();
    }

    default String getHelp() {
        return null;
    }

    /** True when the server evaluates the function, false when the engine does. */
    default boolean isServerSide() {
        return false;
    }

    default int getMinArgs() {
        return 0;
    }

    default int getMaxArgs() {
        return Integer.MAX_VALUE;
    }

    /** The java.sql.Types code of the result. */
    default int getReturnType() {
        return java.sql.Types.VARCHAR;
    }

    default boolean isAggregate() {
        return false;
    }

    /**
     * Evaluates the function on argument values. A formatter takes the first value as its
     * attribute and the rest, as text, as its parameters.
     */
    default Object evaluate(EvalContext context, Object[] args) throws Exception {
        if (this instanceof AttributeFormatter) {
            String[] params = new String[Math.max(0, args.length - 1)];
            for (int i = 0; i < params.length; i++) params[i] = FunctionBase.toText(args[i + 1]);
            return ((AttributeFormatter) this).format(args.length == 0 ? null : FunctionBase.toText(args[0]), params);
        }
        throw new EvaluationException("Function", "The function cannot be evaluated by the driver.");
    }
}
