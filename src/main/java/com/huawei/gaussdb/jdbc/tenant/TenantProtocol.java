/*
 * Builds and parses the binary packets a client exchanges with a CMS service and with tenant
 * nodes. CMS requests are a 4-byte length followed by encoded name/value strings: url, version
 * and, where needed, tenant credentials. Each CMS reply starts with a 20-byte header that checkRes
 * validates. Named parameters follow, read by checkParamName and the get*Info parsers. These
 * parsers pass a running remaining-length count from one step to the next, and any leftover bytes
 * are skipped at the end so the stream stays aligned for the next message. All methods are static
 * and hold no state, so callers must invoke them in the order the peer expects, because each one
 * reads exactly one reply from the shared stream.
 */
package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.core.BufferedIOStreamFactory;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.Utils;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.ssl.MakeSSL;
import com.huawei.gaussdb.jdbc.tenant.data.CmsNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.data.CmsTokenInfo;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.data.TenantSQLException;
import com.huawei.gaussdb.jdbc.tenant.enums.AuthMode;
import com.huawei.gaussdb.jdbc.tenant.enums.ClientErrorCode;
import com.huawei.gaussdb.jdbc.tenant.enums.CmsCmd;
import com.huawei.gaussdb.jdbc.tenant.enums.TenantErrCode;
import com.huawei.gaussdb.jdbc.util.ByteConverter;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.Pair;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;

/**
 * CMS 与租户连接相关的协议报文收发
 */
public class TenantProtocol {
    private static final Log LOGGER = Logger.getLogger(TenantProtocol.class.getName());

    /**
     * 接收结果的最小长度
     * 4字节总长度+8字节version+8字节错误码
     */
    private static final int RES_MIN_LEN = 20;
    /**
     * Parameter names and values sent as encoded name/value pairs in every CMS request; the url
     * value selects which CMS operation is invoked.
     */
    private static final String URL_PARAM = "url";
    private static final String VERSION_PARAM = "version";
    private static final String VERSION_VALUE = "0";
    private static final String TENANT_NAME_PARAM = "tenantName";
    private static final String TENANT_PASSWORD_PARAM = "tenantPassword";
    private static final String GET_AUTH_MODE_URL = "GetTenantAuthMode";
    private static final String GET_CMS_NODS_URL = "GetCmsInfos";
    private static final String GET_TENANT_NODS_URL = "GetTenantNodeCommInfosWithAuth";
    private static final String CONVERT_TO_PERSISTENT_URL = "RequestPersistentConnection";

    /**
     * Fixed 64-byte CMS command head: version at offset 0, command code at offset 4 and total
     * command size at offset 8, as written by sendHeartbeat and read back by receiveCmsNotify.
     */
    private static final int CMS_CMD_VERSION = 0;
    private static final int CMS_CMD_HEAD_SIZE = 64;

    /**
     * create PGStream
     *
     * @param socketFactory socketFactory
     * @param streamFactory stream factory
     * @param hostSpec hostSpec
     * @param timeout connect timeout
     * @return pgstream
     * @throws IOException io exception
     */
    public static PGStream makeStream(SocketFactory socketFactory, BufferedIOStreamFactory streamFactory,
        HostSpec hostSpec, int timeout) throws IOException {
        return new PGStream(socketFactory, streamFactory, hostSpec, timeout);
    }

    /**
     * 启用SSL配置
     *
     * @param pgStream PGStream
     * @param sslMode SslMode
     * @param info Properties
     * @param autoClose boolean
     * @throws IOException the connection is broken
     * @throws PSQLException the connection is not used for SSL
     */
    public static void enableSSL(PGStream pgStream, SslMode sslMode,
        Properties info, boolean autoClose) throws IOException, PSQLException {
        // 判断是否使用SSL 下发SSL报文发起认证
        if (sslMode == SslMode.DISABLE) {
            // With SSL disabled no negotiation bytes are exchanged at all, so the peer's next
            // message is whatever the caller sends next.
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(" FE=> TenantSSLRequest");
        }
        // 发送报文长度，消息类型，以及消息内容
        pgStream.sendInteger4(8);
        // The two 16-bit values follow the 8-byte length and make up the rest of the fixed-size
        // SSL request; the length field counts itself, so 4 + 2 + 2 = 8.
        pgStream.sendInteger2(1234);
        pgStream.sendInteger2(5679);
        pgStream.flush();

        // The reply is a single byte: 'N' means the peer refused SSL and 'S' means it accepted.
        int cmd = pgStream.receiveChar();
        switch (cmd) {
            case 'N':
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(" <=BE TenantSSLRefused.");
                }
                // A refusal is fatal only when the mode demands encryption; weaker modes continue
                // on the plain stream.
                if (sslMode.requireEncryption()) {
                    throw new SSLException("[" + pgStream.getHostSpec() + "] Not support SSL.");
                }
                break;
            case 'S':
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(" <=BE TenantSSLOk.");
                }
                // Wraps the existing stream in SSL in place, so every later send and receive on
                // this PGStream is encrypted.
                MakeSSL.convert(pgStream, info, autoClose);
                break;
            default:
                // Any other byte means the peer is not speaking this negotiation, and continuing
                // would misread every later message.
                throw new SSLException("[" + pgStream.getHostSpec() + "] An error occurred when setting SSL.");
        }
    }

    /**
     * Sends only url and version, then expects exactly one parameter, authMode, in the reply; an
     * unknown mode string is rejected instead of returned as null.
     */
    public static AuthMode getAuthMode(PGStream cmsStream) throws IOException {
        byte[] urlBytes = Utils.encodeWithEndChar(URL_PARAM, GET_AUTH_MODE_URL, VERSION_PARAM, VERSION_VALUE);
        // The length field counts its own 4 bytes plus the payload; for example, a 40-byte payload
        // is sent with length 44.
        cmsStream.sendInteger4(4 + urlBytes.length);
        cmsStream.send(urlBytes);
        cmsStream.flush();

        // checkRes consumes the 20-byte header and throws on a non-success code; fst is the body
        // length still unread and snd is the server version, used only in log text.
        Pair<Integer, Long> versionPair = checkRes(cmsStream, GET_AUTH_MODE_URL);
        int remainLen = versionPair.fst;

        // 校验剩余长度的参数名称
        remainLen = checkParamName(cmsStream, GET_AUTH_MODE_URL, remainLen, "authMode");
        String authModeStr = cmsStream.receiveString();
        AuthMode authMode = AuthMode.of(authModeStr);
        if (authMode == null) {
            throw new IOException("Unexpected " + GET_AUTH_MODE_URL + " packet, authMode: " + authModeStr + ".");
        }
        // Each received string occupies its length plus one terminator byte, so a 4-character mode
        // reduces remainLen by 5.
        remainLen -= authModeStr.length() + 1;
        // 校验接收的报文长度
        if (remainLen != 0) {
            LOGGER.warn("[" + cmsStream.getConnectInfo() + "] Unexpected " + GET_AUTH_MODE_URL + " packet, version: "
                + versionPair.snd + ", remain length: " + remainLen + ".");
            // Extra trailing bytes are logged and discarded rather than rejected, which keeps the
            // next reply aligned when a newer server appends fields.
            cmsStream.skip(remainLen);
        }
        return authMode;
    }

    /**
     * 获取 CMS 节点信息
     *
     * @param cmsStream PGStream
     * @param tenantName String
     * @param tenantPassword String
     * @param originalCmsNods HostSpec[]
     * @return CmsNodeInfo
     * @throws IOException the connection is broken
     */
    protected static CmsNodeInfo getCmsInfos(PGStream cmsStream, String tenantName, String tenantPassword,
        HostSpec[] originalCmsNods) throws IOException {
        // Request carries url, version, tenantName and tenantPassword; the reply layout is
        // cmsTerm, then host and port lists.
        byte[] urlBytes = Utils.encodeWithEndChar(URL_PARAM, GET_CMS_NODS_URL, VERSION_PARAM, VERSION_VALUE);
        byte[] tenantNameBytes = Utils.encodeWithEndChar(TENANT_NAME_PARAM, tenantName);
        byte[] tenantPasswordBytes = Utils.encodeWithEndChar(TENANT_PASSWORD_PARAM, tenantPassword);

        cmsStream.sendInteger4(4 + (urlBytes.length + tenantNameBytes.length + tenantPasswordBytes.length));
        cmsStream.sendMultiBuf(urlBytes, tenantNameBytes, tenantPasswordBytes);
        cmsStream.flush();

        // 检查返回的结果，取剩余长度和版本号
        Pair<Integer, Long> versionPair = checkRes(cmsStream, GET_CMS_NODS_URL);
        // The parser consumes the body after the header and returns the bytes it did not consume,
        // together with the node info; originalCmsNods is passed through unchanged into the
        // result.
        Pair<Integer, CmsNodeInfo> cmsNodeInfoPair =
            getCmsNodeInfo(cmsStream, GET_CMS_NODS_URL, versionPair.fst, originalCmsNods);
        int remainLen = cmsNodeInfoPair.fst;
        // 校验最后的剩余长度
        if (remainLen != 0) {
            LOGGER.warn("[" + cmsStream.getConnectInfo() + "] Unexpected " + GET_CMS_NODS_URL + " packet, "
                + "version :" + versionPair.snd + ", remain length:" + remainLen);
            cmsStream.skip(remainLen);
        }
        return cmsNodeInfoPair.snd;
    }

    /**
     * 获取 tenant 公共信息
     *
     * @param cmsStream PGStream
     * @param tenantName String
     * @param tenantPassword String
     * @return Pair
     * @throws IOException the connection is broken
     */
    protected static Pair<CmsTokenInfo, TenantNodeInfo> getTenantCommonInfo(
        PGStream cmsStream, String tenantName, String tenantPassword) throws IOException {
        // Same request shape as getCmsInfos but a different url; the reply holds CMS token fields
        // followed by tenant node fields.
        byte[] urlBytes = Utils.encodeWithEndChar(URL_PARAM, GET_TENANT_NODS_URL, VERSION_PARAM, VERSION_VALUE);
        byte[] tenantNameBytes = Utils.encodeWithEndChar(TENANT_NAME_PARAM, tenantName);
        byte[] tenantPasswordBytes = Utils.encodeWithEndChar(TENANT_PASSWORD_PARAM, tenantPassword);

        cmsStream.sendInteger4(4 + (urlBytes.length + tenantNameBytes.length + tenantPasswordBytes.length));
        cmsStream.sendMultiBuf(urlBytes, tenantNameBytes, tenantPasswordBytes);
        cmsStream.flush();

        // 检查接收到的结果，取回剩余长度和版本号
        Pair<Integer, Long> versionPair = checkRes(cmsStream, GET_TENANT_NODS_URL);
        // 处理Cms令牌信息
        Pair<Integer, CmsTokenInfo> cmsTokenInfoPair =
            getCmsTokenInfo(cmsStream, GET_TENANT_NODS_URL, versionPair.fst);
        // Token fields come first in the reply, so the token parser's leftover count is what the
        // node parser starts from; swapping these calls would make checkParamName fail on the
        // first name.
        Pair<Integer, TenantNodeInfo> tenantNodeInfoPair =
            getTenantNodeInfo(cmsStream, GET_TENANT_NODS_URL, cmsTokenInfoPair.fst);
        int remainLen = tenantNodeInfoPair.fst;
        // 校验最后的剩余长度
        if (remainLen != 0) {
            LOGGER.warn("[" + cmsStream.getConnectInfo() + "] Unexpected " + GET_TENANT_NODS_URL + " packet, "
                + "version: " + versionPair.snd + ", remain length: " + remainLen + ".");
            cmsStream.skip(remainLen);
        }

        return Pair.of(cmsTokenInfoPair.snd, tenantNodeInfoPair.snd);
    }

    /**
     * 向目标节点发送租户连接分发信息
     * 发送租户名称、CMS令牌以及租户任期信息
     *
     * @param crmmStream PGStream
     * @param tenantKey TenantKey
     * @param cmsTokenInfo CmsTokenInfo
     * @param tenantTerm long
     * @throws IOException the connection is broken
     * @throws PSQLException the connection failed.
     */
    public static void sendDispatchConnPacket(PGStream crmmStream, TenantKey tenantKey,
        CmsTokenInfo cmsTokenInfo, long tenantTerm) throws IOException, PSQLException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[" + crmmStream.getConnectInfo() + "] FE=> DispatchConn(tenantName=" +
                tenantKey.getTenantName() + ").");
        }

        // The dispatch request has no url; it carries version, tenant name, CMS id, CMS token and
        // the tenant term as a decimal string.
        byte[] versionBytes = Utils.encodeWithEndChar(VERSION_PARAM, VERSION_VALUE);
        byte[] tenantNameBytes = Utils.encodeWithEndChar(TENANT_NAME_PARAM, tenantKey.getTenantName());
        byte[] cmsIdBytes = Utils.encodeWithEndChar("cmsId", cmsTokenInfo.getCmsId());
        byte[] cmsTokenBytes = Utils.encodeWithEndChar("cmsToken", cmsTokenInfo.getToken());
        byte[] tenantTermBytes = Utils.encodeWithEndChar("tenantTerm", String.valueOf(tenantTerm));

        // 发送流程
        crmmStream.sendChar('T');
        // Here the length covers itself and the payload but not the leading 'T' type byte.
        crmmStream.sendInteger4(4 + (versionBytes.length + tenantNameBytes.length +
            cmsIdBytes.length + cmsTokenBytes.length + tenantTermBytes.length));
        crmmStream.sendMultiBuf(versionBytes, tenantNameBytes, cmsIdBytes, cmsTokenBytes, tenantTermBytes);
        crmmStream.flush();

        // 确认下发连接分发的类型
        char type = (char) crmmStream.receiveChar();
        // The reply must echo type 'T'; anything else means the node answered with a different
        // message and the stream cannot be parsed further.
        if (type != 'T') {
            throw new IOException("Unexpected dispatchConn packet type: " + type + ".");
        }
        // The reply length includes its own 4 bytes, so it is checked against the same 20-byte
        // minimum as CMS replies.
        int len = crmmStream.receiveInteger4();
        // 判断长度满足规定的最小长度
        if (len < RES_MIN_LEN) {
            throw new IOException("Unexpected dispatchConn packet length: " + len + ".");
        }
        // After the header, len holds the body length still unread; for example, a length of 20
        // becomes 0 and no skip is needed.
        len -= RES_MIN_LEN;
        // 获取字节信息并判断错误的状态类型
        long version = crmmStream.receiveInteger8();
        long errCode = crmmStream.receiveInteger8();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[" + crmmStream.getConnectInfo() + "] <=BE DispatchConn(tenantName=" +
                tenantKey.getTenantName() + ",version=" + version + ",errCode=" + errCode + ").");
        }
        // The error code is mapped to an enum so the cases below can separate success, rejection
        // and general failure.
        TenantErrCode tenantErrCode = TenantErrCode.of(errCode);
        PSQLState psqlState;
        ClientErrorCode clientErrorCode;
        // Only SUCCESS returns normally; every other code ends in the TenantSQLException thrown
        // after the switch.
        switch (tenantErrCode) {
            case SUCCESS:
                // success
                if (len != 0) {
                    LOGGER.warn("[" + crmmStream.getConnectInfo() + "] Unexpected dispatchConn packet, version: "
                        + version + ", remain length: " + len + ".");
                    crmmStream.skip(len);
                }
                return;
            // Authentication and term check failures are reported as rejections, letting callers
            // tell a refused tenant apart from a broken connection.
            case ERROR_MT_CONN_DISPATCH_CONN_AUTH_FAILED:
            case ERROR_MT_CONN_TERM_CHECK_FAILED:
                psqlState = PSQLState.CONNECTION_REJECTED;
                clientErrorCode = ClientErrorCode.TENANT_CONNECTION_REJECTED;
                break;
            // All remaining codes, including ones this client does not recognise, are treated as
            // connection failures.
            default:
                psqlState = PSQLState.CONNECTION_FAILURE;
                clientErrorCode = ClientErrorCode.TENANT_CONNECTION_FAILURE;
                break;
        }
        // The code is printed both in decimal and as eight hex digits; for example, 255 is shown
        // as 0x000000ff.
        throw new TenantSQLException("DispatchConn error, errCode: " + errCode + ", hexErrCode: " +
            String.format("0x%08x", errCode) + ", errorType: " + tenantErrCode.name() + ".",
            psqlState, clientErrorCode);
    }

    /**
     * The request has the same shape as getCmsInfos; the reply carries no parameters, so success
     * is fully signalled by the header checked in checkRes.
     */
    public static void convertToPersistent(PGStream cmsStream, String tenantName,
        String tenantPassword) throws IOException {
        byte[] urlBytes = Utils.encodeWithEndChar(URL_PARAM, CONVERT_TO_PERSISTENT_URL, VERSION_PARAM, VERSION_VALUE);
        byte[] tenantNameBytes = Utils.encodeWithEndChar(TENANT_NAME_PARAM, tenantName);
        byte[] tenantPasswordBytes = Utils.encodeWithEndChar(TENANT_PASSWORD_PARAM, tenantPassword);

        cmsStream.sendInteger4(4 + (urlBytes.length + tenantNameBytes.length + tenantPasswordBytes.length));
        cmsStream.sendMultiBuf(urlBytes, tenantNameBytes, tenantPasswordBytes);
        cmsStream.flush();
        Pair<Integer, Long> versionPair = checkRes(cmsStream, CONVERT_TO_PERSISTENT_URL);
        int remainLen = versionPair.fst;
        // 校验最后的剩余参数
        if (remainLen != 0) {
            LOGGER.warn("[" + cmsStream.getConnectInfo() + "] Unexpected " + CONVERT_TO_PERSISTENT_URL + " packet, "
                + "version: " + versionPair.snd + ", remain length: " + remainLen + ".");
            cmsStream.skip(remainLen);
        }
    }

    /**
     * 发送 heartbeat
     *
     * @param cmsStream cms 的 pgstream
     * @param cmsTerm 发送的 cmsterm
     * @param tenantTerm 发送的 tenantTerm
     * @throws IOException io exception
     */
    public static void sendHeartbeat(PGStream cmsStream, long cmsTerm, long tenantTerm) throws IOException {
        // The heartbeat body is 16 bytes: cmsTerm in the first 8 and tenantTerm in the next 8.
        byte[] versionTermBytes = new byte[16];
        ByteConverter.int8(versionTermBytes, 0, cmsTerm);
        ByteConverter.int8(versionTermBytes, 8, tenantTerm);

        // Unset bytes of the 64-byte head stay zero; only version, command code and size are
        // filled in.
        byte[] cmsCmdBytes = new byte[CMS_CMD_HEAD_SIZE];
        ByteConverter.int4(cmsCmdBytes, 0, CMS_CMD_VERSION);
        ByteConverter.int4(cmsCmdBytes, 4, (int) CmsCmd.HEARTBEAT.getCmd());
        // The size field covers head plus body, 64 + 16 = 80, which is the value receiveCmsNotify
        // checks against on the receiving side.
        ByteConverter.int4(cmsCmdBytes, 8, (int) (cmsCmdBytes.length + versionTermBytes.length));

        // 准备报文
        cmsStream.sendChar('X');
        // Unlike the dispatch request, this length counts the 'X' type byte as well: 1 + 4 + 64 +
        // 16 = 85.
        cmsStream.sendInteger4(5 + cmsCmdBytes.length + versionTermBytes.length);
        cmsStream.sendMultiBuf(cmsCmdBytes, versionTermBytes);
        cmsStream.flush();
    }

    /**
     * 接收 cms 通知事件
     *
     * @param cmsStream cms 的 pgstream
     * @return cms cmd head 和 body
     * @throws IOException io exception
     */
    public static Pair<byte[], byte[]> receiveCmsNotify(PGStream cmsStream) throws IOException {
        // 根据下发的报文决定执行什么样的动作
        char msgType = (char) cmsStream.receiveChar();
        // X表示CMS命令报文 其他类型认为下发信息异常
        if (msgType != 'X') {
            // Only 'X' command packets are accepted; any other type means the stream is out of
            // step.
            throw new IOException("Unexpected CMS cmd packet type: " + msgType + ".");
        }

        // The type byte and the 4-byte length are subtracted from the received length, leaving
        // head plus body; for example, 85 becomes 80.
        int len = cmsStream.receiveInteger4();
        // 获取总的字节长度和响应长度，总字节长度减去固定长度之后，看是否满足CMS命令头长度
        len = len - 1 - 4;
        // The check is strict, so a command must carry at least one body byte beyond the 64-byte
        // head.
        if (len <= CMS_CMD_HEAD_SIZE) {
            throw new IOException("Unexpected CMS cmd packet length: " + len + ".");
        }

        // The head's size field at offset 8 must match the outer length, so a corrupt packet is
        // caught before its body is read.
        byte[] head = cmsStream.receive(CMS_CMD_HEAD_SIZE);
        int cmdSize = ByteConverter.int4(head, 8);
        if (cmdSize != len) {
            throw new IOException("Unexpected CMS cmd packet size: " + cmdSize + ".");
        }
        // With the check above, cmdSize minus 64 is the body length; for a heartbeat of 80 that is
        // 16 bytes, returned as the body.
        return Pair.of(head, cmsStream.receive(cmdSize - CMS_CMD_HEAD_SIZE));
    }

    /**
     * check response
     *
     * @param cmsStream PGStream
     * @param urlName URL NAME
     * @return pair
     * @throws IOException io exception
     */
    private static Pair<Integer, Long> checkRes(PGStream cmsStream, String urlName)
        throws IOException {
        // Total reply length, which includes these 4 bytes; anything below 20 cannot hold the
        // version and error code.
        int len = cmsStream.receiveInteger4();
        if (len < RES_MIN_LEN) {
            throw new IOException("Unexpected " + urlName + " packet, total length: " + len + ".");
        }
        long version = cmsStream.receiveInteger8();
        long errCode = cmsStream.receiveInteger8();
        TenantErrCode tenantErrCode = TenantErrCode.of(errCode);
        // On an error code the method throws right after the header; the rest of that reply is
        // left unread in the stream.
        if (tenantErrCode != TenantErrCode.SUCCESS) {
            throw new IOException("Unexpected " + urlName + " packet, errCode: " + errCode +
                ", hexErrCode: " + String.format("0x%08x", errCode) + ", errorType: "
                + tenantErrCode.name() + ".");
        }
        // Returns the body length still to read and the version; for example, a length of 57
        // leaves 37.
        return Pair.of(len - RES_MIN_LEN, version);
    }

    /**
     * 校验参数名称
     * 名称相同则会返回剩余长度
     *
     * @param cmsStream pg流
     * @param urlName URL NAME
     * @param len int
     * @param paramName String
     * @return int
     * @throws IOException io exception
     */
    private static int checkParamName(PGStream cmsStream, String urlName, int len, String paramName)
        throws IOException {
        // A zero length means nothing is left to hold the name, so the stream is not read;
        // otherwise the next string must equal paramName exactly.
        if (len == 0 || !paramName.equals(cmsStream.receiveString())) {
            throw new IOException("Unexpected " + urlName + " packet, without " + paramName + ".");
        }
        // Deducts the name plus its terminator; for example, 30 bytes remaining and "host" leave
        // 30 - 5 = 25.
        int remainLen = len - paramName.length() - 1;
        // At least one byte must remain after the name for its value, so a name at the very end of
        // the body is rejected.
        if (remainLen > 0) {
            return remainLen;
        }
        throw new IOException("Unexpected " + urlName + " packet, without " + paramName + ".");
    }

    /**
     * getCmsNodeInfo
     *
     * @param cmsStream PGStream
     * @param urlName URL NAME
     * @param len int
     * @param originalCmsNods HostSpec[]
     * @return pair
     * @throws IOException io exception
     */
    private static Pair<Integer, CmsNodeInfo> getCmsNodeInfo(
        PGStream cmsStream, String urlName, Integer len, HostSpec[] originalCmsNods) throws IOException {
        // Reply layout: "cmsTerm" and its value, then "host" followed by host strings, then "port"
        // followed by one port per host.
        int remainLen = checkParamName(cmsStream, urlName, len, "cmsTerm");
        String cmsTerm = cmsStream.receiveString();
        remainLen -= cmsTerm.length() + 1;
        remainLen = checkParamName(cmsStream, urlName, remainLen, "host");
        List<String> hosts = new ArrayList<>();
        String receiveStr;
        // Host strings are read until the literal "port" marker, so the number of hosts is set by
        // how many strings come before it.
        while (!"port".equals(receiveStr = cmsStream.receiveString())) {
            hosts.add(receiveStr);
            remainLen -= receiveStr.length() + 1;
        }
        // The "port" marker itself is consumed by the loop condition, so its length and terminator
        // are deducted here.
        remainLen -= "port".length() + 1;
        HostSpec[] latestCmsNodes = new HostSpec[hosts.size()];

        for (int i = 0; i < hosts.size(); i++) {
            // Ports are matched to hosts by position, exactly one per host; a non-numeric port
            // throws NumberFormatException.
            int port = Integer.parseInt(receiveStr = cmsStream.receiveString());
            latestCmsNodes[i] = new HostSpec(hosts.get(i), port);
            remainLen -= receiveStr.length() + 1;
        }
        // cmsTerm is read as a string and converted to a long only here, after the whole body has
        // been parsed.
        return Pair.of(remainLen, new CmsNodeInfo(Long.parseLong(cmsTerm), latestCmsNodes, originalCmsNods));
    }

    /**
     * 解析下发的 CMS 令牌信息
     *
     * @param cmsStream PGStream
     * @param urlName url name
     * @param len int
     * @return pair
     * @throws IOException io exception
     */
    private static Pair<Integer, CmsTokenInfo> getCmsTokenInfo(PGStream cmsStream, String urlName, int len)
        throws IOException {
        // Three fields are read in fixed order: cmsId, cmsToken and cmsTokenLeftTime, each checked
        // by name before its value is read.
        int remainLen = checkParamName(cmsStream, urlName, len, "cmsId");
        String cmsId = cmsStream.receiveString();
        remainLen -= cmsId.length() + 1;
        remainLen = checkParamName(cmsStream, urlName, remainLen, "cmsToken");
        String cmsToken = cmsStream.receiveString();
        remainLen -= cmsToken.length() + 1;
        remainLen = checkParamName(cmsStream, urlName, remainLen, "cmsTokenLeftTime");
        String cmsTokenLeftTime = cmsStream.receiveString();
        remainLen -= cmsTokenLeftTime.length() + 1;
        // The left time is added to the current clock in milliseconds, turning a relative lifetime
        // into an absolute expiry; a left time of 60000 expires one minute from now.
        long cmsTokenExpireTime = System.currentTimeMillis() + Long.parseLong(cmsTokenLeftTime);
        CmsTokenInfo cmsTokenInfo = new CmsTokenInfo(cmsId, cmsToken, cmsTokenExpireTime);
        return Pair.of(remainLen, cmsTokenInfo);
    }

    /**
     * 解析下发的租户节点信息
     *
     * @param cmsStream PGStream
     * @param urlName url name
     * @param len int
     * @return pair
     * @throws IOException io exception
     */
    private static Pair<Integer, TenantNodeInfo> getTenantNodeInfo(PGStream cmsStream, String urlName, int len)
        throws IOException {
        // Reply layout: tenantTerm, a host list closed by "port", one port per host, then
        // "serviceGroups" and "nodeId" sections with one entry per host each.
        int remainLen = checkParamName(cmsStream, urlName, len, "tenantTerm");
        String tenantTerm = cmsStream.receiveString();
        remainLen -= tenantTerm.length() + 1;

        remainLen = checkParamName(cmsStream, urlName, remainLen, "host");
        List<String> hosts = new ArrayList<>();
        String receiveStr;
        // As in getCmsNodeInfo, the host count comes from the strings read before the "port"
        // marker, and every later section is read with exactly that many entries.
        while (!"port".equals(receiveStr = cmsStream.receiveString())) {
            hosts.add(receiveStr);
            remainLen -= receiveStr.length() + 1;
        }
        remainLen -= "port".length() + 1;
        int[] ports = new int[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {
            ports[i] = Integer.parseInt(receiveStr = cmsStream.receiveString());
            remainLen -= receiveStr.length() + 1;
        }

        remainLen = checkParamName(cmsStream, urlName, remainLen, "serviceGroups");
        Set<String>[] serviceGroups = new Set[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {
            receiveStr = cmsStream.receiveString();
            // Quotes and square brackets are stripped before splitting on commas; for example,
            // ["a","b"] becomes a,b and then the set {a, b}.
            String groupStr = receiveStr.replaceAll("[\"\\[\\]]", "");
            serviceGroups[i] = StringUtils.splitToCollection(groupStr, ",", new HashSet<String>());
            remainLen -= receiveStr.length() + 1;
        }

        // Node ids are read positionally, one per host, like the ports and service groups.
        remainLen = checkParamName(cmsStream, urlName, remainLen, "nodeId");
        int[] serviceNodeIds = new int[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {
            serviceNodeIds[i] = Integer.parseInt(receiveStr = cmsStream.receiveString());
            remainLen -= receiveStr.length() + 1;
        }

        List<TenantNode> tenantNodeList = new ArrayList<>(hosts.size());
        // Each node combines the entries at the same index from the four lists, so a missing entry
        // in one section would shift every later field.
        for (int i = 0; i < hosts.size(); i++) {
            tenantNodeList.add(new TenantNode(hosts.get(i), ports[i],
                serviceGroups[i], serviceNodeIds[i]));
        }
        TenantNode[] tenantNodes = tenantNodeList.toArray(new TenantNode[0]);
        // Nodes are sorted by TenantNode's own ordering, so the resulting array order does not
        // depend on the order in which the server listed them.
        Arrays.sort(tenantNodes);
        TenantNodeInfo tenantNodeInfo = new TenantNodeInfo(Long.parseLong(tenantTerm), tenantNodes);
        return Pair.of(remainLen, tenantNodeInfo);
    }

}
