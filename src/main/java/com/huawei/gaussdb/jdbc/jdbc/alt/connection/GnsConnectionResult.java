/*
 * Carries the outcome of a connect attempt: a success flag, plus the cluster id and connect task
 * when there is one. All fields can be changed after construction through setters.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import java.util.Objects;

public class GnsConnectionResult {
    private boolean isConnectSuccess;
    private String altClusterId;
    private GnsConnectTask gnsConnectTask;

    public GnsConnectionResult(boolean isConnectSuccess) {
        // Leaves the cluster id and task null, whatever the flag says.
        this(isConnectSuccess, null, null);
    }

    /**
     * The gnsConnection argument is not stored, and this constructor always records success.
     */
    public GnsConnectionResult(GnsConnectTask gnsConnectTask, GnsConnection gnsConnection, String altClusterId) {
        this(true, altClusterId, gnsConnectTask);
    }

    public GnsConnectionResult(boolean isConnectSuccess, String altClusterId, GnsConnectTask gnsConnectTask) {
        this.isConnectSuccess = isConnectSuccess;
        this.altClusterId = altClusterId;
        this.gnsConnectTask = gnsConnectTask;
    }

    public boolean isConnectSuccess() {
        return isConnectSuccess;
    }

    public void setConnectSuccess(boolean connectSuccess) {
        isConnectSuccess = connectSuccess;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public GnsConnectTask getGnsConnectTask() {
        return gnsConnectTask;
    }

    public void setGnsConnectTask(GnsConnectTask gnsConnectTask) {
        this.gnsConnectTask = gnsConnectTask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsConnectionResult)) {
            return false;
        }
        GnsConnectionResult that = (GnsConnectionResult) o;
        // Equality covers all three fields. toString below leaves out the task.
        return isConnectSuccess == that.isConnectSuccess && Objects.equals(altClusterId, that.altClusterId)
                && Objects.equals(gnsConnectTask, that.gnsConnectTask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isConnectSuccess, altClusterId, gnsConnectTask);
    }

    @Override
    public String toString() {
        return "GnsConnectionResult{"
                + "isConnectSuccess=" + isConnectSuccess
                + ", altClusterId='" + altClusterId + '\''
                + '}';
    }
}
