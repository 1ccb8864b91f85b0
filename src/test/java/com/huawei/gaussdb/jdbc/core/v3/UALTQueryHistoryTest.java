/*
 * Checks that QueryExt.isReceivedCZ becomes true once a 'C' packet type is recorded along with 'S'
 * in the checksum value.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The replay history's record of the packet types a query received. */
class UALTQueryHistoryTest {

    @Test
    void receivedCommandCompleteOrReadyIsFoundAmongTheRecentTypes() {
        UALTQueryHistory.QueryExt step = new UALTQueryHistory.QueryExt(null, null, 0);
        step.setChecksum(0, 'S');
        assertFalse(step.isReceivedCZ());
        // 'C' is packed into the second byte above 'S', so the check has to look past the lowest
        // byte.
        step.setChecksum(0, ('C' << 8) | 'S');
        assertTrue(step.isReceivedCZ());
    }
}
