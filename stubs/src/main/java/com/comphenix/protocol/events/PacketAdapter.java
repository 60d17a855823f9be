/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) { this.plugin = plugin; }

    @Override public void onPacketSending(PacketEvent event) { }
    @Override public void onPacketReceiving(PacketEvent event) { }
    @Override public Plugin getPlugin() { return plugin; }
}
