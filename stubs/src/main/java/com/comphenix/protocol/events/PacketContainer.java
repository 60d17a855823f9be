/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    /** A chunk packet's two integer fields: chunk x and z. */
    private final StructureModifier<Integer> integers = new StructureModifier<>(new Integer[]{0, 0});

    public PacketContainer(PacketType type) {
    }

    public StructureModifier<Integer> getIntegers() { return integers; }
}
