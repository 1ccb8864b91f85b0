package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.InitDBConnMsg;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.ServerErrorMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.SocketFactory;

/**
 * This interface is a connection with gns-server.
 */
public interface GnsConnection {
    /**
     * when receive 'D' or 'E' from gns server
     *
     * @return gns Error Msg to print Log
     * @throws IOException
     */
    ServerErrorMessage receiveErrorMsg() throws IOException;

    /**
     * when receive 'F' from gns server
     *
     * @return fanMsg to handle event
     * @throws IOException
     */
    FanTask receiveFanMsg() throws IOException;

    /**
     * receive msgType
     *
     * @return msgType char
     * @throws IOException
     */
    char receiveMsgType() throws IOException;

    /**
     * when receive 'I' from gns server
     *
     * @return dbMap to handle instance information
     * @throws IOException
     */
    InitDBConnMsg receiveInitMsg() throws IOException;

    /**
     * when receive 'H' from gns server
     *
     * @throws IOException
     */
    void receiveHeartBeatRes() throws IOException;

    /**
     * send 'H' to gns server
     *
     * @throws IOException
     */
    void sendHeartBeatPacket() throws IOException;

    /**
     * send jdbc connect-start packet to gns server
     *
     * @throws IOException
     */
    void sendGnsStartUpPacket() throws IOException;

    /**
     * send dn connect-start packet to gns server
     *
     * @throws IOException
     */
    void sendDNStartUpPacket() throws IOException;

    /**
     * send ack to gns
     *
     * @throws IOException
     */
    void sendAckPacket() throws IOException;

    /**
     * close the connection and streams to gns server
     */
    void close();

    /**
     * Check whether the connection to gns is closed
     *
     * @return true:closed
     */
    boolean isClosed();

    /**
     * get alt Cluster Id
     *
     * @return Alt Cluster id
     */
    String getAltClusterId();

    /**
     * get Gns Conn HostSpec info
     *
     * @return HostSpec include hostname,port
     */
    HostSpec getHostSpec();

    /**
     * get Gns Conn Properties
     *
     * @return jdbc Connection Properties
     */
    Properties getProperties();

    /**
     * build gns connection
     *
     * @param socketFactory the socket factory
     * @param connectTimeout connect timeout
     * @throws IOException when connect error
     */
    void connect(SocketFactory socketFactory, long connectTimeout) throws IOException;

    /**
     * receive start-up response from gns server
     *
     * @return bool is enable ssl
     * @throws IOException when read error
     */
    boolean receiveStartUpRes() throws IOException;

    /**
     * convert the connection to gns into an SSL connection
     *
     * @throws IOException
     */
    void convertToSSL() throws IOException;

    /**
     * receive the tac complete message from gns server
     *
     * @throws IOException
     */
    void receiveTacCompleteRes() throws IOException;

    /**
     * do authentication by use username and password
     *
     * @throws IOException
     * @throws SQLException
     */
    void doAuthentication() throws IOException, SQLException;

    /**
     * check the socket with gns's disconnection
     *
     * @return connect with gns disconnection
     */
    boolean isDisconnected();
}
