/* Stand-in (not the real API): the part of Paper's Folia scheduler API that VeilMine calls, for the stand-in server. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}
