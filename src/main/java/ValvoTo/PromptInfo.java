package ValvoTo;

/** A keyboard-interactive prompt and whether the answer is echoed. */
class PromptInfo {
    private final String prompt;
    private final boolean echo;

    PromptInfo(String prompt, boolean echo) {
        this.prompt = prompt;
        this.echo = echo;
    }

    String getPrompt() { return prompt; }

    boolean isEcho() { return echo; }
}
