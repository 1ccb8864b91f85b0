package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

/**
 * TracStateObserver.
 */
public interface TracStateObserver {

    /**
     * notifyTransactionState.
     *
     * @param transactionState transactionState
     */
    void notifyTransactionState(char transactionState);
}
