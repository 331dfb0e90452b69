// Stand-in for Mojang brigadier's CommandContext: the source a command runs for.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    private final String input;
    public CommandContext(S source, String input) { this.source = source; this.input = input; }
    public S getSource() { return source; }
    public String getInput() { return input; }
}
