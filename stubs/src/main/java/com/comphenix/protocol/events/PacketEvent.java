/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol.events;

import java.util.EventObject;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PacketEvent extends EventObject implements Cancellable {
    private PacketContainer packet;
    private Player player;
    private boolean cancel;

    public PacketEvent(Object source) { super(source); }

    public static PacketEvent fromServer(Object source, PacketContainer packet, Player recipient) {
        PacketEvent event = new PacketEvent(source);
        event.packet = packet;
        event.player = recipient;
        return event;
    }

    public PacketContainer getPacket() { return packet; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancel; }
    /**
     * Only stores the flag; ProtocolLib's version throws on a read-only event.
     */
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
