/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol.events;

public enum ListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
