/* Stand-in game server (not a real one): runs one plug-in in a small world, driven by console lines. */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * {@code java -jar standin-server.jar [--folia] [--without NAME] [--with NAME] plugin.jar}, in the
 * server folder. It ticks 20 times a second on one thread, which also runs each console line to
 * its end; {@code wait} lets ticks pass. Tests start it in-process and send the same lines.
 */
public final class StandInServer implements Server {
    private final Path root;
    private final List<String> args;
    private final boolean folia;
    private final Set<String> without = new HashSet<>();
    private final List<String> with = new ArrayList<>();
    private final Consumer<String> out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    /** Set by name, like a permissions plug-in, so they can be given before the player joins. */
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Console console = new Console(this);
    private final Logger logger = logger("");
    private final BlockingQueue<Line> lines = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final long[] tickStarts = new long[100];
    private final long[] tickNanos = new long[100];
    private volatile long tick;
    private volatile boolean running = true;
    private Line current;
    private long resumeTick;
    private long resumeNanos;
    private Runnable resume;

    private record Line(String text, CompletableFuture<Void> done) {
    }

    private StandInServer(Path root, Consumer<String> out, String... args) {
        this.root = root;
        this.out = out;
        this.args = List.of(args);
        this.folia = this.args.contains("--folia");
        for (int index = 0; index < args.length - 1; index++) {
            if (args[index].equals("--without")) without.add(args[index + 1]);
            if (args[index].equals("--with")) with.add(args[index + 1]);
        }
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL, -64, 320));
        worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER, 0, 256));
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out::println, args);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) server.lines.add(new Line(line, new CompletableFuture<>()));
            } catch (Exception ignored) {
                // End of input stops the server, as below.
            }
            server.lines.add(new Line("stop", new CompletableFuture<>()));
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.loop();
        System.exit(0);
    }

    /** Starts a server on its own thread in the given folder and returns once the plug-in is enabled. */
    public static StandInServer start(Path root, Consumer<String> out, String... args) {
        StandInServer server = new StandInServer(root, out, args);
        Thread thread = new Thread(server::loop, "Server thread");
        thread.setDaemon(true);
        thread.start();
        server.started.join();
        return server;
    }

    /** Runs one console line to its end (a wait included) and gives what was printed meanwhile. */
    public List<String> run(String text) {
        int from = printed.size();
        Line line = new Line(text, new CompletableFuture<>());
        lines.add(line);
        try {
            CompletableFuture.anyOf(line.done(), stopped).get(120, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException("Console line did not finish: " + text, ex);
        }
        synchronized (printed) {
            return new ArrayList<>(printed.subList(from, printed.size()));
        }
    }

    /** Everything printed since the start. */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    private void loop() {
        Bukkit.setServer(this);
        Logger rootLogger = Logger.getLogger("");
        Arrays.stream(rootLogger.getHandlers()).forEach(rootLogger::removeHandler);
        rootLogger.addHandler(handler(""));
        try {
            startup();
        } finally {
            started.complete(null);
        }
        long next = System.nanoTime();
        while (running) {
            long begin = System.nanoTime();
            tick++;
            tickStarts[(int) (tick % 100)] = begin;
            pump();
            scheduler.tick(tick);
            tickNanos[(int) (tick % 100)] = System.nanoTime() - begin;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            // Like a real server it catches up after a slow tick, unless it is over two seconds behind.
            if (sleep > 0) LockSupport.parkNanos(sleep); else if (sleep < -2_000_000_000L) next = System.nanoTime();
        }
        pluginManager.disableAll();
        scheduler.shutdown();
        print("[INFO] Stand-in server stopped.");
        stopped.complete(null);
    }

    private void startup() {
        if (!without.contains("ProtocolLib")) pluginManager.addEmpty("ProtocolLib", "5.4.0");
        if (!without.contains("PlaceholderAPI")) pluginManager.addEmpty("PlaceholderAPI", "2.11.6");
        with.forEach(name -> pluginManager.addEmpty(name, "1.0"));
        print("[INFO] Starting stand-in " + getName() + " server " + getVersion());
        try {
            pluginManager.load(Path.of(args.get(args.size() - 1)).toAbsolutePath());
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Could not load the plug-in " + (args.isEmpty() ? "(none given)" : args.get(args.size() - 1)), throwable);
        }
        print("[INFO] Done. Type console lines; EOF or stop ends the server.");
    }

    /** Runs waiting console lines until one pauses or none is left. */
    private void pump() {
        while (true) {
            if (current != null) {
                if (!running || tick < resumeTick || System.nanoTime() < resumeNanos) return;
                Runnable then = resume;
                resume = null;
                if (then != null) guarded(current.text(), then);
                current.done().complete(null);
                current = null;
            }
            if (!running) return;
            current = lines.poll();
            if (current == null) return;
            resumeTick = 0;
            resumeNanos = 0;
            guarded(current.text(), () -> console.execute(current.text()));
        }
    }

    private void guarded(String text, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ex) {
            print("[error] " + text + ": " + ex);
        }
    }

    /** Holds the console for the given ticks or milliseconds, then runs then (if any). */
    void pause(long ticks, long millis, Runnable then) {
        resumeTick = tick + ticks;
        resumeNanos = System.nanoTime() + millis * 1_000_000L;
        resume = then;
    }

    void stopRunning() { running = false; }

    void print(String line) {
        printed.add(line);
        out.accept(line);
    }

    static String strip(String text) { return text == null ? "" : text.replaceAll("§[0-9A-FK-ORXa-fk-orx]", ""); }

    Path root() { return root; }
    long currentTick() { return tick; }
    Logger logger() { return logger; }
    StandInScheduler scheduler() { return scheduler; }
    StandInWorld world(String name) { return worlds.get(name); }
    boolean hasPlugin(String name) { return pluginManager.getPlugin(name) != null; }
    void setPermission(String name, String node, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT) + " " + node, value); }

    boolean permission(String name, String node, boolean op) {
        Boolean set = permissions.get(name.toLowerCase(Locale.ROOT) + " " + node);
        return set != null ? set : pluginManager.permissionDefault(node, op);
    }
    Logger pluginLogger(String name) { return logger("[" + name + "] "); }

    private Logger logger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(handler(prefix));
        return created;
    }

    private Handler handler(String prefix) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + prefix + strip(new SimpleFormatter().formatMessage(record)));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(StandInServer.this::print);
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        };
    }

    StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    void join(String name, boolean op) {
        // A second join under an online name throws here, whereas a real server kicks the player
        // already logged in under that name.
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer player = new StandInPlayer(this, name, op, new Location(world("world"), 0.5, 64, 0.5, 0, 0));
        players.add(player);
        // The line is fixed and printed before the event, so a listener that changes or clears the
        // join message has no effect here, unlike Bukkit, which broadcasts the message the event
        // ends with.
        print("[INFO] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.sendChunksAround();
    }

    void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        players.remove(player);
        // Printed after the event with fixed text, so the quit message a listener sets on the
        // event is ignored, unlike Bukkit, which broadcasts it.
        print("[INFO] " + player.getName() + " left the game");
    }

    /** A real change reaches every client, so what a client was shown there is forgotten. */
    void setBlock(StandInWorld world, int x, int y, int z, Material material) {
        world.setType(x, y, z, material);
        for (StandInPlayer player : players) player.view.remove(new StandInPlayer.Spot(world.getName(), x, y, z));
    }

    void forgetChunk(World world, int x, int z) {
        for (StandInPlayer player : players) player.forgetChunk(world, x, z);
    }

    PluginCommand command(String label) { return pluginManager.command(label); }

    /** Ticks per second over the last 100 ticks, at most 20; Paper names it getTPS. */
    public double[] getTPS() {
        long count = Math.min(tick, 100) - 1;
        if (count < 1) return new double[]{20, 20, 20};
        long newest = tickStarts[(int) (tick % 100)], oldest = tickStarts[(int) ((tick - count) % 100)];
        double tps = Math.min(20.0, count * 1e9 / Math.max(1, newest - oldest));
        // All three entries hold the same rate over the last 100 ticks, where Paper gives averages
        // over one, five and fifteen minutes.
        return new double[]{tps, tps, tps};
    }

    /** Mean milliseconds of work per tick over the last 100 ticks. */
    public double getAverageTickTime() {
        long count = Math.min(tick, 100);
        return count == 0 ? 0 : Arrays.stream(tickNanos).limit(count).sum() / 1e6 / count;
    }

    @Override public String getName() { return folia ? "Folia" : "Bukkit"; }
    @Override public String getVersion() { return "standin-" + getName() + " (MC: 1.21.4)"; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(UUID uid) { return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null); }
    /**
     * A snapshot copy: Bukkit hands back an unmodifiable live view of the player list, so players
     * joining later show up in it there but not here.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    @Override public Player getPlayerExact(String name) { return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandInInventory(owner, size, title); }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler.region; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.asyncScheduler; }

    /** Folia has no Bukkit scheduler. */
    @Override
    public BukkitScheduler getScheduler() {
        if (folia) throw new UnsupportedOperationException("Folia: use the global region, region, entity or async scheduler");
        return scheduler;
    }

    /** An unknown command prints {@code [command] <line>}. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = command(label);
        if (command == null) {
            // Nothing is sent to the sender here, whereas Bukkit answers an unknown command with
            // an unknown-command message to the sender.
            print("[command] " + commandLine);
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName(), throwable);
            return false;
        }
    }
}
