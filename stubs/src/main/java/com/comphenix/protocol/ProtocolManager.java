/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
    void removePacketListener(PacketListener listener);
    void removePacketListeners(Plugin plugin);
    void sendServerPacket(Player receiver, PacketContainer packet);
}
