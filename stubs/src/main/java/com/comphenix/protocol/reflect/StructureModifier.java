/* Stand-in (not the real library): the part of ProtocolLib 5.4.0 that VeilMine calls, for the stand-in server. */
package com.comphenix.protocol.reflect;

public class StructureModifier<T> {
    private final T[] values;

    public StructureModifier(T[] values) { this.values = values; }

    public int size() { return values.length; }
    public T read(int fieldIndex) { return values[fieldIndex]; }
    public StructureModifier<T> write(int fieldIndex, T value) { values[fieldIndex] = value; return this; }
}
