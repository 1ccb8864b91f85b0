/*
 * PSQLException that also carries a ClientError built from a ClientErrorCode and the message.
 * Callers can then test the kind of failure with isClientError instead of parsing text.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.tenant.enums.ClientErrorCode;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

public class TenantSQLException extends PSQLException {

    /**
     * Transient, so it is not serialized. A deserialized instance has null here, which is why
     * isClientError checks for null.
     */
    private transient ClientError clientError;

    public TenantSQLException(String msg, PSQLState state, ClientErrorCode clientErrorCode) {
        super(msg, state);
        this.clientError = new ClientError(clientErrorCode, msg);
    }

    public TenantSQLException(String msg, PSQLState state, ClientErrorCode clientErrorCode, Throwable cause) {
        this(msg, state, clientErrorCode);
        // The cause is attached after construction through initCause.
        initCause(cause);
    }

    public boolean isClientError(ClientErrorCode clientErrorCode) {
        return clientError != null && clientError.getErrCode() == clientErrorCode;
    }
}
