/*
 * Pairs a ClientErrorCode with a message; both are set once in the constructor and have no
 * setters, are read through getters, and are rendered together by toString.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.tenant.enums.ClientErrorCode;

public class ClientError {
    private ClientErrorCode errCode;
    private String errMsg;

    public ClientError(ClientErrorCode errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ClientErrorCode getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        // The message is wrapped in single quotes, so a null message prints as 'null' inside them.
        return "ClientError{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
