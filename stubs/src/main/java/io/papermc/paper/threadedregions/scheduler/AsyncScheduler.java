/* Stand-in (not the real API): the part of Paper's Folia scheduler API that VeilMine calls, for the stand-in server. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    void cancelTasks(Plugin plugin);
}
