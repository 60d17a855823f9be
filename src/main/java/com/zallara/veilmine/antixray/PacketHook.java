/*
 * An AutoCloseable whose close declares no checked exception, so callers need no try/catch.
 */
package com.zallara.veilmine.antixray;

public interface PacketHook extends AutoCloseable {
    @Override
    void close();
}
