/*
 * Static helpers that read tenant-mode connection settings from Properties and turn them into
 * checked values. They decide whether the connect mode is AUTH, build a TenantKey from the tenant
 * name and password plus the CMS nodes, and build a TenantServiceTag from the preferred and backup
 * groups and node ids. They also convert the CM network timeout from seconds to milliseconds.
 * Invalid name, password or routing input is reported as a PSQLException with
 * INVALID_PARAMETER_VALUE, while a bad timeout only logs a warning and falls back to the default.
 */
package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantServiceTag;
import com.huawei.gaussdb.jdbc.tenant.enums.ConnectMode;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TenantUtil {
    private static final Log LOGGER = Logger.getLogger(TenantUtil.class.getName());

    /**
     * A connectMode string that ConnectMode.of cannot map (it returns null) is rejected, not
     * treated as non-tenant mode; only AUTH counts as tenant mode.
     */
    public static boolean isTenantMode(Properties prop) throws PSQLException {
        String connectModeStr = PGProperty.CONNECT_MODE.get(prop);
        ConnectMode connectMode = ConnectMode.of(connectModeStr);
        if (connectMode == null) {
            throw new PSQLException("Unsupported connectMode: " + connectModeStr + ".",
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        return connectMode == ConnectMode.AUTH;
    }

    public static TenantKey checkAndBuildTenantKey(HostSpec[] cmsNodes, Properties props) throws PSQLException {
        String tenantName = PGProperty.TENANT_NAME.get(props);
        String tenantPassword = PGProperty.TENANT_PASSWORD.get(props);
        // Both credentials must be present; the cmsNodes array goes into the key as it was passed
        // in.
        if (tenantName == null || tenantPassword == null) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException(GT.tr("TenantName and tenantPassword cannot be null."),
                            PSQLState.INVALID_PARAMETER_VALUE));
        }
        return new TenantKey(tenantName, tenantPassword, cmsNodes);
    }

    public static TenantServiceTag checkAndBuildServiceTag(Properties props) throws PSQLException {
        // The isEmpty checks below rely on these group values being non-null strings rather than
        // raw property values.
        String preferredGroup = StringUtils.trimToEmpty(PGProperty.PREFERRED_SERVICE_GROUP.get(props));
        String backupGroup = StringUtils.trimToEmpty(PGProperty.BACKUP_SERVICE_GROUP.get(props));

        Set<Integer> preferredNodes = Collections.emptySet();
        Set<Integer> backupNodes = Collections.emptySet();
        // A non-integer entry in either id list is reported as one error naming both properties,
        // since the catch cannot tell which list failed.
        try {
            preferredNodes = StringUtils.splitToIntSet(PGProperty.PREFERRED_NODE_IDS.get(props));
            backupNodes = StringUtils.splitToIntSet(PGProperty.BACKUP_NODE_IDS.get(props));
        } catch (NumberFormatException e) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException(GT.tr("The nodeId is not an integer in the preferredNodeIds or backupNodeIds."),
                            PSQLState.INVALID_PARAMETER_VALUE));
        }

        // With nothing configured, the shared DEFAULT tag is returned, and the smart-route check
        // below is skipped.
        if (preferredGroup.isEmpty() && preferredNodes.isEmpty() && backupGroup.isEmpty() && backupNodes.isEmpty()) {
            return TenantServiceTag.DEFAULT;
        }
        // Backup settings are only accepted together with at least one preferred setting.
        if (preferredGroup.isEmpty() && preferredNodes.isEmpty()) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException(GT.tr("Can not configure only backupServiceGroup and backupNodeIds."),
                            PSQLState.INVALID_PARAMETER_VALUE));
        }
        // Smart routing is refused whenever any preferred or backup setting is present.
        if (PGProperty.ENABLE_SMART_ROUTE.getBoolean(props)) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException(
                            GT.tr("SmartRoute cannot be used together with preferredServiceGroup or preferredNodeIds."),
                            PSQLState.INVALID_PARAMETER_VALUE));
        }
        return new TenantServiceTag(preferredGroup, preferredNodes, backupGroup, backupNodes);
    }

    /**
     * Returns milliseconds, so "30" gives 30000. Values outside 0..2147483 and non-integers
     * (including a missing value, which parseInt rejects) fall back to the property's default. The
     * default is parsed outside the try, so a non-numeric default is not caught here.
     */
    public static int getCmNetworkTimeout(Properties props) {
        int socketTimeout = Integer.parseInt(PGProperty.CM_NETWORK_TIMEOUT.getDefaultValue());
        try {
            int timeoutVal = Integer.parseInt(PGProperty.CM_NETWORK_TIMEOUT.get(props));
            // The upper bound keeps the int cast below from overflowing: 2147483 * 1000 =
            // 2147483000 fits under Integer.MAX_VALUE (2147483647), but 2147484 * 1000 does not.
            // Negative values take the same fallback branch.
            if (timeoutVal >= 0 && timeoutVal <= 2147483) {
                socketTimeout = timeoutVal;
            } else {
                LOGGER.warn("The cmNetworkTimeout is too large, it will occur error after multiply by 1000.");
            }
            return (int) TimeUnit.SECONDS.toMillis(socketTimeout);
        } catch (NumberFormatException e) {
            LOGGER.warn("The cmNetworkTimeout not an integer.");
            return (int) TimeUnit.SECONDS.toMillis(socketTimeout);
        }
    }


}
