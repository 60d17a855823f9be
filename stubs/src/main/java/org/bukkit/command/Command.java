/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
