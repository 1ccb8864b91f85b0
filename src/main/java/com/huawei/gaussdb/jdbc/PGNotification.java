package com.huawei.gaussdb.jdbc;

/**
 * Receives notifications from the GaussDB Server.
 *
 */
public interface PGNotification {
    /**
     * Returns name of this notification.
     *
     * @return The name of the notification.
     */
    String getName();

    /**
     * Returns the process ID of the server process that sent this notification.
     *
     * @return The process ID of the notification sender.
     */
    int getPID();

    /**
     * @return additional information from the notification sender.
     */
    String getParameter();
}
