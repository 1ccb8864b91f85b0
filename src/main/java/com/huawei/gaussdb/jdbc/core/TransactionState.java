/*
 * Names the three states a transaction can be in.
 */
package com.huawei.gaussdb.jdbc.core;

/**
 * Transaction state
 */
public enum TransactionState {
    IDLE,
    OPEN,
    FAILED
}
