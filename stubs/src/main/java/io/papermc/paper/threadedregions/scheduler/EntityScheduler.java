/* Stand-in (not the real API): the part of Paper's Folia scheduler API that VeilMine calls, for the stand-in server. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs retired instead of the task when the entity is gone by then; gives null if it already is. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
