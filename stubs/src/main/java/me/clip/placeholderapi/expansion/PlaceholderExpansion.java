/* Stand-in (not the real library): the part of PlaceholderAPI that VeilMine and the stand-in console call. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
