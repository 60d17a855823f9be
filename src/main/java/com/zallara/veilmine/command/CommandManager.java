/*
 * Handles the /veilmine command and its tab completion. Every call first needs veilmine.command,
 * then each subcommand checks its own permission through require before doing anything. Lookups in
 * storage and web checks run as futures or async tasks, and their output is handed back through
 * the plugin scheduler's runTask before anything is sent to the sender. Subcommand names are
 * matched case-insensitively with Locale.ROOT.
 */
package com.zallara.veilmine.command;

import com.zallara.veilmine.AuthTokenGenerator;
import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.antixray.ObfuscationStats;
import com.zallara.veilmine.storage.StorageManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CommandManager implements CommandExecutor, TabCompleter {
    private final VeilMinePlugin plugin;

    public CommandManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // Bukkit returns null when the command is not declared for the plugin, and then no
        // executor or completer is set.
        PluginCommand command = plugin.getCommand("veilmine");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.permissions().has(sender, "veilmine.command")) {
            plugin.messages().send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.messages().sendHelp(sender);
            // With no arguments every sender gets help, and only players also get the main GUI.
            if (sender instanceof Player player) {
                plugin.gui().openMain(player);
            }
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "compat" -> compat(sender);
            case "reload" -> reload(sender);
            case "panic" -> panic(sender);
            case "alerts" -> alerts(sender);
            case "verbose" -> verbose(sender);
            case "inspect" -> inspect(sender, args);
            case "report" -> report(sender, args);
            case "cache" -> cache(sender, args);
            case "antixray" -> antiXray(sender, args);
            case "web" -> web(sender, args);
            case "exempt" -> exempt(sender, args);
            case "clearvl" -> clearVl(sender, args);
            case "debug" -> debug(sender, args);
            // Unknown subcommands fall back to the help text rather than an error.
            default -> plugin.messages().sendHelp(sender);
        }
        return true;
    }

    private void status(CommandSender sender) {
        if (!require(sender, "veilmine.status")) {
            return;
        }
        ObfuscationStats stats = plugin.antiXray().stats();
        sender.sendMessage("[VeilMineX] Status");
        sender.sendMessage("Platform: " + plugin.platform().serverSummary());
        sender.sendMessage("Anti-Xray: " + (plugin.antiXray().isEnabled() ? "enabled" : "disabled"));
        sender.sendMessage("Packet provider: " + (plugin.antiXray().packetHookActive() ? "ProtocolLib active" : "disabled/missing"));
        sender.sendMessage("Cache: " + stats.cacheSize() + " entries, " + String.format("%.1f", stats.hitRate()) + "% hits");
        sender.sendMessage("Worlds: " + Bukkit.getWorlds().stream().map(world -> world.getName()).toList());
        sender.sendMessage("Active checks: " + plugin.antiCheat().activeChecks());
        sender.sendMessage("TPS/MSPT: " + String.format("%.2f", plugin.platform().currentTps()) + " / " + String.format("%.2f", plugin.platform().currentMspt()));
        sender.sendMessage("Web: " + plugin.webPanel().statusLine());
        sender.sendMessage("Storage: " + plugin.storage().statusLine());
    }

    /**
     * Also reached from debug compatibility, so that path needs both veilmine.debug and
     * veilmine.status.
     */
    private void compat(CommandSender sender) {
        if (!require(sender, "veilmine.status")) {
            return;
        }
        sender.sendMessage("[VeilMineX] Compatibility");
        sender.sendMessage("Server brand: " + plugin.compatibility().serverBrand().displayName());
        sender.sendMessage("Raw version: " + plugin.compatibility().rawVersion());
        sender.sendMessage("Normalized version: " + plugin.compatibility().serverVersion().normalized());
        sender.sendMessage("Java: " + plugin.compatibility().javaRuntime().raw());
        sender.sendMessage("ProtocolLib: " + plugin.compatibility().packetProviderStatus().detail());
        sender.sendMessage("Features disabled: " + plugin.compatibility().features().disabledFeatures());
        sender.sendMessage("Invalid materials: " + plugin.compatibility().materialResolver().invalidMaterials());
        var warnings = plugin.compatibility().combinedWarnings();
        if (warnings.isEmpty()) {
            sender.sendMessage("Warnings: none");
        } else {
            sender.sendMessage("Warnings:");
            warnings.forEach(warning -> sender.sendMessage("- " + warning));
        }
    }

    private void reload(CommandSender sender) {
        if (!require(sender, "veilmine.reload")) {
            return;
        }
        plugin.messages().send(sender, "reload-start");
        // Steps run in order: configs, anti-xray settings, cache wipe, then the web panel. If one
        // throws, the steps before it stay applied and the rest are skipped.
        try {
            plugin.configs().reloadAll();
            plugin.antiXray().reload();
            plugin.antiXray().clearCache();
            plugin.webPanel().reload();
            plugin.messages().send(sender, "reload-success");
        } catch (Exception ex) {
            // A null exception message is shown as "unknown" so the placeholder always has a
            // value.
            plugin.messages().send(sender, "reload-failed", Map.of("error", ex.getMessage() == null ? "unknown" : ex.getMessage()));
        }
    }

    private void panic(CommandSender sender) {
        if (!require(sender, "veilmine.admin")) {
            return;
        }
        // Flips the current panic flag, so each call toggles it; the message reflects the new
        // state.
        boolean enabled = !plugin.configs().panicMode();
        plugin.configs().setPanicMode(enabled);
        plugin.messages().send(sender, enabled ? "panic-enabled" : "panic-disabled");
    }

    private void alerts(CommandSender sender) {
        if (!require(sender, "veilmine.alerts")) {
            return;
        }
        if (sender instanceof Player player) {
            // toggleAlerts returns the new state, which chooses the message; console senders get
            // player-only.
            boolean enabled = plugin.antiCheat().toggleAlerts(player);
            plugin.messages().send(sender, enabled ? "alerts-enabled" : "alerts-disabled");
        } else {
            plugin.messages().send(sender, "player-only");
        }
    }

    private void verbose(CommandSender sender) {
        if (!require(sender, "veilmine.verbose")) {
            return;
        }
        if (sender instanceof Player player) {
            // Same toggle pattern as alerts, applied to verbose output.
            boolean enabled = plugin.antiCheat().toggleVerbose(player);
            plugin.messages().send(sender, enabled ? "verbose-enabled" : "verbose-disabled");
        } else {
            plugin.messages().send(sender, "player-only");
        }
    }

    private void inspect(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.inspect")) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /veilmine inspect <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        // The GUI is used only when a player inspects someone online. A console sender, or an
        // offline target, takes the text path below.
        if (sender instanceof Player viewer && target != null) {
            plugin.gui().openPlayer(viewer, target);
            return;
        }
        // A lookup failure becomes an empty Optional, so errors and unknown names both give
        // unknown-player. Results go through runTask before the sender is messaged.
        resolveIdentity(args[1]).exceptionally(throwable -> Optional.empty()).thenAccept(optional -> plugin.scheduler().runTask(() -> {
            if (optional.isEmpty()) {
                plugin.messages().send(sender, "unknown-player");
                return;
            }
            StorageManager.PlayerIdentity identity = optional.get();
            sender.sendMessage("[VeilMineX] " + identity.name() + " " + identity.uuid());
            // At most 8 recent violations are listed. A storage failure becomes an empty list, so
            // only the identity line appears.
            plugin.storage().recentViolations(identity.uuid(), 8).exceptionally(throwable -> List.of()).thenAccept(violations -> plugin.scheduler().runTask(() -> {
                for (var violation : violations) {
                    sender.sendMessage("- " + violation.checkName() + " VL " + String.format("%.1f", violation.vl()) + " " + violation.world() + " " + violation.x() + "," + violation.y() + "," + violation.z());
                }
            }));
        }));
    }

    private void report(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.report")) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /veilmine report <player>");
            return;
        }
        // An unknown name is turned into a failed future so a single whenComplete handles it. Any
        // failure, including one inside generateReport, is reported as unknown-player.
        resolveIdentity(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                CompletableFuture<Path> failed = new CompletableFuture<>();
                failed.completeExceptionally(new IllegalArgumentException("unknown"));
                return failed;
            }
            return plugin.storage().generateReport(optional.get());
        }).whenComplete((path, throwable) -> plugin.scheduler().runTask(() -> {
            if (throwable != null) {
                plugin.messages().send(sender, "unknown-player");
            } else {
                // path is non-null here because whenComplete gives a result only when throwable is
                // null.
                plugin.messages().send(sender, "report-created", Map.of("path", path.toString()));
            }
        }));
    }

    private void cache(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.cache")) {
            return;
        }
        // Only "clear" (any case) wipes the cache. No argument, "stats" or anything else shows the
        // statistics.
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            plugin.antiXray().clearCache();
            plugin.messages().send(sender, "cache-cleared");
            return;
        }
        ObfuscationStats stats = plugin.antiXray().stats();
        sender.sendMessage("[VeilMineX] Cache stats");
        sender.sendMessage("Entries: " + stats.cacheSize());
        sender.sendMessage("Hit rate: " + String.format("%.2f", stats.hitRate()) + "%");
        sender.sendMessage("Chunks obfuscated: " + stats.chunksObfuscated());
        sender.sendMessage("Blocks obfuscated: " + stats.blocksObfuscated());
        sender.sendMessage("Average/max ms: " + String.format("%.2f", stats.averageMs()) + " / " + String.format("%.2f", stats.maxMs()));
    }

    private void antiXray(CommandSender sender, String[] args) {
        // The diagnostic is gated by veilmine.debug, not a permission of its own.
        if (!require(sender, "veilmine.debug")) {
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("test")) {
            sender.sendMessage("[VeilMineX] Anti-Xray diagnostic");
            for (String line : plugin.antiXray().selfTest()) {
                sender.sendMessage("- " + line);
            }
        } else {
            sender.sendMessage("Usage: /veilmine antixray test");
        }
    }

    private void web(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.web")) {
            return;
        }
        // With no action the panel status is shown.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";
        switch (action) {
            case "status" -> sender.sendMessage("[VeilMineX] Web panel: " + plugin.webPanel().statusLine());
            case "url" -> {
                // Without veilmine.web.token the URL line shows only the status, so the token
                // never reaches the sender.
                if (plugin.permissions().has(sender, "veilmine.web.token")) {
                    sender.sendMessage("URL: " + plugin.webPanel().urlWithToken());
                } else {
                    sender.sendMessage("URL: " + plugin.webPanel().statusLine() + " (token hidden)");
                }
            }
            case "token" -> {
                if (!require(sender, "veilmine.web.token")) {
                    return;
                }
                // The token sub-action defaults to show.
                String tokenAction = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "show";
                switch (tokenAction) {
                    case "show" -> {
                        sender.sendMessage("VeilMineX Web Panel token: " + plugin.configs().webToken());
                        if (plugin.configs().usingDefaultWebToken()) {
                            sender.sendMessage("WARNING: Default web token is 123456. Change it before exposing the panel publicly.");
                        }
                    }
                    case "reset-default" -> {
                        // Sessions are cleared after each token change, so logins made under the
                        // previous token are dropped.
                        plugin.configs().setWebToken("123456");
                        plugin.webPanel().clearSessions();
                        sender.sendMessage("VeilMineX Web Panel token reset to: 123456");
                        sender.sendMessage("WARNING: Default web token is 123456. Change it before exposing the panel publicly.");
                    }
                    case "random" -> {
                        // The new token is stored before sessions are cleared and the URL is
                        // printed, so the printed URL carries the new token.
                        String token = AuthTokenGenerator.generate();
                        plugin.configs().setWebToken(token);
                        plugin.webPanel().clearSessions();
                        plugin.messages().send(sender, "web-token-regenerated");
                        sender.sendMessage("URL: " + plugin.webPanel().urlWithToken());
                        sender.sendMessage("Keep this token private.");
                    }
                    default -> sender.sendMessage("Usage: /veilmine web token <show|reset-default|random>");
                }
            }
            case "restart" -> {
                plugin.webPanel().restart();
                sender.sendMessage("Web panel restarted: " + plugin.webPanel().statusLine());
                // After a restart only the short form of the diagnostic runs.
                runWebDiagnostic(sender, false);
            }
            case "diagnose" -> runWebDiagnostic(sender, true);
            case "testlogin" -> {
                sender.sendMessage("[VeilMineX] Testing web login flow...");
                // The login test runs off the calling thread, and its result lines are sent back
                // through runTask.
                plugin.scheduler().runAsync(() -> {
                    var results = plugin.webPanel().testLogin();
                    plugin.scheduler().runTask(() -> results.forEach(sender::sendMessage));
                });
            }
            default -> sender.sendMessage("Usage: /veilmine web <status|url|token|restart|diagnose|testlogin>");
        }
    }

    private void runWebDiagnostic(CommandSender sender, boolean full) {
        sender.sendMessage(full ? "[VeilMineX] Web panel diagnostic" : "[VeilMineX] Web restart self-test");
        plugin.scheduler().runAsync(() -> {
            var results = plugin.webPanel().diagnose();
            plugin.scheduler().runTask(() -> {
                // Example: 12 results in short mode show the first 8, then a hint naming all 12
                // checks. Full mode shows every line.
                int limit = full ? results.size() : Math.min(results.size(), 8);
                for (int index = 0; index < limit; index++) {
                    sender.sendMessage(results.get(index));
                }
                if (!full && results.size() > limit) {
                    sender.sendMessage("Run /veilmine web diagnose for the full " + results.size() + " checks.");
                }
            });
        });
    }

    private void exempt(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.exempt")) {
            return;
        }
        // Needs player, seconds and at least one reason word.
        if (args.length < 4) {
            sender.sendMessage("Usage: /veilmine exempt <player> <seconds> <reason>");
            return;
        }
        // Only online players can be exempted, and the name must match exactly.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "unknown-player");
            return;
        }
        long seconds;
        try {
            // Any value that parses as a long is accepted, including zero or negatives; only
            // non-numbers are refused.
            seconds = Long.parseLong(args[2]);
        } catch (NumberFormatException ex) {
            sender.sendMessage("Seconds must be a number.");
            return;
        }
        // Joins every word from the fourth argument on, so "exempt Steve 60 lag spike" records the
        // reason "lag spike".
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        plugin.antiCheat().exempt(target, seconds, reason, sender.getName());
        plugin.messages().send(sender, "exempt-created", Map.of("player", target.getName(), "seconds", String.valueOf(seconds), "reason", reason));
    }

    private void clearVl(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.clearvl")) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /veilmine clearvl <player> [check]");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "unknown-player");
            return;
        }
        // A null check name is passed when none is given.
        plugin.antiCheat().clearVl(target, args.length >= 3 ? args[2] : null);
        plugin.messages().send(sender, "clearvl-success", Map.of("player", target.getName()));
    }

    private void debug(CommandSender sender, String[] args) {
        if (!require(sender, "veilmine.debug")) {
            return;
        }
        // compatibility works for any sender, while chunk needs a player, since debugChunk takes
        // the player.
        if (args.length >= 2 && args[1].equalsIgnoreCase("compatibility")) {
            compat(sender);
            return;
        }
        if (sender instanceof Player player) {
            if (args.length >= 2 && args[1].equalsIgnoreCase("chunk")) {
                sender.sendMessage("[VeilMineX] " + plugin.antiXray().debugChunk(player));
            } else {
                sender.sendMessage("Usage: /veilmine debug <chunk|compatibility>");
            }
        } else {
            plugin.messages().send(sender, "player-only");
        }
    }

    /**
     * An exact online name match is answered at once, with the edition from isBedrock. Otherwise
     * the name is looked up in storage.
     */
    private CompletableFuture<Optional<StorageManager.PlayerIdentity>> resolveIdentity(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new StorageManager.PlayerIdentity(online.getUniqueId(), online.getName(), plugin.platform().isBedrock(online) ? "BEDROCK" : "JAVA")));
        }
        return plugin.storage().findPlayer(name);
    }

    /**
     * Sends no-permission on failure, so callers only need to return.
     */
    private boolean require(CommandSender sender, String permission) {
        if (plugin.permissions().has(sender, permission)) {
            return true;
        }
        plugin.messages().send(sender, "no-permission");
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first-argument list mirrors the switch in onCommand.
        if (args.length == 1) {
            return filter(args[0], Arrays.asList("status", "compat", "reload", "panic", "alerts", "verbose", "inspect", "report", "cache", "antixray", "web", "exempt", "clearvl", "debug"));
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                // Player-name suggestions list only online players, even for report, which can
                // also resolve offline names through storage.
                case "inspect", "report", "exempt", "clearvl" -> filter(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
                case "cache" -> filter(args[1], Arrays.asList("clear", "stats"));
                case "antixray" -> filter(args[1], List.of("test"));
                case "web" -> filter(args[1], Arrays.asList("status", "url", "token", "restart", "diagnose", "testlogin"));
                case "debug" -> filter(args[1], Arrays.asList("chunk", "compatibility"));
                default -> List.of();
            };
        }
        // Suggested exemption lengths in seconds; any other number is still accepted.
        if (args.length == 3 && args[0].equalsIgnoreCase("exempt")) {
            return filter(args[2], Arrays.asList("10", "30", "60", "120"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("web") && args[1].equalsIgnoreCase("token")) {
            return filter(args[2], Arrays.asList("show", "reset-default", "random"));
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each value's own casing and order. An empty prefix
     * returns every value.
     */
    private List<String> filter(String prefix, List<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }
}
