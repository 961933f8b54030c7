/*
 * Serializes one data message into a fixed 52-byte header followed by its payload, and parses it
 * back. The constructor checks every field, so a frame returned by decode passes the same rules as
 * one built locally. encode and decode share one layout: magic, generation, request, binary flag,
 * a 36-character peer id and then the payload.
 */
package work.unjargon.aegis;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class NativeDataFrame {
    /**
     * Four 4-byte ints plus the 36 ASCII characters of a canonical UUID string: 16 + 36 = 52.
     */
    static final int HEADER_BYTES = 52;
    static final int MAGIC = 0x41454731;

    final int generation;
    final int request;
    final boolean binary;
    final String peer;
    final byte[] payload;

    NativeDataFrame(int generation, int request, boolean binary, String peer, byte[] payload) {
        // Turning the peer into a UUID and back only matches for its canonical 36-character
        // lowercase form, which keeps the encoded peer exactly 36 bytes as HEADER_BYTES assumes.
        if (generation < 0 || request < 1 || payload == null || payload.length > NativeCallPeer.MAX_MESSAGE_BYTES
                || !UUID.fromString(peer).toString().equals(peer)) {
            throw new IllegalArgumentException("native-data-frame");
        }
        this.generation = generation;
        this.request = request;
        this.binary = binary;
        this.peer = peer;
        this.payload = payload;
    }

    byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + payload.length);
        // ByteBuffer writes ints big-endian; a 10-byte payload yields a 62-byte array that is
        // filled exactly.
        buffer.putInt(MAGIC).putInt(generation).putInt(request)
                .putInt(binary ? 1 : 0).put(peer.getBytes(StandardCharsets.US_ASCII)).put(payload);
        return buffer.array();
    }

    static NativeDataFrame decode(byte[] data) {
        if (data == null || data.length < HEADER_BYTES || data.length > HEADER_BYTES + NativeCallPeer.MAX_MESSAGE_BYTES) {
            throw new IllegalArgumentException("native-data-frame-size");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.getInt() != MAGIC) {
            throw new IllegalArgumentException("native-data-frame-version");
        }
        int generation = buffer.getInt();
        int request = buffer.getInt();
        int flags = buffer.getInt();
        if (flags != 0 && flags != 1) {
            throw new IllegalArgumentException("native-data-frame-flags");
        }
        byte[] peer = new byte[36];
        // Example: a 60-byte input leaves 44 bytes after the 16 already read, giving a 36-byte
        // peer and an 8-byte payload.
        byte[] payload = new byte[buffer.remaining() - 36];
        buffer.get(peer);
        buffer.get(payload);
        return new NativeDataFrame(
                generation,
                request,
                flags == 1,
                new String(peer, StandardCharsets.US_ASCII),
                payload
        );
    }
}
