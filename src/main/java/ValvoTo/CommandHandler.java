package ValvoTo;

/**
 * A function rewrite of CommandRegistry: calls of getName() are replaced by a call the provider
 * has, e.g. LEN(s) by CHAR_LENGTH(s).
 */
interface CommandHandler extends Rewriter {
    String getName();

    @Override
    default boolean matches(ColumnNode col) {
        return col instanceof FunctionCall && getName().equalsIgnoreCase(col.getName());
    }

    /** The call under another name with the same arguments and alias. */
    static FunctionCall rename(ColumnNode call, String name) {
        FunctionCall f = (FunctionCall) call;
        return new FunctionCall(name, f.isAliased() ? f.getAlias() : name, f.getArguments(), f.isAliased(), f.hasModifier() ? f.getModifier() : null);
    }
}
