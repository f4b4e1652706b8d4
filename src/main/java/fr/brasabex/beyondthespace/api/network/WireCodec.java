/*
 * Writes and checks the one-byte protocol version that opens the selection, launch-request and
 * launch-state messages, and encodes block targets as three 4-byte ints.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.SpaceIds;

import io.netty.buffer.ByteBuf;

/** Shared, bounds-checking codec helpers for the binary protocol. */
final class WireCodec {
    private WireCodec() {}

    static void header(ByteBuf buf) {
        buf.writeByte(SpaceIds.PROTOCOL_VERSION);
    }

    /**
     * exactSize counts the version byte; length is checked before anything is read, and either
     * failure throws IllegalArgumentException.
     */
    static void requireHeader(ByteBuf buf, int exactSize) {
        if (buf.readableBytes() != exactSize) {
            throw new IllegalArgumentException("Invalid packet length");
        }
        if (buf.readUnsignedByte() != SpaceIds.PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Incompatible Beyond The Space protocol");
        }
    }

    static void target(ByteBuf buf, BlockTarget target) {
        buf.writeInt(target.getX());
        buf.writeInt(target.getY());
        buf.writeInt(target.getZ());
    }

    /**
     * Reads x, y, z in the order the writer emits them.
     */
    static BlockTarget target(ByteBuf buf) {
        return new BlockTarget(buf.readInt(), buf.readInt(), buf.readInt());
    }
}
