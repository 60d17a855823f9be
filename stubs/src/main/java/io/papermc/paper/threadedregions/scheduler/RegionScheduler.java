/* Stand-in (not the real API): the part of Paper's Folia scheduler API that VeilMine calls, for the stand-in server. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
}
