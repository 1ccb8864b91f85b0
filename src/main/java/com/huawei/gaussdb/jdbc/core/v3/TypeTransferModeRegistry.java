package com.huawei.gaussdb.jdbc.core.v3;

/**
 * Type transfer mode registry.
 */
public interface TypeTransferModeRegistry {
    /**
     * Retrieves whether the given oid should be sent as text or binary.
     *
     * @param oid Oid of data
     * @return whether the data should be sent (resp. received) in binary format
     */
    boolean useBinaryForSend(int oid);

    /**
     * Retrieves whether the backend data for given oid should be received in binary format.
     *
     * @param oid Oid of data to receive
     * @return whether the data should be sent (resp. received) in binary format
     */
    boolean useBinaryForReceive(int oid);

    /**
     * @return get compatibility mode
     */
    String getCompatibilityMode();
}
