package com.huawei.gaussdb.jdbc.jdbc;

/***
 * Internal state of a statement that is being cancelled.
 */
enum StatementCancelState {
  /**
   * The query isn't being executed currently.
   */
  IDLE,
  /**
   * The query is in progress.
   */
  IN_QUERY,
  /**
   * The query is being cancelled.
   */
  CANCELING,
  /**
   * The query is successfully cancelled
   */
  CANCELLED,
}
