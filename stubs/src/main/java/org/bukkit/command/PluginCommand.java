// Stand-in for the Paper server: a command declared in plugin.yml, with its executor and completer.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private final String usage;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases) {
        super(name);
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
    /**
     * This is null until setExecutor is called, whereas a real PluginCommand starts with its
     * owning plugin as executor.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
