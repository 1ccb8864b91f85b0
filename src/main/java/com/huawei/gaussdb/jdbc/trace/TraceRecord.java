/*
 * Pairs two TraceMessageArrays, one of send and one of receive timestamps keyed by message
 * character, and writes both to the stream.
 */
package com.huawei.gaussdb.jdbc.trace;

import com.huawei.gaussdb.jdbc.core.PGStream;

import java.io.IOException;

class TraceRecord {
    TraceMessageArray sendMessages;
    TraceMessageArray recvMessages;

    TraceRecord() {
        sendMessages = new TraceMessageArray();
        recvMessages = new TraceMessageArray();
    }

    void putSend(char key, long value) {
        sendMessages.put(key, value);
    }

    void putRecv(char key, long value) {
        recvMessages.put(key, value);
    }

    /**
     * Each array is preceded by its entry count written as one byte. A reader takes the send
     * count, the send entries, then the receive count and the receive entries, in that order.
     */
    void sendBytes(PGStream stream) throws IOException {
        stream.sendInteger1(sendMessages.size);
        sendMessages.sendBytes(stream);
        stream.sendInteger1(recvMessages.size);
        recvMessages.sendBytes(stream);
    }

    int size() {
        return sendMessages.size()
                + recvMessages.size();
    }

    void reset() {
        sendMessages.reset();
        recvMessages.reset();
    }

    @Override
    public String toString() {
        return "TraceRecord{"
                + "sendMessages=" + sendMessages
                + ", recvMessages=" + recvMessages
                + '}';
    }
}
