/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new Manager();

    public static ProtocolManager getProtocolManager() { return MANAGER; }

    /** Hands each packet the server sends to every listener; the stand-in sends only chunk packets. */
    private static final class Manager implements ProtocolManager {
        private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

        @Override public void addPacketListener(PacketListener listener) { listeners.add(listener); }
        @Override public void removePacketListener(PacketListener listener) { listeners.remove(listener); }
        @Override public void removePacketListeners(Plugin plugin) { listeners.removeIf(listener -> listener.getPlugin() == plugin); }

        @Override
        public void sendServerPacket(Player receiver, PacketContainer packet) {
            PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
            for (PacketListener listener : listeners) listener.onPacketSending(event);
        }
    }
}
