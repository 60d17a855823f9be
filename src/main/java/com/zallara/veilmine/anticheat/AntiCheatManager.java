/*
 * Wires the anti-cheat together: it owns every check instance and the shared state, latency,
 * violation and exemption trackers, and acts as the Bukkit listener that routes player events to
 * the checks. start must run before any event is handled. It reads the config, decides whether the
 * movement checks are suppressed, registers the listeners and schedules periodic VL decay, and
 * stop cancels that task and drops per-player data. Interaction and damage events are validated by
 * several checks, and only when all of them pass is the block handed to the anti-xray reveal
 * service. Staff alert and verbose preferences are kept in per-player sets that are cleared on
 * quit.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.ScheduledTaskHandle;
import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.antixray.DeobfuscationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

public final class AntiCheatManager implements Listener {
    private final VeilMinePlugin plugin;
    private final CheckRegistry registry = new CheckRegistry();
    private final PlayerStateTracker states = new PlayerStateTracker();
    private final LatencyTracker latency;
    private final ActionExecutor actionExecutor;
    private final ViolationManager violations;
    private final ExemptionManager exemptions = new ExemptionManager();
    /**
     * Checks are kept as typed fields as well as registered, so the handlers below call their
     * event-specific methods directly.
     */
    private final MiningReachCheck miningReachCheck = new MiningReachCheck();
    private final MiningAngleCheck miningAngleCheck = new MiningAngleCheck();
    private final FastBreakCheck fastBreakCheck = new FastBreakCheck();
    private final NukerCheck nukerCheck = new NukerCheck();
    private final FastPlaceCheck fastPlaceCheck = new FastPlaceCheck();
    private final ScaffoldCheck scaffoldCheck = new ScaffoldCheck();
    private final GhostHandCheck ghostHandCheck = new GhostHandCheck();
    private final ImpossibleInteractCheck impossibleInteractCheck = new ImpossibleInteractCheck();
    private final BasicSpeedCheck basicSpeedCheck = new BasicSpeedCheck();
    private final BasicFlyCheck basicFlyCheck = new BasicFlyCheck();
    private final NoFallSanityCheck noFallSanityCheck = new NoFallSanityCheck();
    private final OrePathAnalysisCheck orePathAnalysisCheck = new OrePathAnalysisCheck();
    /**
     * UUIDs of staff who turned alerts off; alerts are on by default.
     */
    private final Set<UUID> alertOptOut = new HashSet<>();
    /**
     * UUIDs of players who turned verbose alerts on; verbose is off by default.
     */
    private final Set<UUID> verboseAlerts = new HashSet<>();
    /**
     * Starts as the no-op handle, so stop can cancel it even when start returned early or never
     * ran.
     */
    private ScheduledTaskHandle decayTask = ScheduledTaskHandle.NOOP;
    /**
     * Set only in start and read by onMove.
     */
    private boolean basicMovementDisabledByHook;

    public AntiCheatManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
        this.latency = new LatencyTracker(plugin);
        this.actionExecutor = new ActionExecutor(plugin);
        // ViolationManager takes the executor, so it must be built after it, and checks are
        // registered last.
        this.violations = new ViolationManager(plugin, actionExecutor);
        registerChecks();
    }

    public void start() {
        // When the anti-cheat is disabled, no listener or decay task is set up, so none of the
        // handlers below ever fire.
        if (!plugin.configs().config().getBoolean("anticheat.enabled", true)) {
            plugin.getLogger().info("Anti-cheat checks are disabled in config.");
            return;
        }
        // Speed, fly and no-fall checks are turned off only when both the config flag, true by
        // default, is set and another major anti-cheat hook is detected.
        basicMovementDisabledByHook = plugin.configs().config().getBoolean("anticheat.disable-basic-movement-if-other-anticheat-found", true) && plugin.hooks().hasOtherMajorAntiCheat();
        if (basicMovementDisabledByHook) plugin.getLogger().info("Detected another major anti-cheat. Basic movement sanity checks are disabled.");
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Seconds are converted to ticks at 20 per second with a floor of 20: the default of 30
        // gives 600 ticks, and 0 or a negative value gives 20.
        long interval = Math.max(20L, plugin.configs().checks().getLong("decay.interval-seconds", 30L) * 20L);
        decayTask = plugin.scheduler().runRepeating(violations::decayAll, interval, interval);
    }

    public void stop() {
        decayTask.cancel();
        statesClearAll();
        alertOptOut.clear();
        verboseAlerts.clear();
    }

    public VeilMinePlugin plugin() { return plugin; }

    public CheckRegistry registry() { return registry; }

    public PlayerStateTracker states() { return states; }

    public LatencyTracker latency() { return latency; }

    public ViolationManager violations() { return violations; }

    public ExemptionManager exemptions() { return exemptions; }

    public boolean isMovementDisabledByHook() { return basicMovementDisabledByHook; }

    /**
     * Returns the new state: true when alerts were turned back on, false when the player has just
     * opted out.
     */
    public boolean toggleAlerts(Player player) {
        if (alertOptOut.contains(player.getUniqueId())) {
            alertOptOut.remove(player.getUniqueId());
            return true;
        }
        alertOptOut.add(player.getUniqueId());
        return false;
    }

    /**
     * Returns true when verbose alerts are now on for the player.
     */
    public boolean toggleVerbose(Player player) {
        if (verboseAlerts.contains(player.getUniqueId())) {
            verboseAlerts.remove(player.getUniqueId());
            return false;
        }
        verboseAlerts.add(player.getUniqueId());
        return true;
    }

    /**
     * All three conditions must hold: staff chat is enabled in config (true by default), the
     * player has the alert or admin permission, and the player has not opted out.
     */
    public boolean receivesAlerts(Player player) {
        return plugin.configs().config().getBoolean("alerts.staff-chat", true)
                && (player.hasPermission("veilmine.alerts") || player.hasPermission("veilmine.admin"))
                && !alertOptOut.contains(player.getUniqueId());
    }

    public boolean receivesVerbose(Player player) { return verboseAlerts.contains(player.getUniqueId()); }

    public List<String> activeChecks() {
        // Lists config keys, not display names, of the checks enabled under the current config.
        return registry.checks().stream().filter(check -> check.enabled(plugin.configs())).map(Check::configKey).collect(Collectors.toList());
    }

    /**
     * Null and state guards run first, then the per-check config, the bypass permission, the
     * per-world disable list and temporary exemptions. Under lag compensation a check is skipped
     * when TPS drops below the larger of 10 and min-tps minus 3. With the default 18.5 the cutoff
     * is 15.5, so a TPS of 15.0 skips the check and logs a debug line, while a configured 12 is
     * held at a floor of 10.
     */
    public boolean shouldSkipCheck(Player player, Check check) {
        if (player == null || check == null || !plugin.isEnabled() || !plugin.configs().config().getBoolean("anticheat.enabled", true)) return true;
        if (!player.isOnline() || player.getWorld() == null || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (!check.enabled(plugin.configs())) return true;
        if (plugin.permissions().hasBypass(player, check.bypassPermission())) return true;
        if (isCheckDisabledInWorld(player.getWorld().getName(), check.configKey())) return true;
        if (exemptions.isExempt(player)) return true;
        double minTps = plugin.configs().checks().getDouble("lag-compensation.min-tps-for-strict-checks", 18.5D);
        if (plugin.configs().checks().getBoolean("lag-compensation.enabled", true) && plugin.platform().currentTps() < Math.max(10.0D, minTps - 3.0D)) {
            plugin.logs().debug("Skipped " + check.configKey() + " for " + player.getName() + " due to low TPS.");
            return true;
        }
        return false;
    }

    /**
     * Delegates to the exemption tracker and writes a debug line naming the duration, reason and
     * actor.
     */
    public void exempt(Player player, long seconds, String reason, String actor) {
        exemptions.exempt(player, seconds, reason, actor);
        plugin.logs().debug("Exempted " + player.getName() + " for " + seconds + "s: " + reason + " by " + actor);
    }

    /**
     * A null player is ignored.
     */
    public void clearVl(Player player, String check) {
        if (player != null) violations.profile(player).clearVl(check);
    }

    public boolean isCheckDisabledInWorld(String worldName, String checkKey) {
        // Reads the list at worlds.disabled-checks followed by the world name from the checks
        // config. A world with no entry gives an empty list, so no check is disabled there.
        return plugin.configs().checks().getStringList("worlds.disabled-checks." + worldName).contains(checkKey);
    }

    private void registerChecks() {
        registry.register(miningReachCheck);
        registry.register(miningAngleCheck);
        registry.register(fastBreakCheck);
        registry.register(nukerCheck);
        registry.register(fastPlaceCheck);
        registry.register(scaffoldCheck);
        registry.register(ghostHandCheck);
        registry.register(impossibleInteractCheck);
        registry.register(basicSpeedCheck);
        registry.register(basicFlyCheck);
        registry.register(noFallSanityCheck);
        registry.register(orePathAnalysisCheck);
    }

    /**
     * HIGH priority with ignoreCancelled skips events already cancelled at lower priorities.
     * Clicks on air have no block and are ignored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null || event.getPlayer().getGameMode() == GameMode.SPECTATOR) return;
        Player player = event.getPlayer();
        plugin.metrics().recordCheck();
        // &= evaluates every check even after one fails, so each can record its own violation.
        // Only a fully valid interaction triggers a reveal. Otherwise the event is cancelled
        // unless the mining-reach cancel-reveal-on-fail key, which governs all four checks here,
        // is false.
        boolean valid = impossibleInteractCheck.check(player, block, this, event);
        valid &= miningReachCheck.check(player, block, this, event);
        valid &= miningAngleCheck.check(player, block, this, event);
        valid &= ghostHandCheck.check(player, block, this, event);
        if (valid) {
            plugin.antiXray().deobfuscation().revealForInteraction(player, block, DeobfuscationService.RevealContext.validated("validated-interact"));
        } else if (plugin.configs().config().getBoolean("anticheat.checks.mining-reach.cancel-reveal-on-fail", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        plugin.metrics().recordCheck();
        // Follows the same pattern as onInteract but without the impossible-interact check, and
        // the fast-break tracking starts only for damage that passed validation.
        boolean valid = miningReachCheck.check(player, block, this, event);
        valid &= miningAngleCheck.check(player, block, this, event);
        valid &= ghostHandCheck.check(player, block, this, event);
        if (valid) {
            fastBreakCheck.onDamage(player, block, this);
            plugin.antiXray().deobfuscation().revealForInteraction(player, block, DeobfuscationService.RevealContext.validated("validated-damage"));
        } else if (plugin.configs().config().getBoolean("anticheat.checks.mining-reach.cancel-reveal-on-fail", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        plugin.metrics().recordCheck();
        boolean valid = true;
        // Fast-break runs before this break is recorded in player state, and the nuker check runs
        // after it.
        valid &= fastBreakCheck.onBreak(player, block, this, event);
        states.recordBreak(player, block);
        valid &= nukerCheck.onBreak(player, block, this, event);
        // Ore path analysis is skipped only when a check failed and the event ended up cancelled;
        // a failure that left the event uncancelled still feeds it.
        if (valid || !event.isCancelled()) orePathAnalysisCheck.onBreak(player, block, this);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();
        // The place is recorded before the fast-place and scaffold checks run.
        states.recordPlace(player, block);
        plugin.metrics().recordCheck();
        fastPlaceCheck.onPlace(player, block, this, event);
        scaffoldCheck.onPlace(player, block, this, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves with no destination, and moves with no change in x, y or z such as pure head
        // rotation, are ignored.
        if (event.getTo() == null || (event.getFrom().getX() == event.getTo().getX() && event.getFrom().getY() == event.getTo().getY() && event.getFrom().getZ() == event.getTo().getZ())) return;
        Player player = event.getPlayer();
        if (!basicMovementDisabledByHook) {
            basicSpeedCheck.onMove(player, event.getFrom(), event.getTo(), this, event);
            basicFlyCheck.onMove(player, this, event);
            noFallSanityCheck.onMove(player, this, event);
        }
        // The position is recorded after the checks run, and also when movement checks are
        // suppressed.
        states.recordMove(player, event.getTo());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { exempt(event.getPlayer(), plugin.configs().checks().getLong("exemptions.join-seconds", 3L), "join", "system"); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops every per-player record so nothing carries over into a later session.
        states.clear(event.getPlayer().getUniqueId());
        violations.clear(event.getPlayer().getUniqueId());
        exemptions.clear(event.getPlayer().getUniqueId());
        alertOptOut.remove(event.getPlayer().getUniqueId());
        verboseAlerts.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        // Air time from the previous world is dropped so the fly check starts counting afresh, and
        // an exemption of 4 seconds by default covers the transition.
        states.state(event.getPlayer()).resetAirTicks();
        violations.profile(event.getPlayer()).resetSessionTime();
        exempt(event.getPlayer(), plugin.configs().checks().getLong("exemptions.world-change-seconds", 4L), "world change", "system");
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) { exempt(event.getPlayer(), plugin.configs().checks().getLong("exemptions.teleport-seconds", 4L), "teleport", "system"); }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) { exempt(event.getPlayer(), plugin.configs().checks().getLong("exemptions.respawn-seconds", 4L), "respawn", "system"); }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) { exempt(event.getPlayer(), plugin.configs().checks().getLong("exemptions.velocity-seconds", 2L), "velocity", "system"); }

    /**
     * Player state is cleared only for players still online, while every violation profile is
     * dropped by clearing the collection that profiles() returns.
     */
    private void statesClearAll() {
        for (Player player : Bukkit.getOnlinePlayers()) states.clear(player.getUniqueId());
        violations.profiles().clear();
    }
}
