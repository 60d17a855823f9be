/* Stand-in (not the real library): the Floodgate call VeilMine makes, answered by the stand-in server's --with Floodgate. */
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

public interface FloodgateApi {
    boolean isFloodgatePlayer(UUID uuid);

    /** Null unless a Floodgate plug-in is installed; Bedrock players are those whose names begin with a dot. */
    static FloodgateApi getInstance() {
        if (Bukkit.getPluginManager().getPlugin("Floodgate") == null) return null;
        return uuid -> Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(uuid) && p.getName().startsWith("."));
    }
}
