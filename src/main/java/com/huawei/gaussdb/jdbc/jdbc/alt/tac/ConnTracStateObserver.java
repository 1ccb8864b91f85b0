/*
 * Watches the transaction state reported for one connection and calls the connection's lock method
 * only when the last received packet type is 'I'; any other type is ignored.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.PGConnection;

public class ConnTracStateObserver implements TracStateObserver {

    PGConnection connection;

    public ConnTracStateObserver(PGConnection connection) {
        this.connection = connection;
    }

    @Override
    public void notifyTransactionState(char lastReceivedPacketType) {
        if (lastReceivedPacketType == 'I') {
            connection.lock();
        }
    }

    @Override
    public String toString() {
        return "ConnTracStateObserver{" + '}';
    }
}
