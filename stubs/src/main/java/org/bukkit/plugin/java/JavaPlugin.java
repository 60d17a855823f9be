/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class; it must be loaded by a {@link PluginClassLoader}, which sets it up. */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private boolean enabled;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.loader = pluginLoader;
        pluginLoader.initialize(this);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public final String getName() { return loader.description().getName(); }
    @Override public final PluginDescriptionFile getDescription() { return loader.description(); }
    @Override public final Logger getLogger() { return loader.logger(); }
    @Override public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return Bukkit.getServer(); }
    public final File getDataFolder() { return loader.dataFolder(); }
    public PluginCommand getCommand(String name) { return loader.commands().get(name.toLowerCase()); }

    /** As on Bukkit, the flag changes before the callback, so isEnabled() is false during onDisable. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public InputStream getResource(String filename) {
        try {
            URL url = loader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Unlike Bukkit, an empty path is not refused up front, and backslashes in the path are not
     * turned into slashes.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().severe("Could not save " + out.getName() + " to " + out + ": " + ex);
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        if (!(clazz.getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        }
        // Called before the main class's constructor has run, as from a static initializer, this
        // gives null, where Bukkit throws IllegalStateException.
        return clazz.cast(pluginLoader.plugin());
    }
}
