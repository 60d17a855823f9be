package com.zallara.veilmine;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Runs everything on Folia's region, entity and async schedulers; never touches
 * Bukkit.getScheduler(), which Folia refuses.
 */
public final class FoliaSchedulerAdapter implements SchedulerAdapter {
    private final VeilMinePlugin plugin;

    public FoliaSchedulerAdapter(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    @Override public ScheduledTaskHandle runTask(Runnable task) { return handle(global().run(plugin, scheduled -> task.run())); }

    /**
     * Folia refuses delays below one tick, so those run as plain global tasks.
     */
    @Override
    public ScheduledTaskHandle runLater(Runnable task, long delayTicks) {
        if (delayTicks <= 0) return runTask(task);
        return handle(global().runDelayed(plugin, scheduled -> task.run(), delayTicks));
    }

    @Override
    public ScheduledTaskHandle runRepeating(Runnable task, long initialDelayTicks, long periodTicks) {
        return handle(global().runAtFixedRate(plugin, scheduled -> task.run(), Math.max(1L, initialDelayTicks), periodTicks));
    }

    @Override public ScheduledTaskHandle runAsync(Runnable task) { return handle(Bukkit.getServer().getAsyncScheduler().runNow(plugin, scheduled -> task.run())); }
    /** The task is dropped if the player is gone before it runs. */
    @Override public void runAtPlayer(Player player, Runnable task) { player.getScheduler().run(plugin, scheduled -> task.run(), null); }
    @Override public void runAtLocation(Location location, Runnable task) { Bukkit.getServer().getRegionScheduler().execute(plugin, location, task); }

    @Override
    public void cancelAll() {
        global().cancelTasks(plugin);
        Bukkit.getServer().getAsyncScheduler().cancelTasks(plugin);
    }

    @Override public boolean isFolia() { return true; }

    private static GlobalRegionScheduler global() { return Bukkit.getServer().getGlobalRegionScheduler(); }
    private static ScheduledTaskHandle handle(ScheduledTask task) { return task::cancel; }
}
