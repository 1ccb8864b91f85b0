/*
 * Immutable pair of a transaction counter and a recycle id, written out in a fixed 12-byte
 * big-endian form and printed as recycleId-counter. A fresh id starts the counter at 1. next()
 * advances the counter, skipping any value whose low 32 bits fall below 1, and attaches the
 * caller's new recycle id.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import java.nio.ByteBuffer;

/**
 * represent a logical transaction id in ualt query history
 */
final class UALTLogicalTransactionId {
    /**
     * Keeps the low 32 bits of the counter; only these bits are serialized and printed.
     */
    private static final long LTXID_MASK = 4_294_967_295L;
    private static final long FIRST_NORMAL_LTXID = 1;
    private final long ltxid;
    private final long recycleId;

    UALTLogicalTransactionId(long recycleId) {
        ltxid = FIRST_NORMAL_LTXID;
        this.recycleId = recycleId;
    }

    private UALTLogicalTransactionId(long ltxid, long recycleId) {
        assert ltxid >= FIRST_NORMAL_LTXID;
        this.ltxid = ltxid;
        this.recycleId = recycleId;
    }

    /**
     * Bytes 0-3 hold the low 32 bits of ltxid and bytes 4-11 hold all of recycleId, each most
     * significant byte first.
     */
    byte[] toBytes() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[12]);
        bb.put((byte) (ltxid >> 24));
        bb.put((byte) (ltxid >> 16));
        bb.put((byte) (ltxid >> 8));
        bb.put((byte) (ltxid));
        bb.put((byte) (recycleId >> 56));
        bb.put((byte) (recycleId >> 48));
        bb.put((byte) (recycleId >> 40));
        bb.put((byte) (recycleId >> 32));
        bb.put((byte) (recycleId >> 24));
        bb.put((byte) (recycleId >> 16));
        bb.put((byte) (recycleId >> 8));
        bb.put((byte) (recycleId));
        return bb.array();
    }

    /**
     * Example: from 4294967295 one step gives 4294967296, whose low 32 bits are 0, so the loop
     * steps again to 4294967297, whose low bits are 1.
     */
    private long ltxidAdvance(long basicLtxid) {
        long res = basicLtxid;
        do {
            res = res + 1;
        } while ((res & LTXID_MASK) < FIRST_NORMAL_LTXID);
        return res;
    }

    UALTLogicalTransactionId next(long recycleId) {
        return new UALTLogicalTransactionId(ltxidAdvance(this.ltxid), recycleId);
    }

    @Override
    public String toString() {
        return recycleId + "-" + (ltxid & LTXID_MASK);
    }

}
