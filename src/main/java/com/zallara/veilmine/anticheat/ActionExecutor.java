/*
 * Turns a failed check into its configured consequences. execute first builds a violation record
 * and logs it, then collects every action whose VL threshold has been reached and runs each one in
 * order. Alert and webhook actions run in every mode, while cancel, setback, kick, report and
 * console commands are held back in panic mode. Staff alerts are throttled through a shared
 * cooldown map, and webhooks are posted without waiting for a reply.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.storage.StorageManager;
import com.zallara.veilmine.util.JsonUtil;
import com.zallara.veilmine.util.Text;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class ActionExecutor {
    private final VeilMinePlugin plugin;
    /**
     * One client is reused for every webhook post.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Maps a player, check and VL-bucket key to the time in milliseconds of the last alert attempt
     * for that key.
     */
    private final Map<String, Long> alertCooldowns = new ConcurrentHashMap<>();

    public ActionExecutor(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The record is logged before any action runs, so every violation is stored whatever the
     * action list holds, and the webhook reuses the same record.
     */
    public void execute(Player player, Check check, double vl, String details, Cancellable cancellable, Location location) {
        List<String> actions = actionsFor(check.configKey(), vl);
        StorageManager.ViolationRecord record = violationRecord(player, check, vl, details, location);
        plugin.logs().violation(record);
        for (String action : actions) runAction(action, player, check, vl, details, cancellable, location, record);
    }

    private void runAction(String action, Player player, Check check, double vl, String details, Cancellable cancellable, Location location, StorageManager.ViolationRecord record) {
        // Actions match case-insensitively, but kick messages and console commands are built from
        // action, so they keep their original case.
        String lower = action.toLowerCase();
        boolean panic = plugin.configs().panicMode();
        // log does nothing here because execute has already written the record.
        if (lower.equals("log")) return;
        if (lower.equals("alert")) { alertStaff(player, check, vl, details); return; }
        if (lower.equals("webhook")) { sendWebhook(record); return; }
        // In panic mode only passive actions (log, alert, webhook) run.
        if (panic) return;
        if (lower.equals("cancel")) { if (cancellable != null) cancellable.setCancelled(true); return; }
        if (lower.equals("setback")) { if (location != null) player.teleport(location); return; }
        // The text after the first four characters becomes the kick message with placeholders
        // filled in, so "kick Flagged for %check%" gives "Flagged for Basic Fly". A blank message
        // falls back to a fixed default, and the kick runs through the player's scheduler rather
        // than inline.
        if (lower.startsWith("kick")) {
            String message = replace(action.substring(4).trim(), player, check, vl, details);
            plugin.scheduler().runAtPlayer(player, () -> player.kickPlayer(message.isBlank() ? "Suspicious mining or movement detected" : message));
            return;
        }
        if (lower.equals("report")) {
            plugin.storage().generateReport(new StorageManager.PlayerIdentity(player.getUniqueId(), player.getName(), plugin.platform().isBedrock(player) ? "BEDROCK" : "JAVA"));
            return;
        }
        // Any other entry is treated as a console command after placeholder substitution, such as
        // "ban %player%". It is dispatched through runTask, and a blank result is dropped.
        String command = replace(action, player, check, vl, details);
        if (!command.isBlank()) {
            ConsoleCommandSender console = Bukkit.getConsoleSender();
            plugin.scheduler().runTask(() -> Bukkit.dispatchCommand(console, command));
        }
    }

    /**
     * Uses the check's own section under actions, then actions.default, then just log. Only
     * integer keys count as thresholds. They are sorted in ascending order, and every threshold at
     * or below vl adds its list, so actions accumulate: with keys 5, 10 and 20 and vl 12.0, the
     * lists for 5 and then 10 are returned. No match yields log alone.
     */
    private List<String> actionsFor(String checkKey, double vl) {
        ConfigurationSection section = plugin.configs().config().getConfigurationSection("actions." + checkKey);
        if (section == null) section = plugin.configs().config().getConfigurationSection("actions.default");
        if (section == null) return List.of("log");
        List<Integer> thresholds = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            try { thresholds.add(Integer.parseInt(key)); } catch (NumberFormatException ignored) {}
        }
        thresholds.sort(Comparator.naturalOrder());
        List<String> actions = new ArrayList<>();
        for (int threshold : thresholds) {
            if (vl >= threshold) actions.addAll(section.getStringList(String.valueOf(threshold)));
        }
        return actions.isEmpty() ? List.of("log") : actions;
    }

    private void alertStaff(Player player, Check check, double vl, String details) {
        // Throttle alerts per player, check and 5-VL bucket.
        String key = player.getUniqueId() + ":" + check.configKey() + ":" + ((int) vl / 5);
        long now = System.currentTimeMillis();
        // put stores the new time and returns the old one in one step. The (int) cast applies to
        // vl before the division, so vl 12.7 falls in bucket 2 and 15.0 in bucket 3, which alerts
        // at once. The time is refreshed even when an alert is suppressed, so repeats less than 8
        // seconds apart stay silent.
        Long previous = alertCooldowns.put(key, now);
        if (previous != null && now - previous < 8_000L) return;
        Map<String, String> values = Map.of("player", player.getName(), "check", check.name(), "vl", String.format("%.1f", vl), "details", details);
        // alerts.format is used if set, otherwise the alert entry of the messages config,
        // otherwise an empty string.
        String format = plugin.configs().config().getString("alerts.format", plugin.configs().messages().getString("alert", ""));
        String message = Text.color(Text.replace(format, values));
        // Only players passing receivesAlerts get the message, but metrics and the alert log are
        // updated even when no one receives it.
        for (Player online : Bukkit.getOnlinePlayers()) if (plugin.antiCheat().receivesAlerts(online)) online.sendMessage(message);
        plugin.metrics().recordAlert();
        plugin.logs().alert(new StorageManager.AlertRecord(player.getUniqueId(), check.configKey(), Text.strip(message), "medium", Instant.now().toEpochMilli()));
    }

    private StorageManager.ViolationRecord violationRecord(Player player, Check check, double vl, String details, Location location) {
        // Falls back to the player's current position when no location is given; a null world is
        // recorded as unknown.
        Location loc = location == null ? player.getLocation() : location;
        Map<String, Object> detailObject = new LinkedHashMap<>();
        detailObject.put("details", details);
        detailObject.put("gamemode", player.getGameMode().name());
        detailObject.put("bedrock", plugin.platform().isBedrock(player));
        return new StorageManager.ViolationRecord(player.getUniqueId(), player.getName(), plugin.platform().isBedrock(player) ? "BEDROCK" : "JAVA", check.configKey(), vl, loc.getWorld() == null ? "unknown" : loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), plugin.platform().ping(player), plugin.platform().currentTps(), JsonUtil.object(detailObject), Instant.now().toEpochMilli());
    }

    private void sendWebhook(StorageManager.ViolationRecord record) {
        // Nothing is sent unless the webhook is enabled and a non-blank URL is configured.
        if (!plugin.configs().config().getBoolean("alerts.discord-webhook.enabled", false)) return;
        String url = plugin.configs().config().getString("alerts.discord-webhook.url", "");
        if (url == null || url.isBlank()) return;
        String content = "VeilMineX alert: " + record.name() + " failed " + record.checkName() + " VL " + String.format("%.1f", record.vl()) + " at " + record.world() + " " + record.x() + "," + record.y() + "," + record.z() + " ping " + record.ping() + " TPS " + String.format("%.2f", record.tps());
        String body = JsonUtil.object(Map.of("content", content));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // The returned future is not awaited, so the caller never blocks on the network, and the
        // response body is discarded.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    }

    private String replace(String input, Player player, Check check, double vl, String details) {
        // VL is formatted to one decimal place, and %check% takes the display name, not the config
        // key.
        return input.replace("%player%", player.getName()).replace("%uuid%", player.getUniqueId().toString()).replace("%check%", check.name()).replace("%vl%", String.format("%.1f", vl)).replace("%details%", details);
    }
}
