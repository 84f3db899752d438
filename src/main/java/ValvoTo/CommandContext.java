package ValvoTo;

/** Where a command runs: its connection settings and its log. */
public class CommandContext {
    private final Config config;
    private final ExecutionContext log;

    public CommandContext(Config config, ExecutionContext log) {
        this.config = config;
        this.log = log;
    }

    public Config getConfig() { return config; }

    public ExecutionContext getLog() { return log; }
}
