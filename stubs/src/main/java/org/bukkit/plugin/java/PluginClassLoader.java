/* Stand-in (not the real API): loads one plug-in for the stand-in server, its own classes first. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands;
    private JavaPlugin plugin;

    public PluginClassLoader(URL source, ClassLoader parent, PluginDescriptionFile description, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        super(new URL[]{source}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    /** Creates the main class, hands it to the server, then enables it. */
    public JavaPlugin enable(Consumer<JavaPlugin> created) throws ReflectiveOperationException {
        Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        created.accept(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public void disable() { plugin.setEnabled(false); }

    void initialize(JavaPlugin javaPlugin) { this.plugin = javaPlugin; }
    JavaPlugin plugin() { return plugin; }
    PluginDescriptionFile description() { return description; }
    File dataFolder() { return dataFolder; }
    Logger logger() { return logger; }
    Map<String, PluginCommand> commands() { return commands; }

    /**
     * Bukkit asks the parent before the plug-in's jar and then tries other plug-ins; here the jar
     * comes first and other plug-ins are not searched.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /**
     * Bukkit looks only in the plug-in's jar; this falls back to the parent.
     */
    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
