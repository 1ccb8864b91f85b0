/*
 * Carries what a reconnect needs for one connection: the cluster id, the PGConnection itself, and
 * lists of GUC parameters and advisory locks. Both lists start empty, and their setters store the
 * list they are given as is, without copying. The getters return those same lists.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.reset.AdvisoryLock;
import com.huawei.gaussdb.jdbc.jdbc.alt.reset.GucParam;

import java.util.ArrayList;
import java.util.List;

public class TacReConnectInfo {

    private String altClusterId;
    private PGConnection pgConnection;

    /**
     * Starting empty lets callers add entries without a null check. Setting either list to null
     * makes toString throw NullPointerException.
     */
    private List<GucParam> gucParams = new ArrayList<>();
    private List<AdvisoryLock> advisoryLocks = new ArrayList<>();

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public PGConnection getPgConnection() {
        return pgConnection;
    }

    public void setPgConnection(PGConnection pgConnection) {
        this.pgConnection = pgConnection;
    }

    public List<GucParam> getGucParams() {
        return gucParams;
    }

    public void setGucParams(List<GucParam> gucParams) {
        this.gucParams = gucParams;
    }

    public List<AdvisoryLock> getAdvisoryLocks() {
        return advisoryLocks;
    }

    public void setAdvisoryLocks(List<AdvisoryLock> advisoryLocks) {
        this.advisoryLocks = advisoryLocks;
    }

    @Override
    public String toString() {
        return "TacReConnectInfo{" + "altClusterId=" + altClusterId + ", gucParamsSize="
            + gucParams.size() + ", advisoryLocksSize=" + advisoryLocks.size() + '}';
    }
}
