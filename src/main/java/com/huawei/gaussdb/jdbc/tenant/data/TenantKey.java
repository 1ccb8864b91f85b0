/*
 * Identifies a tenant within one cluster by tenant name, password and a normalised text form of
 * the CMS host list. The list is normalised so that keys built from the same hosts in any order
 * are equal. This makes the class usable as a hash key: equals and hashCode cover all three
 * fields, so the same tenant with a different password is a different key.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.Arrays;
import java.util.Objects;

public class TenantKey {
    private final String tenantName;
    private final String tenantPassword;
    private final String clusterInetAddr;

    public TenantKey(String tenantName, String tenantPassword, HostSpec[] cmsHostSpecs) {
        this.tenantName = tenantName;
        this.tenantPassword = tenantPassword;
        // The array is copied before sorting so the caller's array keeps its order, and it is
        // sorted by HostSpec's natural ordering. For example, hosts given as [b, a] and [a, b]
        // sort to the same array and yield the same clusterInetAddr text. A null array fails here
        // with a NullPointerException.
        HostSpec[] cmsNodes = Arrays.copyOf(cmsHostSpecs, cmsHostSpecs.length);
        Arrays.sort(cmsNodes);
        this.clusterInetAddr = Arrays.toString(cmsNodes);
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantPassword() {
        return tenantPassword;
    }

    public String getClusterInetAddr() {
        return clusterInetAddr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TenantKey)) {
            return false;
        }

        final TenantKey tenantKey = (TenantKey) o;

        return Objects.equals(tenantName, tenantKey.tenantName)
                && Objects.equals(tenantPassword, tenantKey.tenantPassword)
                && Objects.equals(clusterInetAddr, tenantKey.clusterInetAddr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantName, tenantPassword, clusterInetAddr);
    }
}
