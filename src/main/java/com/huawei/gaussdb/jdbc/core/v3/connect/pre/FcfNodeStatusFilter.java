/*
 * Decides before connecting whether a host stays a candidate. It rejects the host only when FCF is
 * enabled in the connection properties and the shared DBConnectionTracker instance reports that
 * host's status as DOWN.
 */
package com.huawei.gaussdb.jdbc.core.v3.connect.pre;

import com.huawei.gaussdb.jdbc.core.v3.connect.PreFilterCondition;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanDBNodeStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.Properties;

/**
 * description: it will filter out those nodes whose recorded node status is DOWN.
 **/
public class FcfNodeStatusFilter implements PreConnectFilter {
    private static Log LOGGER = Logger.getLogger(FcfNodeStatusFilter.class.getName());

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public boolean filter(HostSpec host, PreFilterCondition condition, Properties properties) {
        // With FCF disabled the tracker is never consulted, so every host passes.
        if (!DBConnectionTracker.enableFCF(properties)) {
            return true;
        }

        FanDBNodeStatus status = DBConnectionTracker.getInstance().getDBNodeStatusByHost(host);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Try to obtain host status, host: [%s], status [%s].",
                    host, status));
        }
        // Only DOWN rejects. Any other status passes, and so does a null lookup result, because
        // the comparison is by identity.
        if (status == FanDBNodeStatus.DOWN) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Host [%s] is filtered by invalid status, status is [%s].", host, status));
            }
            return false;
        }
        return true;
    }
}
