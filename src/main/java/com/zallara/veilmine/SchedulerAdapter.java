/*
 * Abstracts task scheduling so callers work on both the classic Bukkit scheduler and
 * region-threaded servers. Delays and periods are given in ticks, and each default alias forwards
 * to runTask, runLater or runAtPlayer.
 */
package com.zallara.veilmine;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface SchedulerAdapter {
    ScheduledTaskHandle runTask(Runnable task);
    default ScheduledTaskHandle runGlobal(Runnable task) { return runTask(task); }
    ScheduledTaskHandle runLater(Runnable task, long delayTicks);
    default ScheduledTaskHandle runDelayed(Runnable task, long delayTicks) { return runLater(task, delayTicks); }

    ScheduledTaskHandle runRepeating(Runnable task, long initialDelayTicks, long periodTicks);
    ScheduledTaskHandle runAsync(Runnable task);
    void runAtPlayer(Player player, Runnable task);
    default void runAtEntity(Player player, Runnable task) { runAtPlayer(player, task); }
    void runAtLocation(Location location, Runnable task);

    void cancelAll();
    boolean isFolia();
}
