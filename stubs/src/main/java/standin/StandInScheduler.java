/* Stand-in game server (not a real one): Bukkit's scheduler and Folia's schedulers over one tick loop. */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Synchronous tasks run on the server thread in the tick they are due; a task of a disabled
 * plug-in is dropped. Async tasks run on daemon threads.
 */
public final class StandInScheduler implements BukkitScheduler {
    enum Kind { BUKKIT, GLOBAL, REGION, ENTITY, ASYNC }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async");
        thread.setDaemon(true);
        return thread;
    });

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Kind kind;
        final long period;
        Runnable body;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Kind kind, long delay, long period) {
            this.plugin = plugin;
            this.kind = kind;
            this.period = period;
            this.due = server.currentTick() + Math.max(1, delay);
        }

        @Override
        public CancelledState cancel() {
            boolean was = cancelled;
            cancelled = true;
            // Only two states come back here, even for a one-shot task that has already run;
            // Folia's scheduled tasks also report states such as ALREADY_EXECUTED, RUNNING and
            // NEXT_RUNS_CANCELLED.
            return was ? CancelledState.CANCELLED_ALREADY : CancelledState.CANCELLED_BY_CALLER;
        }

        void run() {
            if (cancelled || !plugin.isEnabled()) return;
            try {
                body.run();
            } catch (Throwable throwable) {
                server.logger().log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", throwable);
            }
        }
    }

    /** Runs every synchronous task due by this tick; a task added meanwhile is due next tick at the earliest. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task task : tasks) if (task.due <= tick) due.add(task);
            tasks.removeAll(due);
            for (Task task : due) {
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    tasks.add(task);
                }
            }
        }
        due.forEach(Task::run);
        synchronized (this) {
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** Repeating tasks the plug-in left running. */
    synchronized long repeatingLeft(Plugin plugin) {
        return tasks.stream().filter(task -> task.plugin == plugin && task.period > 0 && !task.cancelled).count();
    }

    synchronized void cancel(Plugin plugin, Kind kind) {
        for (Task task : tasks) if (task.plugin == plugin && (kind == null || task.kind == kind)) task.cancel();
    }

    void shutdown() { async.shutdownNow(); }

    private Task schedule(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, kind, delay, period);
        task.body = () -> body.accept(task);
        if (kind == Kind.ASYNC) {
            // An async task starts on the pool at once and never enters the task list, so
            // cancelling by plug-in does not reach it here, while Bukkit's cancelTasks covers
            // async tasks as well.
            async.execute(task::run);
        } else {
            synchronized (this) {
                tasks.add(task);
            }
        }
        return task;
    }

    private BukkitTask bukkit(Plugin plugin, Runnable body, long delay, long period, Kind kind) {
        Task task = schedule(plugin, kind, ignored -> body.run(), delay, period);
        return task::cancel;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return bukkit(plugin, task, 0, 0, Kind.BUKKIT); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return bukkit(plugin, task, delay, 0, Kind.BUKKIT); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return bukkit(plugin, task, delay, Math.max(1, period), Kind.BUKKIT); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return bukkit(plugin, task, 0, 0, Kind.ASYNC); }
    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, null); }

    /** Folia's global region scheduler; it refuses delays below one tick and cancels only its own tasks. */
    final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, Kind.GLOBAL, task, 0, 0); }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
            return schedule(plugin, Kind.GLOBAL, task, delayTicks, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Initial delay and period ticks may not be <= 0");
            return schedule(plugin, Kind.GLOBAL, task, initialDelayTicks, periodTicks);
        }

        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, Kind.GLOBAL); }
    };

    final AsyncScheduler asyncScheduler = new AsyncScheduler() {
        @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, Kind.ASYNC, task, 0, 0); }
        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, Kind.ASYNC); }
    };

    /**
     * The location is ignored: region tasks run on the one tick loop a tick later, where Folia
     * runs them on the thread of the region that owns the location.
     */
    final RegionScheduler region = (plugin, location, run) -> schedule(plugin, Kind.REGION, ignored -> run.run(), 0, 0);

    /** A task for a player who has left by then runs retired instead. */
    EntityScheduler entity(StandInPlayer player) {
        return (plugin, task, retired) -> {
            if (!player.isOnline()) return null;
            return schedule(plugin, Kind.ENTITY, scheduled -> {
                if (player.isOnline()) task.accept(scheduled);
                else if (retired != null) retired.run();
            }, 0, 0);
        };
    }
}
