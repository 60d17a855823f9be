/* Stand-in game server (not a real one): loads plug-ins from plugin.yml, dispatches events, keeps permission defaults. */
package standin;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, PluginClassLoader> loaders = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    /** A plug-in that only exists, such as the built-in ProtocolLib and PlaceholderAPI or one named by --with. */
    record EmptyPlugin(String getName, PluginDescriptionFile getDescription, Logger getLogger) implements Plugin {
        @Override public boolean isEnabled() { return true; }
    }

    void addEmpty(String name, String version) {
        plugins.put(name, new EmptyPlugin(name, new PluginDescriptionFile(name, version, ""), server.pluginLogger(name)));
    }

    /** Loads the jar or class folder through its plugin.yml and enables it. */
    void load(Path source) throws Exception {
        URL url = source.toUri().toURL();
        Map<String, Object> yml;
        try (URLClassLoader reader = new URLClassLoader(new URL[]{url}, null); InputStream in = reader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + source);
            yml = new Yaml().load(in);
        }
        // A missing name, version or main becomes the text "null" here, where Bukkit refuses the
        // plugin.yml.
        String name = String.valueOf(yml.get("name"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        PluginClassLoader loader = new PluginClassLoader(url, getClass().getClassLoader(), description,
                server.root().resolve("plugins").resolve(name).toFile(), server.pluginLogger(name), own);
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, settings) -> {
                if (settings instanceof Map<?, ?> map && map.get("default") != null) permissionDefaults.put(String.valueOf(node), String.valueOf(map.get("default")));
            });
        }
        server.pluginLogger(name).info("Enabling " + description.getFullName());
        // An exception from onEnable is not caught here and leaves the plug-in listed and marked
        // enabled; Bukkit catches and logs it.
        org.bukkit.plugin.java.JavaPlugin plugin = loader.enable(instance -> {
            plugins.put(name, instance);
            loaders.put(instance, loader);
            if (yml.get("commands") instanceof Map<?, ?> declared) {
                for (Object command : declared.keySet()) {
                    PluginCommand pluginCommand = new PluginCommand(String.valueOf(command), instance);
                    own.put(pluginCommand.getName().toLowerCase(Locale.ROOT), pluginCommand);
                    commands.put(pluginCommand.getName().toLowerCase(Locale.ROOT), pluginCommand);
                }
            }
        });
        if (!plugin.isEnabled()) plugins.remove(name);
    }

    PluginCommand command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    /** Undeclared nodes are granted to operators, as on Bukkit. */
    boolean permissionDefault(String node, boolean op) {
        // Only true, false, "not op" and "!op" are read; any other value, such as "notop", counts
        // as op, where Bukkit reads "notop" as not op.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    void disableAll() {
        for (Plugin plugin : new ArrayList<>(plugins.values())) disablePlugin(plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, a disabled plug-in is not refused, and a handler with the wrong signature
        // is skipped without a log line.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.computeIfAbsent(method.getParameterTypes()[0], type -> new CopyOnWriteArrayList<>()).add(new Handler(plugin, listener, method, settings));
        }
    }

    /** Only handlers of exactly this event class run, by priority; ignoreCancelled skips a cancelled event. */
    @Override
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>(handlers.getOrDefault(event.getClass(), List.of()));
        list.sort(Comparator.comparing(handler -> handler.settings().priority()));
        for (Handler handler : list) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                server.logger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** As on Bukkit: onDisable, then the plug-in's tasks, listeners and packet listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent fires here, unlike Bukkit.
        PluginClassLoader loader = loaders.get(plugin);
        if (loader == null || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            loader.disable();
        } catch (Throwable throwable) {
            server.logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        long left = server.scheduler().repeatingLeft(plugin);
        if (left > 0) server.logger().warning(plugin.getName() + " left " + left + " repeating task(s) running after it was disabled.");
        server.scheduler().cancel(plugin, null);
        handlers.values().forEach(list -> list.removeIf(handler -> handler.plugin() == plugin));
        ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
    }
}
