/*
 * Builds a fixed-layout startup packet from connection properties and turns it into bytes. The
 * constructor takes each field from the Properties or falls back to a default. toBytes writes a
 * length header followed by the fields in a fixed order. equals and hashCode use the same six
 * fields, so packets built from equal settings can stand in for each other as map or set keys.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.StartupParam;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.ByteConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

public class GnsStartupPacket {
    /**
     * Written as the leading length header. If str writes exactly its width and int4 writes four
     * bytes, the packet is 4 + 32 + 64 + 16 + 3 × 4 = 128 bytes, which matches this value.
     */
    private static final int GNS_START_UP_PACKET_LENGTH = 128;
    private static final int SP_USER_LENGTH = 32;
    private static final int SP_NODE_NAME_LENGTH = 64;
    private static final int SP_HOST_LENGTH = 16;
    String spUser;
    String spNodeName;
    String spHost;
    int nodeId;
    int spRemoteType;
    int spIsPostMaster;

    /**
     * Missing keys fall back to an empty user, database name and host, node id 0 and remote type
     * 6. Node id and remote type go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException here. spIsPostMaster is 1 only when SSL is present and true.
     */
    public GnsStartupPacket(Properties prop) {
        this.spUser = initParam(prop, PGProperty.USER.getName(), "");
        // The node name field is filled from the database name property.
        this.spNodeName = initParam(prop, PGProperty.PG_DBNAME.getName(), "");
        this.spHost = initParam(prop, StartupParam.SP_HOST.getKey(), "");
        this.nodeId = Integer.parseInt(initParam(prop, StartupParam.NODE_ID.getKey(), "0"));
        this.spRemoteType = Integer.parseInt(initParam(prop, StartupParam.SP_REMOTE_TYPE.getKey(), "6"));
        this.spIsPostMaster = initSSL(prop) ? 1 : 0;
    }

    public String getSpUser() {
        return spUser;
    }

    public void setSpUser(String spUser) {
        this.spUser = spUser;
    }

    public String getSpNodeName() {
        return spNodeName;
    }

    public void setSpNodeName(String spNodeName) {
        this.spNodeName = spNodeName;
    }

    public String getSpHost() {
        return spHost;
    }

    public void setSpHost(String spHost) {
        this.spHost = spHost;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getSpRemoteType() {
        return spRemoteType;
    }

    public void setSpRemoteType(int spRemoteType) {
        this.spRemoteType = spRemoteType;
    }

    public int getSpIsPostMaster() {
        return spIsPostMaster;
    }

    public void setSpIsPostMaster(int spIsPostMaster) {
        this.spIsPostMaster = spIsPostMaster;
    }

    /**
     * containsKey sees only entries stored directly in this Properties, while getProperty also
     * looks in its defaults. A key that exists only in the defaults therefore gets defaultValue
     * here.
     */
    private String initParam(Properties prop, String key, String defaultValue) {
        return prop.containsKey(key) ? prop.getProperty(key) : defaultValue;
    }

    /**
     * A missing SSL key means false. When the key is present, PGProperty.SSL.getBoolean interprets
     * its value.
     */
    private Boolean initSSL(Properties prop) {
        return prop.containsKey(PGProperty.SSL.getName()) ? PGProperty.SSL.getBoolean(prop) : false;
    }

    /**
     * Builds a fresh array from the current field values on each call, so any setter called
     * earlier shows up in the bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serialize(bos);
        return bos.toByteArray();
    }

    /**
     * The order of the writes is the layout: header, user, node name, host, node id, remote type,
     * SSL flag. Reordering them changes what the peer reads.
     */
    private void serialize(ByteArrayOutputStream bos) throws IOException {
        bos.write(ByteConvertUtil.int4(GNS_START_UP_PACKET_LENGTH, true));
        bos.write(ByteConvertUtil.str(spUser, SP_USER_LENGTH));
        bos.write(ByteConvertUtil.str(spNodeName, SP_NODE_NAME_LENGTH));
        bos.write(ByteConvertUtil.str(spHost, SP_HOST_LENGTH));
        bos.write(ByteConvertUtil.int4(nodeId, true));
        bos.write(ByteConvertUtil.int4(spRemoteType, true));
        bos.write(ByteConvertUtil.int4(spIsPostMaster, true));
    }

    @Override
    public String toString() {
        return "GnsStartUpPacket{" + "spUser='" + spUser + '\''
                + ", spNodeName='" + spNodeName + '\''
                + ", spHost='" + spHost + '\''
                + ", nodeId=" + nodeId
                + ", spRemoteType=" + spRemoteType
                + ", spIsPostMaster=" + spIsPostMaster
                + '}';
    }

    /**
     * Compares all six fields, ints by value and strings null-safely, which keeps it consistent
     * with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsStartupPacket)) {
            return false;
        }
        GnsStartupPacket that = (GnsStartupPacket) o;
        return nodeId == that.nodeId && spRemoteType == that.spRemoteType && spIsPostMaster == that.spIsPostMaster
                && Objects.equals(spUser, that.spUser) && Objects.equals(spNodeName, that.spNodeName)
                && Objects.equals(spHost, that.spHost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(spUser, spNodeName, spHost, nodeId, spRemoteType, spIsPostMaster);
    }
}
