/*
 * Client-side error codes, each carrying an int; UNKNOWN uses Integer.MAX_VALUE, well away from
 * the 10000-range codes.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

public enum ClientErrorCode {
    SUCCESS(0),
    TENANT_NODES_QUERY_FAILED(10000),
    TENANT_CONNECTION_FAILURE(10001),
    TENANT_CONNECTION_REJECTED(10002),
    UNKNOWN(Integer.MAX_VALUE);


    private final int errCode;

    ClientErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
