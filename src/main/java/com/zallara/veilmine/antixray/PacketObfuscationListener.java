/*
 * Registers itself with ProtocolLib when constructed, to see outgoing chunk-data packets. Each
 * packet's chunk coordinates and receiving player are forwarded to AntiXrayManager.onChunkPacket.
 * close unregisters the listener, so creating one activates it until close is called.
 */
package com.zallara.veilmine.antixray;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.zallara.veilmine.VeilMinePlugin;

public final class PacketObfuscationListener extends PacketAdapter implements PacketHook {
    private final VeilMinePlugin plugin;
    private final AntiXrayManager manager;

    public PacketObfuscationListener(VeilMinePlugin plugin, AntiXrayManager manager) {
        super(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.MAP_CHUNK);
        this.plugin = plugin;
        this.manager = manager;
        ProtocolLibrary.getProtocolManager().addPacketListener(this);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        // Cancelled packets and packets with no target player are passed through untouched.
        if (event.isCancelled() || event.getPlayer() == null) {
            return;
        }
        // The first two integer fields are read as chunk x and z. If either is absent or
        // unreadable, the chunk the player stands in is used instead, so the manager always
        // receives coordinates.
        Integer chunkX = readInt(event, 0);
        Integer chunkZ = readInt(event, 1);
        if (chunkX == null || chunkZ == null) {
            chunkX = event.getPlayer().getLocation().getChunk().getX();
            chunkZ = event.getPlayer().getLocation().getChunk().getZ();
        }
        manager.onChunkPacket(event.getPlayer(), chunkX, chunkZ);
    }

    @Override
    public void close() {
        ProtocolLibrary.getProtocolManager().removePacketListener(this);
    }

    /**
     * Returns null when the packet has fewer than index + 1 integer fields, or when reading
     * throws. The failure is logged at debug level and not propagated out of the packet handler.
     */
    private Integer readInt(PacketEvent event, int index) {
        try {
            if (event.getPacket().getIntegers().size() <= index) {
                return null;
            }
            return event.getPacket().getIntegers().read(index);
        } catch (RuntimeException ex) {
            plugin.logs().debug("Could not read chunk coordinate from ProtocolLib packet: " + ex.getMessage());
            return null;
        }
    }
}
