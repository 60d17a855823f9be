/* Stand-in (not the real library): the part of PlaceholderAPI that VeilMine and the stand-in console call. */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public abstract class PlaceholderHook {
    public String onPlaceholderRequest(Player player, String params) { return null; }
}
