/*
 * Wraps the socket stream to one gns server and implements its binary protocol. After
 * receiveMsgType reads a one-byte type, each receive method reads a 4-byte length and then the
 * body layout for that type. Outgoing packets are a type byte followed by a length and a body; the
 * send methods are synchronized so that packets from different threads do not interleave on the
 * stream. connect must be called before any other I/O, because it creates the stream and sends the
 * startup packet. The time of the last type byte read backs the inactivity check in
 * isDisconnected.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.ClusterRole;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.ClusterType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.JDBCMsgType;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.GnsStartupPacket;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.InitDBConnMsg;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.ByteConvertUtil;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.ssl.MakeSSL;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.ServerErrorMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class GnsConnectionImpl implements GnsConnection {
    private static final Log LOGGER = Logger.getLogger(GnsConnectionImpl.class.getName());
    /**
     * Lengths on the wire count their own 4 bytes, which is why body sizes are computed as length
     * minus LENGTH_BYTE_NUM.
     */
    private static final int LENGTH_BYTE_NUM = 4;
    private static final int GNS_CONNECT_TIMEOUT_NUM = 4;
    /**
     * Each host record in the init message holds IP_NUM address fields of 128 bytes each, so one
     * record is 3 * 128 + port 4 + status 4 + cluster type 4 + cluster role 4 = 400 bytes.
     */
    private static final int IP_BYTE_NUM = 128;
    private static final int PORT_BYTE_NUM = 4;
    private static final int STATUS_BYTE_NUM = 4;
    private static final int FILL_BYTE_NUM = 4;
    private static final int CLUSTER_TYPE_BYTE_NUM = 4;
    private static final int CLUSTER_ROLE_BYTE_NUM = 4;
    private static final int ENABLE_SSL_BYTE_NUM = 4;
    private static final int SSL_MODE_BYTE_NUM = 4;
    private static final int JDBC_MSG_BYTE_NUM = 4;
    private static final int IP_NUM = 3;
    /**
     * A connection counts as disconnected after 15000 ms without a message type being read.
     */
    private static final long DISCONNECTED_TIMEOUT = TimeUnit.SECONDS.toMillis(15);
    private PGStream gnsStream;
    private final String altClusterId;
    private final HostSpec hostSpec;
    private final Properties props;

    private long lastReceivePacketTime;

    public GnsConnectionImpl(String altClusterId, HostSpec hostSpec, Properties props) {
        this.altClusterId = altClusterId;
        this.hostSpec = hostSpec;
        this.props = props;
        // Starting the clock at construction gives a new connection the full 15 seconds before
        // isDisconnected reports true.
        this.lastReceivePacketTime = System.currentTimeMillis();
    }

    @Override
    public ServerErrorMessage receiveErrorMsg() throws IOException {
        int length = gnsStream.receiveInteger4();
        String connectInfo = this.gnsStream.getConnectInfo();
        // With a length of 50, the 46 bytes after the length field are read as the error text.
        return new ServerErrorMessage(this.gnsStream.receiveErrorString(length - LENGTH_BYTE_NUM), connectInfo);
    }

    /**
     * @param socketFactory socketFactory
     * @param timeout       timeout
     * @throws IOException IOException
     */
    @Override
    public void connect(SocketFactory socketFactory, long timeout) throws IOException {
        // The timeout is narrowed to int for the stream, and the startup packet is sent as soon as
        // the socket is open.
        this.gnsStream = new PGStream(socketFactory, hostSpec, (int) timeout);
        sendGnsStartUpPacket();
    }

    /**
     * @return boolean
     * @throws IOException IOException
     */
    @Override
    public boolean receiveStartUpRes() throws IOException {
        // The first 8 bytes are read and discarded, then a further 4-byte value is read; any
        // non-zero value makes the caller switch the stream to SSL.
        this.gnsStream.receive(LENGTH_BYTE_NUM + ENABLE_SSL_BYTE_NUM);
        int isSupportSSL = gnsStream.receiveInteger4();
        return isSupportSSL != 0;
    }

    /**
     * @throws IOException IOException
     */
    @Override
    public void convertToSSL() throws IOException {
        try {
            MakeSSL.convert(this.gnsStream, props);
        } catch (PSQLException e) {
            LoggerUtil.warn(LOGGER, "Unable to be converted to SSL connection : " + e.getServerErrorMessage() + ".");
            // A failed conversion becomes an IOException, which ends the gns session as a
            // disconnect.
            throw new IOException("Unable to be converted to SSL connection : " + e.getMessage() + ".", e);
        }
    }

    @Override
    public void receiveTacCompleteRes() throws IOException {
        // Nothing in this response is used; its 8 bytes are consumed so the next read starts at a
        // type byte.
        this.gnsStream.receive(LENGTH_BYTE_NUM + 4);
    }

    /**
     * @throws IOException IOException
     */
    @Override
    public void doAuthentication() throws IOException, SQLException {
        // The length is read and discarded, because the body is always 8 bytes: two 4-byte values.
        this.gnsStream.receiveInteger4();
        byte[] receive = this.gnsStream.receive(ENABLE_SSL_BYTE_NUM + SSL_MODE_BYTE_NUM);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receive);
        int enableSSL = ByteConvertUtil.int4From(byteArrayInputStream, true);
        int sslMode = ByteConvertUtil.int4From(byteArrayInputStream, true);
        // With SSL enabled and mode value 1, no further authentication exchange takes place;
        // otherwise authentication runs over the gns stream against the first host parsed from the
        // properties.
        if (enableSSL != 0 && sslMode == 1) {
            return;
        }
        ConnectionFactoryImpl connectionFactoryImpl = new ConnectionFactoryImpl();
        HostSpec[] urlHostSpecs = Driver.GetHostSpecs(this.props);
        connectionFactoryImpl.doAuthenticationWithGns(this.gnsStream, this.props, urlHostSpecs[0]);
    }

    @Override
    public boolean isDisconnected() {
        long currentTime = System.currentTimeMillis();
        // For example, a last read at 10000 ms and a check at 25000 ms gives 15000 >= 15000, so
        // the connection counts as disconnected.
        return currentTime - lastReceivePacketTime >= DISCONNECTED_TIMEOUT;
    }

    /**
     * @return FanTask
     * @throws IOException IOException
     */
    @Override
    public FanTask receiveFanMsg() throws IOException {
        int length = gnsStream.receiveInteger4();
        // The body is the length minus its 4 length bytes; the task is given a reference back to
        // this connection.
        byte[] data = gnsStream.receive(length - 4);
        FanTask fanTask = new FanTask();
        fanTask.deserialize(data);
        fanTask.setConn(this);
        return fanTask;
    }

    /**
     * @return char
     * @throws IOException IOException
     */
    @Override
    public char receiveMsgType() throws IOException {
        char c = (char) this.gnsStream.receiveChar();
        // Every message type received, heartbeat responses included, resets the inactivity clock.
        lastReceivePacketTime = System.currentTimeMillis();
        return c;
    }

    /**
     * @return InitDBConnMsg
     * @throws IOException IOException
     */
    @Override
    public InitDBConnMsg receiveInitMsg() throws IOException {
        InitDBConnMsg fanInitMsg = new InitDBConnMsg();
        int length = this.gnsStream.receiveInteger4();
        int connectionTimeout = receiveInt4();
        fanInitMsg.setReConnectTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));
        // Worked example: a length of 808 gives (808 - 4 - 4) / 400 = 2 host records.
        int num = (length - LENGTH_BYTE_NUM - GNS_CONNECT_TIMEOUT_NUM) / 400;
        List<HostSpec> hostSpecs = new ArrayList<>();
        List<Integer> hostStatus = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            List<String> ips = new ArrayList<>(IP_NUM);
            for (int j = 0; j < IP_NUM; j++) {
                // Each fixed 128-byte address field goes through removeSuffix, and empty results
                // are skipped below.
                ips.add(ByteConvertUtil.removeSuffix(this.gnsStream.receiveString(IP_BYTE_NUM)));
            }
            int port = this.gnsStream.receiveInteger4();
            int status = receiveInt4();

            for (int j = 0; j < IP_NUM; j++) {
                String s = ips.get(j);
                if (s != null && !s.isEmpty()) {
                    // A record with two non-empty addresses adds two host specs that share its
                    // port, each with the record's status, which keeps hostSpecs and hostStatus
                    // the same length.
                    hostSpecs.add(new HostSpec(ips.get(j), port));
                    hostStatus.add(status);
                }
            }
            // Cluster type and role are read for every record, so the values kept are those of the
            // last record.
            fanInitMsg.setDist(ClusterType.of(this.gnsStream.receiveInteger4()));
            fanInitMsg.setClusterRole(ClusterRole.of(receiveInt4()));
        }
        fanInitMsg.setAltClusterId(getAltClusterId());
        fanInitMsg.setHostSpecs(hostSpecs);
        fanInitMsg.setHostStatuses(hostStatus);
        return fanInitMsg;
    }

    private int receiveInt4() throws IOException {
        return this.gnsStream.receiveInteger4();
    }

    @Override
    public void receiveHeartBeatRes() throws IOException {
        this.gnsStream.receive(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
    }

    @Override
    public synchronized void sendHeartBeatPacket() throws IOException {
        // A heartbeat packet is 'C', a length of 8, then the heartbeat type value, 9 bytes in all;
        // sendAckPacket uses the same layout with the ack type.
        this.gnsStream.sendChar('C');
        this.gnsStream.sendInteger4(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
        this.gnsStream.sendInteger4(JDBCMsgType.HEARTBEAT.getValue());
        this.gnsStream.flush();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[" + this.gnsStream.getConnectInfo() + "] FE=> GnsSendHeartBeatPacket().");
        }
    }

    /**
     * @throws IOException IOException
     */
    @Override
    public synchronized void sendGnsStartUpPacket() throws IOException {
        this.gnsStream.sendChar('A');
        GnsStartupPacket gnsStartupPacket = new GnsStartupPacket(props);
        this.gnsStream.send(gnsStartupPacket.toBytes());
        this.gnsStream.flush();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[" + this.gnsStream.getConnectInfo() + "] FE=> SendGnsStartUpPacket().");
        }
    }

    @Override
    public synchronized void sendDNStartUpPacket() throws IOException {
        ConnectionFactoryImpl connectionFactoryImpl = new ConnectionFactoryImpl();
        // Called from the 'R' handling after the startup response, once any SSL conversion is
        // done.
        connectionFactoryImpl.sendGnsDnStartupPacket(this.gnsStream, this.props);
    }

    /**
     * @throws IOException IOException
     */
    @Override
    public synchronized void sendAckPacket() throws IOException {
        this.gnsStream.sendChar('C');
        this.gnsStream.sendInteger4(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
        this.gnsStream.sendInteger4(JDBCMsgType.TAC_ACK.getValue());
        this.gnsStream.flush();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[" + this.gnsStream.getConnectInfo() + "] FE=> GnsSendAckPacket().");
        }
    }

    @Override
    public void close() {
        if (this.gnsStream != null) {
            try {
                // A close failure is only logged; gnsStream stays set, so isClosed then reports
                // the socket's state.
                this.gnsStream.close();
            } catch (IOException e) {
                LoggerUtil.warn(LOGGER, "Can't close gnsStream:" + e.getMessage());
            }
        }
    }

    @Override
    public boolean isClosed() {
        // No stream, as before connect, or no socket counts as closed.
        if (this.gnsStream == null) {
            return true;
        }
        if (this.gnsStream.getSocket() == null) {
            return true;
        }
        return this.gnsStream.getSocket().isClosed();
    }

    @Override
    public HostSpec getHostSpec() {
        return hostSpec;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public String getAltClusterId() {
        return altClusterId;
    }

    @Override
    public String toString() {
        return "GnsConnectionImpl{"
                + "altClusterId='" + altClusterId + '\''
                + ", hostSpec=" + hostSpec
                + '}';
    }
}
