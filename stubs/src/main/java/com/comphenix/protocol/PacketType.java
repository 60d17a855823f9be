/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol;

public class PacketType {
    private PacketType() {
    }

    public static class Play {
        public static class Server {
            public static final PacketType MAP_CHUNK = new PacketType();
        }
    }
}
