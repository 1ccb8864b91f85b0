/*
 * Decodes one binary event record into a mutable holder and exposes its fields through getters and
 * setters. deserialize wraps a byte array and passes it to setFanFromStream, which reads the
 * fields in a fixed order so that each read starts where the previous one ended; that order is the
 * record layout. The connection, cluster id, single remote host, CN type and master DN type are
 * never filled by decoding and are set only through their setters.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanDBNodeStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.MasterStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskCnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskGnsType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskMasterDnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.ByteConvertUtil;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FanTask {
    /**
     * Width passed to each of the three remote host reads in setFanFromStream; changing it shifts
     * every field that follows in the stream.
     */
    private static final int REMOTE_HOST_LENGTH = 128;
    private TaskGnsType gnsType;
    private TaskCnType cnType;
    private TaskMasterDnType taskMasterDnType;

    /* Fan info */
    private FanEventType fanEventType;
    private char reason;
    private MasterStatus priStatus;
    /**
     * Starts as an empty list so decoding can append to it directly. Decoding never clears it, so
     * a second decode on the same object keeps the hosts from the first.
     */
    private List<String> remoteHosts = new ArrayList<>();
    private HostSpec remoteHost;
    private int port;

    private FanDBNodeStatus role;
    private int dnState;

    private String altClusterId;

    private GnsConnection gnsConnection;

    /**
     * Stores the connection for this task; within this class only getGnsConnection reads it.
     */
    public void setConn(GnsConnection conn) {
        this.gnsConnection = conn;
    }

    public GnsConnection getGnsConnection() {
        return gnsConnection;
    }

    public TaskGnsType getGnsType() {
        return gnsType;
    }

    public TaskCnType getCnType() {
        return cnType;
    }

    public void setCnType(TaskCnType cnType) {
        this.cnType = cnType;
    }

    public TaskMasterDnType getTaskMasterDnType() {
        return taskMasterDnType;
    }

    public void setTaskMasterDnType(TaskMasterDnType taskMasterDnType) {
        this.taskMasterDnType = taskMasterDnType;
    }

    public FanDBNodeStatus getRole() {
        return role;
    }

    public void setRole(FanDBNodeStatus role) {
        this.role = role;
    }

    /**
     * Returns the live list, not a copy, so a caller that modifies it changes this task's state.
     */
    public List<String> getRemoteHosts() {
        return remoteHosts;
    }

    /**
     * Replaces the list reference, and later decoding appends into the list passed here. With
     * null, a decode fails with NullPointerException as soon as a non-empty host is read.
     */
    public void setRemoteHosts(List<String> remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public HostSpec getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(HostSpec remoteHost) {
        this.remoteHost = remoteHost;
    }

    public FanEventType getFanEventType() {
        return fanEventType;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public void setGnsType(TaskGnsType gnsType) {
        this.gnsType = gnsType;
    }

    public void setFanEventType(FanEventType fanEventType) {
        this.fanEventType = fanEventType;
    }

    public char getReason() {
        return reason;
    }

    public void setReason(char reason) {
        this.reason = reason;
    }

    public int getDnState() {
        return dnState;
    }

    public void setDnState(int dnState) {
        this.dnState = dnState;
    }

    public MasterStatus getPriStatus() {
        return priStatus;
    }

    public void setPriStatus(MasterStatus priStatus) {
        this.priStatus = priStatus;
    }

    /**
     * Decodes the whole record from a byte array; any bytes after the last field are ignored.
     */
    public void deserialize(byte[] data) throws IOException {
        setFanFromStream(new ByteArrayInputStream(data));
    }

    public void setFanFromStream(InputStream bis) throws IOException {
        // Only the character 'F' marks the GNS side as closed; every other character, including
        // unexpected ones, yields GNS_NOT_CLOSED.
        gnsType = ByteConvertUtil.charFrom(bis) == 'F' ? TaskGnsType.GNS_CLOSED : TaskGnsType.GNS_NOT_CLOSED;
        // The event type is one raw byte. At the end of the stream read() returns -1, and
        // FanEventType.of receives that value.
        fanEventType = FanEventType.of(bis.read());
        reason = ByteConvertUtil.charFrom(bis);
        priStatus = MasterStatus.of(ByteConvertUtil.charFrom(bis));
        // Three host slots are always read, whatever they contain. Empty strings are skipped, so
        // slots "a", "", "b" leave a list of two.
        for (int i = 0; i < 3; i++) {
            String remote = ByteConvertUtil.stringFrom(bis, REMOTE_HOST_LENGTH, true);
            if (!remote.isEmpty()) {
                remoteHosts.add(remote);
            }
        }
        // Port and role both use int4From with the flag set to true. The last field, dnState, is
        // one raw byte in 0..255, or -1 if the stream has ended.
        port = ByteConvertUtil.int4From(bis, true);
        role = FanDBNodeStatus.of(ByteConvertUtil.int4From(bis, true));
        dnState = bis.read();
    }

    /**
     * Prints the header and payload fields for logging; reason and dnState are not included in the
     * text.
     */
    @Override
    public String toString() {
        return "--------FanEventHeader--------" + System.lineSeparator()
                + "type: " + gnsType + System.lineSeparator()
                + "fanEventType: " + fanEventType + System.lineSeparator()
                + "priStatus:" + priStatus + System.lineSeparator()
                + "--------FanEventPayload--------" + System.lineSeparator()
                + "remoteHosts: " + remoteHost + System.lineSeparator()
                + "port: " + port + System.lineSeparator()
                + "role: " + role + System.lineSeparator()
                + "altClusterId:" + altClusterId + System.lineSeparator();
    }
}
