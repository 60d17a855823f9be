/*
 * Hides configured blocks from players by sending them fake block changes for nearby loaded
 * chunks, and restores them around each player through the proximity manager on a repeating task.
 * Chunk packets, joins, world changes and teleports all lead to veilChunkForPlayer, which reads a
 * chunk once, caches the masked blocks and sends them in per-tick batches. The cache, proximity
 * state and per-world profiles are shared by every player and are rebuilt by reload. Block edits
 * and chunk unloads drop cached results around the affected chunk, so the next request reads the
 * chunk again. start must run before events arrive, since most handlers use the managers without
 * null checks.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.ScheduledTaskHandle;
import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.compat.VersionParser;
import com.zallara.veilmine.storage.StorageManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class AntiXrayManager implements Listener {
    private final VeilMinePlugin plugin;
    /**
     * Keyed by world name and filled lazily by profile; emptied on reload and stop so profiles are
     * rebuilt from the current config.
     */
    private final Map<String, ObfuscationProfile> profiles = new ConcurrentHashMap<>();
    private final AtomicBoolean packetHookActive = new AtomicBoolean();
    private CacheManager cacheManager;
    private ProximityRevealManager proximityRevealManager;
    private DeobfuscationService deobfuscationService;
    private PacketHook packetHook;
    /**
     * Starts as NOOP so stop can cancel it even if start never ran.
     */
    private ScheduledTaskHandle proximityTask = ScheduledTaskHandle.NOOP;

    public AntiXrayManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Builds the cache and proximity managers before events are registered, because the
        // handlers use them directly.
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (plugin.compatibility().features().canUsePacketObfuscation()) {
            try {
                packetHook = new PacketObfuscationListener(plugin, this);
                packetHookActive.set(true);
                plugin.getLogger().info("ProtocolLib packet hook enabled for VeilMineX.");
            } catch (Throwable throwable) {
                packetHookActive.set(false);
                plugin.getLogger().warning("ProtocolLib is present but the packet hook could not start: " + throwable.getMessage());
            }
        }
        // Proximity ticks start after 10 and repeat every 5 in the scheduler's units.
        proximityTask = plugin.scheduler().runRepeating(this::tickProximityForOnlinePlayers, 10L, 5L);
    }

    public void stop() {
        // Cancelled first so no tick runs against the managers being cleared below.
        proximityTask.cancel();
        if (proximityRevealManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each online player is restored with the per-player update limit, default 64,
                // before all proximity state is dropped.
                proximityRevealManager.restore(player, plugin.configs().config().getInt("performance.max-block-updates-per-player-per-tick", 64));
            }
            proximityRevealManager.clearAll();
        }
        if (packetHook != null) {
            packetHook.close();
        }
        if (cacheManager != null) {
            cacheManager.clear();
        }
        profiles.clear();
    }

    public void reload() {
        // Restores players with the old proximity manager before it is replaced, so its tracked
        // state is not lost unrestored.
        if (proximityRevealManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                proximityRevealManager.restore(player, plugin.configs().config().getInt("performance.max-block-updates-per-player-per-tick", 64));
            }
            proximityRevealManager.clearAll();
        }
        cacheManager = new CacheManager(
            plugin.configs().config().getBoolean("performance.cache.enabled", true),
            plugin.configs().config().getInt("performance.cache.max-entries", 32768),
            plugin.configs().config().getLong("performance.cache.expire-after-access-ms", 60000L)
        );
        proximityRevealManager = new ProximityRevealManager(plugin.metrics());
        deobfuscationService = new DeobfuscationService();
        profiles.clear();
    }

    public boolean isEnabled() {
        return plugin.configs().config().getBoolean("antixray.enabled", true);
    }

    public boolean packetHookActive() {
        return packetHookActive.get();
    }

    public CacheManager cache() {
        return cacheManager;
    }

    public ProximityRevealManager proximity() {
        return proximityRevealManager;
    }

    public DeobfuscationService deobfuscation() {
        return deobfuscationService;
    }

    public ObfuscationStats stats() {
        // Before the first reload there is no cache, so the entry count is reported as 0.
        if (cacheManager == null) {
            return new ObfuscationStats(0, plugin.metrics().cacheHitRate(), plugin.metrics().chunksObfuscated(), plugin.metrics().blocksObfuscated(), plugin.metrics().averageObfuscationMs(), plugin.metrics().maxObfuscationMs(), plugin.metrics().proximityReveals());
        }
        return new ObfuscationStats(cacheManager.size(), plugin.metrics().cacheHitRate(), plugin.metrics().chunksObfuscated(), plugin.metrics().blocksObfuscated(), plugin.metrics().averageObfuscationMs(), plugin.metrics().maxObfuscationMs(), plugin.metrics().proximityReveals());
    }

    public void clearCache() {
        if (cacheManager != null) {
            cacheManager.clear();
        }
    }

    public ObfuscationProfile profile(World world) {
        // A world's profile is built once from the config and reused until the map is cleared.
        return profiles.computeIfAbsent(world.getName(), ignored -> ObfuscationProfile.forWorld(plugin.configs(), world));
    }

    public void onChunkPacket(Player player, int chunkX, int chunkZ) {
        if (!isEnabled() || player == null || !player.isOnline() || plugin.permissions().seesRealBlocks(player)) {
            return;
        }
        // The veil is deferred through runAtPlayer rather than run inline by the caller.
        plugin.scheduler().runAtPlayer(player, () -> veilChunkForPlayer(player, chunkX, chunkZ, "packet"));
    }

    public void veilNearby(Player player) {
        if (player == null || !player.isOnline() || plugin.permissions().seesRealBlocks(player)) {
            return;
        }
        // A negative radius is clamped to 0, meaning only the player's own chunk; the default 2
        // covers a 5 by 5 grid of 25 chunks.
        int radius = Math.max(0, plugin.configs().config().getInt("antixray.update-radius", 2));
        Chunk center = player.getLocation().getChunk();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int chunkX = center.getX() + dx;
                int chunkZ = center.getZ() + dz;
                veilChunkForPlayer(player, chunkX, chunkZ, "nearby");
            }
        }
    }

    public String debugChunk(Player player) {
        Chunk chunk = player.getLocation().getChunk();
        ObfuscationProfile profile = profile(player.getWorld());
        // The section hash "debug" makes this key differ from keys used for real lookups, so its
        // short hash only describes this call.
        CacheKey key = key(player.getWorld(), chunk.getX(), chunk.getZ(), "debug");
        return "world=" + player.getWorld().getName()
            + ", chunk=" + chunk.getX() + "," + chunk.getZ()
            + ", mode=" + profile.mode()
            + ", enabled=" + profile.enabled()
            + ", cache-key=" + key.shortHash()
            + ", tracked=" + proximityRevealManager.tracker().size(player.getUniqueId());
    }

    public List<String> selfTest() {
        List<String> results = new ArrayList<>();
        results.add("PASS server-version raw=" + plugin.compatibility().rawVersion() + " normalized=" + plugin.compatibility().serverVersion().normalized());
        results.add(plugin.compatibility().serverVersion().known() ? "PASS version parser recognized active server" : "WARN version parser could not normalize active server version | FIX SUGGESTION: report the raw version string");
        results.add(VersionParser.parse("26.1.2").known() ? "PASS MC 26.1.2-style version parsing" : "FAIL MC 26.1.2-style version parsing | FIX SUGGESTION: update VersionParser");
        results.add(packetHookActive() ? "PASS ProtocolLib packet adapter active" : "WARN ProtocolLib packet adapter inactive | FIX SUGGESTION: install ProtocolLib 5.2+ or check server packet compatibility");
        results.add("PASS reveal geometry " + RevealGeometry.parse(plugin.configs().config().getString("antixray.reveal-geometry", "MANHATTAN")));
        results.add("PASS cache entries " + (cacheManager == null ? 0 : cacheManager.size()));
        if (!plugin.compatibility().materialResolver().invalidMaterials().isEmpty()) {
            results.add("WARN invalid materials skipped: " + plugin.compatibility().materialResolver().invalidMaterials() + " | FIX SUGGESTION: remove or version-gate these materials");
        }
        // When disabled, the per-world checks below are skipped.
        if (!isEnabled()) {
            results.add("WARN Anti-Xray is disabled in config.");
            return results;
        }
        if (!plugin.platform().hasProtocolLib() && plugin.configs().config().getBoolean("packet.require-provider-for-antixray", true)) {
            results.add("WARN ProtocolLib is missing; packet chunk veiling is disabled. | FIX SUGGESTION: install ProtocolLib or set packet.require-provider-for-antixray false.");
        }
        for (World world : Bukkit.getWorlds()) {
            ObfuscationProfile profile = profile(world);
            if (profile.enabled() && profile.hiddenBlocks().isEmpty()) {
                results.add("FAIL world " + world.getName() + " has no valid hidden block materials | FIX SUGGESTION: check obfuscation.hidden-blocks");
            }
            // The palette message names no world, so it can appear once per world.
            if (profile.palette().isEmpty()) {
                results.add("FAIL replacement palette is empty | FIX SUGGESTION: add at least one valid replacement block");
            }
            if (profile.minY() > profile.maxY()) {
                results.add("FAIL world " + world.getName() + " min-y is above max-y | FIX SUGGESTION: correct antixray.worlds." + world.getName());
            } else {
                results.add("PASS world " + world.getName() + " height " + profile.minY() + ".." + profile.maxY() + " mode=" + profile.mode());
            }
        }
        return results;
    }

    private void veilChunkForPlayer(Player player, int chunkX, int chunkZ, String source) {
        World world = player.getWorld();
        // Unloaded chunks are skipped so getChunkAt below never loads a chunk just to mask it.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        ObfuscationProfile profile = profile(world);
        if (!profile.enabled() || profile.mode() == ObfuscationMode.DISABLED) {
            return;
        }
        // Lookups always use the key with section hash "event"; the result is stored under both
        // this key and the one carrying the real section hash.
        CacheKey roughKey = key(world, chunkX, chunkZ, "event");
        CachedObfuscation cached = cacheManager.get(roughKey).orElse(null);
        if (cached != null) {
            plugin.metrics().cacheHit();
            applyMasks(player, cached.blocks(), profile);
            return;
        }
        plugin.metrics().cacheMiss();
        // The timing covers the chunk read, cache writes and batch scheduling, not the sending,
        // which applyMasks defers.
        long start = System.nanoTime();
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        ChunkSnapshotReader reader = new ChunkSnapshotReader(profile.palette());
        ChunkSnapshotReader.Result result = reader.read(chunk, profile);
        CachedObfuscation obfuscation = new CachedObfuscation(result.blocks(), Instant.now().toEpochMilli());
        CacheKey finalKey = key(world, chunkX, chunkZ, result.sectionHash());
        cacheManager.put(finalKey, obfuscation);
        cacheManager.put(roughKey, obfuscation);
        applyMasks(player, result.blocks(), profile);
        long nanos = System.nanoTime() - start;
        plugin.metrics().recordObfuscation(nanos, result.blocks().size());
        // For example 25,000,000 ns gives 25.0 ms, above the default 20.0 threshold, so a warning
        // is logged.
        double ms = nanos / 1_000_000.0;
        double warning = plugin.configs().config().getDouble("performance.max-chunk-obfuscation-ms-warning", 20.0);
        if (ms > warning) {
            plugin.logs().warn("Chunk obfuscation for " + world.getName() + " " + chunkX + "," + chunkZ + " took " + String.format("%.2f", ms) + " ms from " + source + ".");
        }
    }

    private void applyMasks(Player player, List<BlockMaskRule.MaskedBlock> blocks, ObfuscationProfile profile) {
        if (blocks.isEmpty()) {
            return;
        }
        proximityRevealManager.tracker().track(player.getUniqueId(), blocks, profile.maxTrackedBlocks());
        // Batches are at least one block long. With 150 blocks and 64 per tick, batches cover 0 to
        // 64, 64 to 128 and 128 to 150 with delays 0, 1 and 2.
        int maxPerBatch = Math.max(1, profile.maxUpdatesPerTick());
        for (int index = 0; index < blocks.size(); index += maxPerBatch) {
            int from = index;
            int to = Math.min(index + maxPerBatch, blocks.size());
            long delay = index / maxPerBatch;
            plugin.scheduler().runLater(() -> plugin.scheduler().runAtPlayer(player, () -> sendMaskBatch(player, blocks.subList(from, to))), delay);
        }
    }

    private void sendMaskBatch(Player player, List<BlockMaskRule.MaskedBlock> batch) {
        if (!player.isOnline()) {
            return;
        }
        World world = player.getWorld();
        for (BlockMaskRule.MaskedBlock block : batch) {
            // The player may have changed worlds between scheduling and sending, so blocks from
            // any other world are skipped.
            if (!block.pos().worldId().equals(world.getUID())) {
                continue;
            }
            Location location = new Location(world, block.pos().x(), block.pos().y(), block.pos().z());
            player.sendBlockChange(location, block.replacementMaterial().createBlockData());
            // A proximity tick may have revealed it since it was tracked; it is hidden again now.
            if (block.proximityCandidate()) proximityRevealManager.tracker().update(player.getUniqueId(), new ProximityBlockTracker.Candidate(block.pos(), block.realMaterial(), block.replacementMaterial(), false));
        }
    }

    private CacheKey key(World world, int chunkX, int chunkZ, String sectionHash) {
        // The plugin version and config hash are part of the key, so after an update or config
        // change old entries no longer match.
        return new CacheKey(
            world.getUID(),
            world.getName(),
            chunkX,
            chunkZ,
            plugin.getDescription().getVersion(),
            plugin.configs().configHash(),
            world.getEnvironment().name(),
            sectionHash
        );
    }

    private void tickProximityForOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.scheduler().runAtPlayer(player, () -> {
                // Online state and bypass are checked when the task runs, not when it is queued,
                // because either can change in between.
                if (!player.isOnline() || plugin.permissions().hasBypass(player, "veilmine.bypass.proximity")) {
                    return;
                }
                proximityRevealManager.tick(player, profile(player.getWorld()));
            });
        }
    }

    /**
     * At MONITOR priority the session record and veil run after other plugins have handled the
     * join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Delayed by 20 before recording a SESSION_START entry, tagged BEDROCK or JAVA, and
        // veiling the chunks around the player.
        plugin.scheduler().runLater(() -> plugin.scheduler().runAtPlayer(event.getPlayer(), () -> {
            plugin.storage().recordMining(new StorageManager.MiningRecord(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName(),
                plugin.platform().isBedrock(event.getPlayer()) ? "BEDROCK" : "JAVA",
                "SESSION_START",
                event.getPlayer().getWorld().getName(),
                event.getPlayer().getLocation().getBlockX(),
                event.getPlayer().getLocation().getBlockY(),
                event.getPlayer().getLocation().getBlockZ(),
                "NONE",
                0.0,
                Instant.now().toEpochMilli()
            ));
            veilNearby(event.getPlayer());
        }), 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Restores with the per-player update limit, then drops this player's proximity state.
        proximityRevealManager.restore(event.getPlayer(), plugin.configs().config().getInt("performance.max-block-updates-per-player-per-tick", 64));
        proximityRevealManager.clear(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        proximityRevealManager.restore(event.getPlayer(), plugin.configs().config().getInt("performance.max-block-updates-per-player-per-tick", 64));
        proximityRevealManager.clear(event.getPlayer());
        // Re-veils after a delay of 5 so the lookup uses the player's location in the new world.
        plugin.scheduler().runLater(() -> plugin.scheduler().runAtPlayer(event.getPlayer(), () -> veilNearby(event.getPlayer())), 5L);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The teleport event fires before the move, so the re-veil below is delayed to run at the
        // destination.
        proximityRevealManager.restore(event.getPlayer(), plugin.configs().config().getInt("performance.max-block-updates-per-player-per-tick", 64));
        proximityRevealManager.clear(event.getPlayer());
        plugin.scheduler().runLater(() -> plugin.scheduler().runAtPlayer(event.getPlayer(), () -> veilNearby(event.getPlayer())), 5L);
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Drops cached results for the unloaded chunk and its eight neighbours in the same world.
        cacheManager.invalidateChunk(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ());
        // Clears proximity state only for the blocks in the unloaded chunk.
        proximityRevealManager.clearChunk(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ());
    }

    /**
     * MONITOR with ignoreCancelled means only breaks that went through invalidate the cache.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        invalidateNear(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        invalidateNear(event.getBlock());
    }

    private void invalidateNear(Block block) {
        // A block edit can change what is exposed in neighbouring chunks too, and invalidateChunk
        // clears the 3 by 3 area around this one.
        cacheManager.invalidateChunk(block.getWorld().getName(), block.getChunk().getX(), block.getChunk().getZ());
    }

}
