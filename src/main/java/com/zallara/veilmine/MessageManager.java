/*
 * Builds colored chat text from the messages configuration, substitutes the configured prefix and
 * any placeholders the caller supplies, and sends the result to a command sender. A missing key
 * falls back to the key itself, so an absent message shows its path instead of failing.
 */
package com.zallara.veilmine;

import com.zallara.veilmine.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class MessageManager {
    private final ConfigManager configManager;

    public MessageManager(ConfigManager configManager) { this.configManager = configManager; }

    public String message(String key) {
        FileConfiguration messages = configManager.messages();
        String raw = messages.getString(key, key);
        String prefix = messages.getString("prefix", "");
        return Text.color(raw.replace("%prefix%", prefix));
    }

    public String message(String key, Map<String, String> values) {
        // The caller's map is copied, so adding the prefix never changes it; putIfAbsent lets a
        // prefix value from the caller win over the configured one.
        Map<String, String> merged = new HashMap<>(values);
        merged.putIfAbsent("prefix", configManager.messages().getString("prefix", ""));
        return Text.color(Text.replace(configManager.messages().getString(key, key), merged));
    }

    public void send(CommandSender sender, String key) { sender.sendMessage(message(key)); }
    public void send(CommandSender sender, String key, Map<String, String> values) { sender.sendMessage(message(key, values)); }

    public void sendHelp(CommandSender sender) {
        List<String> lines = configManager.messages().getStringList("help");
        for (String line : lines) sender.sendMessage(Text.color(line.replace("%prefix%", configManager.messages().getString("prefix", ""))));
    }
}
