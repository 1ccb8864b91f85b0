/*
 * Holds a session's client-side identity: a random UUID sent in attach and detach requests, an
 * attached flag, the current recycle id with the local time it was set, and a logical transaction
 * id advanced from that recycle id. Requests go to the PGStream as an 'x' message followed by a
 * one-byte subtype. Only acquireRecycleId flushes, and its reply is stored through setRecycleId
 * rather than read here.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.core.PGStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

class UALTSession {
    private static final long INVALID_RECYCLE_ID = 0L;

    private final UUID sessionId;
    private UALTLogicalTransactionId ltxid;
    private boolean isAttached;

    private long recycleId;
    private long recycleIdTimestamp; // accurate to ms

    UALTSession() {
        sessionId = UUID.randomUUID();
        isAttached = false;
        recycleId = INVALID_RECYCLE_ID;
        recycleIdTimestamp = INVALID_RECYCLE_ID;
        ltxid = new UALTLogicalTransactionId(recycleId);
    }

    private byte[] toBytes() {
        // Uses ByteBuffer's default big-endian order, most significant half first, giving 16
        // bytes.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(sessionId.getMostSignificantBits());
        bb.putLong(sessionId.getLeastSignificantBits());
        return bb.array();
    }

    private void operate(PGStream pgStream, boolean isAttach) throws IOException {
        // Attach is allowed only while detached and detach only while attached; this is checked
        // only when assertions are enabled.
        assert (isAttach && !isAttached) || (!isAttach && isAttached);
        byte[] msg = this.toBytes();

        pgStream.sendChar('x');
        // The length counts itself (4), the subtype byte (1) and the 16-byte id, for 21 in total.
        pgStream.sendInteger4(msg.length + 4 + 1);

        if (isAttach) {
            pgStream.sendChar('a');  // attach request
        } else {
            pgStream.sendChar('d');  // detach request
        }
        pgStream.send(msg, msg.length);

        // Updated only after the bytes are written, so an IOException leaves the flag unchanged.
        setAttached(isAttach);
    }

    void acquireRecycleId(PGStream pgStream) throws IOException {
        pgStream.sendChar('x');
        // Length 5 covers the length field and the subtype byte; there is no payload.
        pgStream.sendInteger4(1 + 4);
        pgStream.sendChar('x');
        pgStream.flush();
    }

    void attach(PGStream pgStream) throws IOException {
        operate(pgStream, true);
    }

    void detach(PGStream pgStream) throws IOException {
        operate(pgStream, false);
    }

    void setAttached(boolean isAttached) {
        this.isAttached = isAttached;
    }

    void setRecycleId(long recycleId) {
        this.recycleId = recycleId;
        // Set local time
        this.recycleIdTimestamp = System.currentTimeMillis();
    }

    boolean isRecycleIdOutdated() {
        // Minimal client life cycle for the recycle id, for instance 10min
        long recycleIdLifetime = 10 * 60 * 1000;
        // Before setRecycleId runs, the timestamp is 0, so this is true at once; afterwards it
        // turns true 600000 ms after the last set.
        return (System.currentTimeMillis() - recycleIdTimestamp > recycleIdLifetime);
    }

    UALTLogicalTransactionId nextLtxid() {
        ltxid = ltxid.next(recycleId);
        return ltxid;
    }

    boolean isAttached() {
        return isAttached;
    }

    String getSessionIdStr() {
        return sessionId.toString();
    }

    @Override
    public String toString() {
        return "TacSession{sessionId=" + sessionId +
                ", ltxid=" + ltxid +
                ", isAttached=" + isAttached +
                '}';
    }
}
