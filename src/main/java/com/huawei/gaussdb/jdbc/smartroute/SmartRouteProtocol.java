/*
 * Writes and reads the extra '6' message that exchanges a statement's routing item with the
 * server. queryLrt sends a request with the version of any item already cached for the statement
 * and its encoded name. receiveLrt reads the reply header, checks the lengths against each other
 * and passes a response body to parseLrt, which rebuilds the item and caches it through
 * GlobalSmartRouteManager. Both sides build their cache key from the connection properties, and
 * malformed or unknown messages are skipped by their declared length and logged.
 */
package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.v3.SimpleQuery;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.IOException;
import java.util.Properties;

/**
 * Extra message '6': keyword, int4 length, a head of int4 head len, int4 msg type, int4 body len
 * and reserved head data, followed by the body.
 * Type 0 is the lrt request sent to the server, type 1 the lrt response.
 */
public class SmartRouteProtocol {
    public static final char EXTRA_MSG_KEYWORD = '6';
    private static final Log LOGGER = Logger.getLogger(SmartRouteProtocol.class.getName());

    /**
     * Fixed header of four int4 fields: head len, type, body len and one reserved value.
     */
    private static final int EXTRA_MSG_HEAD_LEN = 16;

    private static final int LRT_REQUEST_MSG = 0;
    private static final int LRT_RESPONSE_MSG = 1;

    public static void queryLrt(PGStream pgStream, Properties props, SimpleQuery simpleQuery) throws IOException {
        byte[] pName = simpleQuery.getEncodedStatementName();
        // Body is the int8 version, the int2 cached flag, the statement name and its zero
        // terminator; a 5-byte name gives 16 bytes and a length field of 4 + 16 + 16 = 36.
        int msgBodyLen = 2 + 8 /* version */ + (pName == null ? 0 : pName.length) + 1;

        pgStream.sendChar(EXTRA_MSG_KEYWORD);
        // The length counts its own 4 bytes, the header and the body, but not the keyword.
        pgStream.sendInteger4(4 + EXTRA_MSG_HEAD_LEN + msgBodyLen);

        pgStream.sendInteger4(EXTRA_MSG_HEAD_LEN); // msg head len
        pgStream.sendInteger4(LRT_REQUEST_MSG); // msg type
        pgStream.sendInteger4(msgBodyLen); // msg body len

        pgStream.sendInteger4(0); // rest of the head

        QueryExecutorPoolKey key = new QueryExecutorPoolKey(props);
        LocalRouteTableItem lrt = GlobalSmartRouteManager.getInstance().getLrtItem(key, simpleQuery);
        // The send order must match msgBodyLen: the 8-byte version first, then the 2-byte flag.
        pgStream.sendInteger8(lrt == null ? 0 : lrt.getVersion());
        pgStream.sendInteger2(lrt == null ? 0 : 1); // 1 if an lrt item is already cached
        if (pName != null) {
            pgStream.send(pName);
        }
        pgStream.sendChar(0); // statement name terminator
    }

    public static void receiveLrt(PGStream pgStream, Properties props, SimpleQuery simpleQuery) throws IOException {
        // The keyword byte is already consumed here; removing the length field's own 4 bytes
        // leaves the header plus body size.
        int totalMsgLen = pgStream.receiveInteger4() - 4;
        if (totalMsgLen < EXTRA_MSG_HEAD_LEN) {
            pgStream.skip(totalMsgLen);
            LOGGER.warn("Extra msg length is invalid, skipMsgLen: " + totalMsgLen + ".");
            return;
        }

        int msgLen = pgStream.receiveInteger4();
        int msgType = pgStream.receiveInteger4();
        int msgBodyLen = pgStream.receiveInteger4();

        // The header may be longer than the three int4 fields just read, e.g. a 16-byte header
        // leaves 4 reserved bytes to skip.
        pgStream.skip(msgLen - 3 * 4); // skip head extendedData
        if (msgBodyLen == 0) {
            return; // No lrt msg
        }

        // What remains after the header must equal the declared body length; otherwise the rest is
        // discarded so that reading resumes at the next message.
        totalMsgLen -= msgLen;
        if (msgBodyLen != totalMsgLen) {
            pgStream.skip(totalMsgLen);
            LOGGER.warn("Extra msg body len is invalid, skipMsgLen: " + totalMsgLen + ".");
            return;
        }

        if (msgType == LRT_RESPONSE_MSG) {
            parseLrt(pgStream, msgBodyLen, props, simpleQuery);
        } else {
            // unknown msg type, skip over.
            pgStream.skip(msgBodyLen);
            LOGGER.warn("Extra msg type is invalid, msgType: " + msgType + ", skipBodyLen: " + msgBodyLen + ".");
        }
    }

    private static void parseLrt(PGStream pgStream, int msgBodySize, Properties props, SimpleQuery simpleQuery) throws IOException {
        if (simpleQuery == null) {
            pgStream.skip(msgBodySize);
            LOGGER.warn("Parse lrt, simpleQuery is null, skipSize: " + msgBodySize + ".");
            return;
        }

        // Counts down the unread body bytes so that the range count can be bounded and any
        // trailing data skipped.
        int skippingBytesSize = msgBodySize;
        // Parse lrt
        long version = pgStream.receiveInteger8();
        skippingBytesSize -= 8;
        String schemaName = pgStream.receiveString();
        // Each string ends in a zero byte, so it uses its encoded length plus one.
        skippingBytesSize -= pgStream.getEncoding().encode(schemaName).length + 1;

        String tableName = pgStream.receiveString();
        skippingBytesSize -= pgStream.getEncoding().encode(tableName).length + 1;

        String colName = pgStream.receiveString();
        skippingBytesSize -= pgStream.getEncoding().encode(colName).length + 1;

        int paramIndex = pgStream.receiveInteger4();
        skippingBytesSize -= 4;

        int rr = pgStream.receiveInteger4();
        skippingBytesSize -= 4;

        int rangeCount = pgStream.receiveInteger4();
        skippingBytesSize -= 4;
        // Each range is two int8 values (16 bytes), so a negative count or one the remaining bytes
        // cannot hold is rejected before the array is allocated.
        if (rangeCount < 0 || rangeCount > skippingBytesSize / 16) {
            if (skippingBytesSize > 0) {
                pgStream.skip(skippingBytesSize);
            }
            LOGGER.warn("Parse lrt, range count is invalid, rangeCount: " + rangeCount
                    + ", skipSize: " + skippingBytesSize + ".");
            return;
        }
        LocalRouteTableItem.Range[] nodeRanges = new LocalRouteTableItem.Range[rangeCount];
        for (int i = 0; i < rangeCount; ++i) {
            long min = pgStream.receiveInteger8();
            long max = pgStream.receiveInteger8();
            nodeRanges[i] = new LocalRouteTableItem.Range(min, max);
            skippingBytesSize -= 16;
        }

        // Leftover bytes are skipped to stay aligned, and the item is still built and cached.
        if (skippingBytesSize != 0) {
            pgStream.skip(skippingBytesSize);
            LOGGER.warn("Parse lrt, msg is not over, skipSize: " + skippingBytesSize + ".");
        }
        LocalRouteTableItem localRouteTableItem = new LocalRouteTableItem(schemaName, tableName, colName, paramIndex, nodeRanges, rr, version);

        QueryExecutorPoolKey key = new QueryExecutorPoolKey(props);
        GlobalSmartRouteManager.getInstance().putLrtItem(key, simpleQuery, localRouteTableItem);
    }
}
