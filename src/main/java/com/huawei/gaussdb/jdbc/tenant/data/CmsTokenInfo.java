/*
 * Immutable holder for a token tied to a CMS id, with an expiry time. All three values are set
 * once in the constructor and only read back.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

public class CmsTokenInfo {

    private final String cmsId;

    private final String token;

    private final long expireTime;

    public CmsTokenInfo(String cmsId, String token, long expireTime) {
        this.cmsId = cmsId;
        this.token = token;
        this.expireTime = expireTime;
    }

    public String getCmsId() {
        return cmsId;
    }

    public String getToken() {
        return token;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
