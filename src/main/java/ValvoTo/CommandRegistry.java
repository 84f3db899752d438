/*
 * Builds two static lists once, at class load. Each holds the same five handler kinds in the same
 * order: prepare, validate, rewrite, resolve, finalize.
 */
package ValvoTo;

import java.util.ArrayList;

final class CommandRegistry {
    public static final ArrayList<Rewriter> registeredCommands = new ArrayList<>();
    public static final ArrayList<Rewriter> fallbackCommands = new ArrayList<>();

    private CommandRegistry() {
    }

    static {
        registeredCommands.add(new PrepareHandler());
        registeredCommands.add(new ValidateHandler());
        registeredCommands.add(new RewriteHandler());
        registeredCommands.add(new ResolveHandler());
        registeredCommands.add(new FinalizeHandler());
        // Fresh instances are created here, so the two lists share no handler objects.
        fallbackCommands.add(new PrepareHandler());
        fallbackCommands.add(new ValidateHandler());
        fallbackCommands.add(new RewriteHandler());
        fallbackCommands.add(new ResolveHandler());
        fallbackCommands.add(new FinalizeHandler());
    }
}
