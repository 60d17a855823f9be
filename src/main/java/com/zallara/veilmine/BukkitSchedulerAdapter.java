package com.zallara.veilmine;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs everything on Bukkit's scheduler; player and location tasks go to the main thread.
 */
public final class BukkitSchedulerAdapter implements SchedulerAdapter {
    private final VeilMinePlugin plugin;

    public BukkitSchedulerAdapter(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    @Override public ScheduledTaskHandle runTask(Runnable task) { return handle(Bukkit.getScheduler().runTask(plugin, task)); }
    @Override public ScheduledTaskHandle runLater(Runnable task, long delayTicks) { return handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)); }
    @Override public ScheduledTaskHandle runRepeating(Runnable task, long initialDelayTicks, long periodTicks) { return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks)); }
    @Override public ScheduledTaskHandle runAsync(Runnable task) { return handle(Bukkit.getScheduler().runTaskAsynchronously(plugin, task)); }
    @Override public void runAtPlayer(Player player, Runnable task) { Bukkit.getScheduler().runTask(plugin, task); }
    @Override public void runAtLocation(Location location, Runnable task) { Bukkit.getScheduler().runTask(plugin, task); }
    @Override public void cancelAll() { Bukkit.getScheduler().cancelTasks(plugin); }
    @Override public boolean isFolia() { return false; }

    private static ScheduledTaskHandle handle(BukkitTask task) { return task::cancel; }
}
