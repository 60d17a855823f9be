/*
 * Keeps short-lived per-player state used by the checks, created on first access and removed by
 * clear. It records when damage began on each block, timed logs of breaks and places, the last two
 * move locations and times, the last two fall distances, and an air-tick counter. Breaks and
 * places are appended in time order and trimmed from the front to the last 10 seconds whenever a
 * new one is recorded, so every window query sees at most that span.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.util.BlockPos;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class PlayerStateTracker {
    /**
     * The outer map is concurrent, but each State uses plain collections.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public State state(Player player) { return states.computeIfAbsent(player.getUniqueId(), u -> new State()); }
    public void clear(UUID uuid) { states.remove(uuid); }

    public void recordDamage(Player player, Block block) { state(player).damageStart.put(BlockPos.of(block), Instant.now().toEpochMilli()); }
    /**
     * Returns 0 when no damage start is on record for that block.
     */
    public long damageStart(Player player, Block block) { return state(player).damageStart.getOrDefault(BlockPos.of(block), 0L); }
    /**
     * The damage entry is removed on break so the map does not keep finished blocks.
     */
    public void recordBreak(Player player, Block block) { State state=state(player); long now=Instant.now().toEpochMilli(); state.damageStart.remove(BlockPos.of(block)); state.breaks.addLast(new TimedBlock(BlockPos.of(block), block.getType(), now)); prune(state.breaks, now-10_000L); }
    public void recordPlace(Player player, Block block) { State state=state(player); long now=Instant.now().toEpochMilli(); state.places.addLast(new TimedBlock(BlockPos.of(block), block.getType(), now)); prune(state.places, now-10_000L); }

    /**
     * Scans the whole deque rather than stopping early; with the 10 second trim this stays small.
     */
    public int countBreaks(Player player, long windowMillis) { return countSince(state(player).breaks, Instant.now().toEpochMilli()-windowMillis); }
    public int countPlaces(Player player, long windowMillis) { return countSince(state(player).places, Instant.now().toEpochMilli()-windowMillis); }
    public int uniqueBreakPositions(Player player, long windowMillis) {
        long since = Instant.now().toEpochMilli()-windowMillis;
        // Counts distinct positions broken within the window, so breaking the same spot twice
        // counts once.
        return (int) state(player).breaks.stream().filter(x -> x.time >= since).map(TimedBlock::pos).distinct().count();
    }

    /**
     * Walks from newest to oldest and stops at the first entry older than the window, which relies
     * on breaks being kept in ascending time. It counts materials whose name contains STONE or is
     * exactly DEEPSLATE, TUFF or NETHERRACK.
     */
    public int recentNaturalBeforeOre(Player player, long windowMillis) {
        long since = Instant.now().toEpochMilli()-windowMillis;
        int count=0;
        Iterator<TimedBlock> it = state(player).breaks.descendingIterator();
        while(it.hasNext()){ TimedBlock tb=it.next(); if(tb.time<since) break; String name=tb.material.name(); if(name.contains("STONE")||name.equals("DEEPSLATE")||name.equals("TUFF")||name.equals("NETHERRACK")) count++; }
        return count;
    }

    /**
     * Shifts the last move into previous before storing the new one. The location is cloned, so
     * later changes to the caller's object do not alter the stored position.
     */
    public void recordMove(Player player, Location to) { State s=state(player); s.previousMove=s.lastMove; s.previousMoveTime=s.lastMoveTime; s.lastMove=to.clone(); s.lastMoveTime=Instant.now().toEpochMilli(); }
    /**
     * Keeps the prior fall distance, so a check can compare the last two values.
     */
    public void recordFallReset(Player player, float fallDistance) { State s=state(player); s.previousFallDistance=s.lastFallDistance; s.lastFallDistance=fallDistance; }

    private int countSince(Deque<TimedBlock> deque, long since) { int c=0; for(TimedBlock tb:deque) if(tb.time>=since) c++; return c; }
    /**
     * Removes only from the front, stopping at the first entry inside the cutoff; this is correct
     * because entries are appended in time order.
     */
    private void prune(Deque<TimedBlock> deque, long cutoff) { while(!deque.isEmpty() && deque.peekFirst().time < cutoff) deque.removeFirst(); }

    public static final class State {
        private final Map<BlockPos, Long> damageStart = new HashMap<>();
        private final Deque<TimedBlock> breaks = new ArrayDeque<>();
        private final Deque<TimedBlock> places = new ArrayDeque<>();
        private Location previousMove, lastMove;
        private long previousMoveTime, lastMoveTime;
        private float previousFallDistance, lastFallDistance;
        private int airTicks;

        public Location previousMove(){return previousMove;} public long previousMoveTime(){return previousMoveTime;}
        public Location lastMove(){return lastMove;} public long lastMoveTime(){return lastMoveTime;}
        public float previousFallDistance(){return previousFallDistance;} public float lastFallDistance(){return lastFallDistance;}
        public int incrementAirTicks(){return ++airTicks;} public void resetAirTicks(){airTicks=0;}
    }

    public record TimedBlock(BlockPos pos, Material material, long time) {}
}
