/*
 * Holds a tenant's routing preferences: a preferred service group with preferred node ids, and a
 * backup service group with backup node ids. The class is a plain value type. The constructor
 * stores the four values as given, and equals and hashCode cover all of them, so tags built from
 * equal strings and sets are interchangeable as map keys. Because the sets are kept by reference,
 * changing one after the tag is placed in a hash structure changes its hash.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class TenantServiceTag {
    /**
     * Shared "no preference" tag with empty group names and empty immutable id sets. Code can
     * compare against it with equals; any tag built from two empty strings and two empty sets
     * equals DEFAULT.
     */
    public static final TenantServiceTag DEFAULT = new TenantServiceTag("", Collections.emptySet(), "", Collections.emptySet());

    private final String preferredServiceGroup;
    private final Set<Integer> preferredNodeIds;
    private final String backupServiceGroup;
    private final Set<Integer> backupNodeIds;

    public TenantServiceTag(String preferredServiceGroup, Set<Integer> preferredNodeIds, String backupServiceGroup, Set<Integer> backupNodeIds) {
        this.preferredServiceGroup = preferredServiceGroup;
        this.preferredNodeIds = preferredNodeIds;
        this.backupServiceGroup = backupServiceGroup;
        this.backupNodeIds = backupNodeIds;
    }

    public String getPreferredServiceGroup() {
        return preferredServiceGroup;
    }

    public Set<Integer> getPreferredNodeIds() {
        return preferredNodeIds;
    }

    public String getBackupServiceGroup() {
        return backupServiceGroup;
    }

    public Set<Integer> getBackupNodeIds() {
        return backupNodeIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TenantServiceTag)) {
            return false;
        }

        final TenantServiceTag that = (TenantServiceTag) o;

        // Set comparison ignores element order, so preferred ids {1, 2} and {2, 1} make equal
        // tags.
        return Objects.equals(preferredServiceGroup, that.preferredServiceGroup)
                && Objects.equals(preferredNodeIds, that.preferredNodeIds)
                && Objects.equals(backupServiceGroup, that.backupServiceGroup)
                && Objects.equals(backupNodeIds, that.backupNodeIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(preferredServiceGroup, preferredNodeIds, backupServiceGroup, backupNodeIds);
    }

    @Override
    public String toString() {
        return "TenantServiceTag{"
                + "preferredServiceGroup='" + preferredServiceGroup + '\''
                + ", preferredNodeIds=" + preferredNodeIds
                + ", backupServiceGroup='" + backupServiceGroup + '\''
                + ", backupNodeIds=" + backupNodeIds
                + '}';
    }
}
