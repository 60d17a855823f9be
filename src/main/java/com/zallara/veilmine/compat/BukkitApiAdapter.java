/*
 * Reads tick rate, tick time, ping and on-ground state by looking up methods reflectively on the
 * runtime server or player class. When a server build lacks a method, each query returns a fixed
 * default or a computed fallback instead of failing. No state is kept, and every call repeats the
 * lookup.
 */
package com.zallara.veilmine.compat;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BukkitApiAdapter {

    public double currentTps() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getTPS");
            Object value = method.invoke(Bukkit.getServer());
            // Only the first element of the returned array is used, so {19.5, 19.8, 20.0} gives
            // 19.5; an empty array or any other return type falls through to 20.0.
            if (value instanceof double[] array && array.length > 0) {
                return array[0];
            }
        } catch (ReflectiveOperationException ignored) {
            // Use a fallback when a custom fork omits the method.
        }
        return 20.0D;
    }

    public double currentMspt() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getAverageTickTime");
            Object value = method.invoke(Bukkit.getServer());
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (ReflectiveOperationException ignored) {
            // Use a fallback when the server lacks getAverageTickTime.
        }
        // 50 ms is 1000 ms divided by the 20.0 tick rate that currentTps uses as its default.
        return 50.0D;
    }

    public int ping(Player player) {
        if (player == null) {
            return 0;
        }
        try {
            Method method = player.getClass().getMethod("getPing");
            Object value = method.invoke(player);
            return value instanceof Number number ? number.intValue() : 0;
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    public boolean isOnGround(Player player) {
        if (player == null) {
            return true;
        }
        try {
            Method method = player.getClass().getMethod("isOnGround");
            Object value = method.invoke(player);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            // The fallback samples the block 0.05 below the player's location, so standing on a
            // solid block counts as grounded.
            Location below = player.getLocation().subtract(0.0D, 0.05D, 0.0D);
            return below.getBlock().getType().isSolid();
        }
    }
}
