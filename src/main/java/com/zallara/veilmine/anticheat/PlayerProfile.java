/*
 * Holds per-player anticheat totals. These are the violation levels of each check keyed by its
 * config key, the 12 newest alert messages, a suspicion score that never goes below zero, running
 * counts of valuable and filler blocks mined, and the time the session clock was last reset. The
 * map and deque getters hand out copies rather than the live collections.
 */
package com.zallara.veilmine.anticheat;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerProfile {
    private final UUID uuid;
    private String name;
    private final Map<String, Double> violations = new HashMap<>();
    private final Deque<String> recentAlerts = new ArrayDeque<>();
    private double suspicionScore;
    private int valuableMined;
    private int fillerMined;
    /**
     * Set at construction and by resetSessionTime; the ore check measures session age from it.
     */
    private long lastChunkAwareJoin;

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.lastChunkAwareJoin = Instant.now().toEpochMilli();
    }

    public UUID uuid(){return uuid;}
    public String name(){return name;}
    public void name(String name){this.name=name;}
    /**
     * Adds to the check's running level, starting from 0, and returns the new total.
     */
    public double addVl(String check, double amount){double v=violations.getOrDefault(check,0D)+amount;violations.put(check,v);return v;}
    /**
     * For example, decay(1.0) turns a level of 2.5 into 1.5, removes a level of 0.4 entirely, and
     * lowers a suspicion score of 10 to 9.5.
     */
    public void decay(double amount){violations.replaceAll((k,v)->Math.max(0D,v-amount));violations.entrySet().removeIf(e->e.getValue()<=0D);suspicionScore=Math.max(0D,suspicionScore-(amount*0.5D));}
    /**
     * A null or blank check name clears every check's level rather than none.
     */
    public void clearVl(){violations.clear();} public void clearVl(String check){ if(check==null||check.isBlank()) clearVl(); else violations.remove(check); }
    public double vl(String check){return violations.getOrDefault(check,0D);} public double totalVl(){return violations.values().stream().mapToDouble(Double::doubleValue).sum();}
    public Map<String,Double> violations(){return Map.copyOf(violations);}
    /**
     * Newest alerts go at the front, and the oldest are dropped once there are more than 12.
     */
    public void alert(String message){recentAlerts.addFirst(message);while(recentAlerts.size()>12)recentAlerts.removeLast();}
    public Deque<String> recentAlerts(){return new ArrayDeque<>(recentAlerts);}
    /**
     * The setter clamps negative scores to zero. In recordMined a block can count as both valuable
     * and filler if both flags are true.
     */
    public double suspicionScore(){return suspicionScore;} public void suspicionScore(double v){suspicionScore=Math.max(0D,v);}    public void recordMined(boolean valuable, boolean filler){if(valuable)valuableMined++;if(filler)fillerMined++;}
    public int valuableMined(){return valuableMined;} public int fillerMined(){return fillerMined;} public long lastChunkAwareJoin(){return lastChunkAwareJoin;}
    /**
     * Only the timestamp is reset; the mined counts and score carry over.
     */
    public void resetSessionTime(){lastChunkAwareJoin=Instant.now().toEpochMilli();}
}
