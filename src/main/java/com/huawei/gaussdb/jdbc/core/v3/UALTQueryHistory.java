/*
 * Records the steps sent within a transaction as a list of QueryExt entries, and keeps running
 * totals of statement count and estimated byte size in step with that list. appendQuery,
 * removeLastQuery and updateLastQueryArgs each change the totals together with the entry they
 * touch. clear() returns a snapshot copy of the current state and resets this object, leaving only
 * unnamedPortalSeq as it was. Each QueryExt holds either one query with an optional portal and
 * batch parameter lists, or an array of queries, plus its arguments and the checksum and packet
 * types recorded for it. diff() lines another history up against this one, skipping SYNC entries,
 * to produce a readable report.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.util.SqlConverter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.RandomAccess;

/**
 * Used to record the query in a transaction.
 * Replay it after automatic reconnection.
 */
class UALTQueryHistory implements Iterable<UALTQueryHistory.QueryExt>, RandomAccess {
    /**
     * Entries in append order. The copy made by clear() gets its own list that holds the same
     * QueryExt objects.
     */
    private final ArrayList<QueryExt> queries;
    private UALTLogicalTransactionId ltxid;
    /**
     * Not reset by clear(); setUnnamedPortalSeq only lets it grow or stay the same.
     */
    private int unnamedPortalSeq;
    /**
     * Sum of getStatements() over the entries: a SYNC query counts 0 and a batch counts its
     * batchNum.
     */
    private int totalStatement;
    /**
     * Sum of the entries' own estimates, each roughly twice the SQL length plus 150 plus any
     * parameter estimates.
     */
    private long estimatedSize;
    /**
     * Once set, updateLastQueryArgs stops changing the last entry, until clear() resets it.
     */
    private SQLException error;

    /**
     * constructor
     */
    UALTQueryHistory() {
        this(null);
    }

    /**
     * constructor
     *
     * @param qh UALTQueryHistory
     */
    private UALTQueryHistory(UALTQueryHistory qh) {
        // A null argument builds an empty history. Otherwise every field is copied, and qh's
        // entries go into a new list, so later adds or removals on either list leave the other
        // alone.
        if (qh == null) {
            this.queries = new ArrayList<>();
            this.unnamedPortalSeq = 0;
            this.totalStatement = 0;
            this.error = null;
            this.ltxid = null;
            this.estimatedSize = 0;
        } else {
            this.queries = new ArrayList<>(qh.queries);
            this.unnamedPortalSeq = qh.unnamedPortalSeq;
            this.error = qh.error;
            this.ltxid = qh.ltxid;
            this.totalStatement = qh.totalStatement;
            this.estimatedSize = qh.estimatedSize;
        }
    }

    /**
     * get size
     *
     * @return int
     */
    int size() {
        return queries.size();
    }

    /**
     * get TotalStatement
     *
     * @return int
     */
    public int getTotalStatement() {
        return totalStatement;
    }

    /**
     * get estimated size in byte
     *
     * @return the estimated size of the recorded queries
     */
    public long getEstimatedSize() {
        return estimatedSize;
    }

    /**
     * get Ltxid
     *
     * @return UALTLogicalTransactionId
     */
    UALTLogicalTransactionId getLtxid() {
        return ltxid;
    }

    /**
     * set Ltxid
     *
     * @param ltxid UALTLogicalTransactionId
     */
    void setLtxid(UALTLogicalTransactionId ltxid) {
        // Allows one id per history between clears; a second set without clear() is rejected by
        // the assert when assertions are on.
        assert this.ltxid == null;
        this.ltxid = ltxid;
    }

    /**
     * get last n query
     *
     * @param n int
     * @return UALTQueryHistory.QueryExt
     */
    QueryExt getLastNQuery(int n) {
        // return null if not exist, whereas not illegal arguments exception
        if (queries.size() < n) {
            // Returns null when the history is shorter than n, instead of throwing.
            return null;
        }
        // n counts back from the end. Example: with 3 entries, n = 1 reads index 2, n = 3 reads
        // index 0, and n = 4 was already turned away above.
        return queries.get(queries.size() - n);
    }

    /**
     * get last query
     *
     * @return UALTQueryHistory.QueryExt
     */
    QueryExt getLastQuery() {
        return getLastNQuery(1);
    }

    /**
     * Checked on the high side only: an index at or past the end gives null, while a negative one
     * is caught only by the assert.
     */
    QueryExt get(int i) {
        assert i >= 0;
        if (i >= queries.size()) {
            return null;
        }
        return queries.get(i);
    }

    /**
     * remove last query
     *
     * @return UALTQueryHistory.QueryExt
     */
    QueryExt removeLastQuery() {
        if (queries.isEmpty()) {
            return null;
        }
        QueryExt ret = queries.remove(queries.size() - 1);
        // Both totals drop by the removed entry's own values, so they keep matching the remaining
        // list.
        totalStatement -= ret.getStatements();
        estimatedSize -= ret.estimatedSize;
        return ret;
    }

    /**
     * clear
     *
     * @return UALTQueryHistory
     */
    UALTQueryHistory clear() {
        // The copy is taken before the reset, so the caller keeps the finished entries, error and
        // ltxid while this object starts empty.
        UALTQueryHistory ret = new UALTQueryHistory(this);
        queries.clear();
        this.error = null;
        this.ltxid = null;
        this.totalStatement = 0;
        this.estimatedSize = 0;
        return ret;
    }

    int getUnnamedPortalSeq() {
        return unnamedPortalSeq;
    }

    void setUnnamedPortalSeq(int unnamedPortalSeq) {
        // The sequence may only stay the same or grow, which the assert checks when assertions are
        // on.
        assert this.unnamedPortalSeq <= unnamedPortalSeq;
        this.unnamedPortalSeq = unnamedPortalSeq;
    }

    /**
     * get error exception
     *
     * @return the error
     */
    public SQLException getError() {
        return error;
    }

    /**
     * set error
     *
     * @param error the error to set
     */
    public void setError(SQLException error) {
        this.error = error;
    }

    /**
     * Totals are updated before the add, and the same entry is returned so the caller can keep
     * configuring it.
     */
    QueryExt appendQuery(QueryExt query) {
        totalStatement += query.getStatements();
        estimatedSize += query.getEstimatedSize();
        queries.add(query);
        return query;
    }

    void updateLastQueryArgs(int flags, int maxRows, int fetchSize, Object params) {
        // After an error is recorded, the last entry's arguments are left as they were.
        if (error != null) {
            return;
        }
        QueryExt queryExt = getLastQuery();
        if (queryExt == null) {
            return;
        }
        // setQueryArgs grows the entry's own estimate; only that growth is added here, so the
        // total still equals the sum of the entries. Example: 190 before and 230 after adds 40.
        long before = queryExt.getEstimatedSize();
        queryExt.setQueryArgs(flags, maxRows, fetchSize, params);
        estimatedSize += queryExt.getEstimatedSize() - before;
    }

    boolean isEmpty() {
        return queries.isEmpty();
    }

    /**
     * Walks current entry by entry and pairs each non-SYNC entry with the next non-SYNC entry of
     * this history. A pair prints [=] when equal, otherwise [x] with both entries shown. The first
     * current entry with no history counterpart is marked as replaying. SQL text is masked before
     * it is printed.
     */
    String diff(UALTQueryHistory current) {
        int i = 0;
        StringBuilder sb = new StringBuilder("diff begin").append(System.lineSeparator());
        sb.append("history").append(" ltxid: ").append(ltxid).append(System.lineSeparator());
        sb.append("current").append(" ltxid: ").append(current.ltxid).append(System.lineSeparator());
        for (QueryExt queryExt : current) {
            // An array entry has no single query and prints as <empty>.
            String queryContent = queryExt.query == null ? "<empty>" :
                    SqlConverter.maskSql(queryExt.query.getNativeSql());
            // SYNC entries of current are skipped without advancing i, so they consume no history
            // entry.
            if ("SYNC".equals(queryContent)) {
                continue;
            }
            sb.append(queryContent);
            // skip SYNC entries in the history
            for (Query query; i < queries.size() && (query = queries.get(i).getQuery()) != null &&
                    "SYNC".equals(query.getNativeSql()); i++) {
            }
            // Example: history [A, SYNC, B] and current [A, B, C]. A pairs with index 0; i then
            // skips SYNC so B pairs with index 2; C finds i == 3 == size and is marked as
            // replaying.
            if (i < queries.size()) {
                if (queries.get(i).equals(queryExt)) {
                    sb.append(" [=] ").append(System.lineSeparator());
                } else {
                    sb.append(" [x] history[").append(queries.get(i)).append(']').append(System.lineSeparator());
                    sb.append("current[").append(queryExt).append(']').append(System.lineSeparator());
                }
            } else if (i == queries.size()) {
                sb.append(" [x] history[null], ")
                        .append("current[").append(queryExt).append("] replaying").append(System.lineSeparator());
            } else {
                // Reached once i has run past the end, that is, for the second and later unmatched
                // current entries.
                sb.append(" [x] history[null], current[").append(queryExt).append(']').append(System.lineSeparator());
            }
            // Moves past the history entry just used, or further past the end, ready for the next
            // current entry.
            i++;
        }
        sb.append("diff end").append(System.lineSeparator());
        return sb.toString();
    }

    @Override
    public String toString() {
        // The statement and size totals are not printed.
        return "QueryHistory{" + "queries=" + queries + ", ltxid=" + ltxid + ", error='" + error + '\'' +
                ", unnamedPortalSeq=" + unnamedPortalSeq + '}';
    }

    @Override
    public Iterator<QueryExt> iterator() {
        // Iterates the live list, in append order.
        return queries.iterator();
    }

    /**
     * One recorded step. A single-query entry has query set and queries null, and an array entry
     * the reverse. A batchNum above 0 marks a batch whose params hold one parameter list per
     * execution.
     */
    static class QueryExt {
        private final Query query;
        private final Query[] queries;
        private final Portal portal;
        /**
         * Set together with recentReceivedPacketTypes through setChecksum. equals compares it, so
         * two runs of a step match only with the same checksum.
         */
        private long checksum;
        /**
         * Packs packet-type bytes one per byte; the scans in isReceivedCZ and toString stop once
         * the shifted value is no longer positive.
         */
        private long recentReceivedPacketTypes;
        private final int batchNum;
        private Object params;
        private int maxRows;
        private int fetchSize;
        private int flags;

        private boolean isFetch;

        /**
         * Written at most once; see setSnapshot.
         */
        private byte[] snapshot;
        private long estimatedSize;
        /**
         * Compared in equals, so a replayed streaming step matches only after the same number of
         * fetches.
         */
        private int streamingFetchCnt;

        // the index of main query
        private int mainQueryIndex;

        private boolean isUserCalledReleaseMemory;

        QueryExt(Query query, Portal portal, int mainQueryIndex) {
            this.query = query;
            this.queries = null;
            this.portal = portal;
            this.batchNum = 0;
            if (query != null) {
                // The guess is two bytes per SQL character plus a fixed 150, so a 20-character
                // query gives 190. A null query leaves the estimate at 0, and parameters are added
                // later by setQueryArgs.
                this.estimatedSize = query.getNativeSql().length() * 2L + 150L;
            }
            this.mainQueryIndex = mainQueryIndex;
        }

        QueryExt(Query[] queries) {
            this.query = null;
            this.queries = queries;
            this.portal = null;
            this.batchNum = 0;
            // Sums the same per-query guess, so three 20-character queries give 570.
            for (int i = 0; i < queries.length; ++i) {
                estimatedSize += queries[i].getNativeSql().length() * 2L + 150L;
            }
            this.mainQueryIndex = -1;
        }

        QueryExt(Query query, Portal portal, ParameterList[] parameterLists, int batchNum,
                 int flags, int mainQueryIndex) {
            this.query = query;
            this.queries = null;
            this.portal = portal;
            this.params = parameterLists;
            this.batchNum = batchNum;
            this.flags = flags;
            // batchNum must equal the number of parameter lists and be at least 1, which makes
            // isBatchingQuery true and getStatements return batchNum.
            assert batchNum == parameterLists.length;
            assert batchNum >= 1;

            this.estimatedSize = this.query.getNativeSql().length() * 2L + 150L;
            for (int i = 0; i < parameterLists.length; ++i) {
                // Only V3ParameterList instances add to the estimate; other lists add nothing.
                if (parameterLists[i] instanceof V3ParameterList) {
                    estimatedSize += ((V3ParameterList) parameterLists[i]).estimatedSize();
                }
            }
            this.mainQueryIndex = mainQueryIndex;
        }

        void setQueryArgs(int flags, int maxRows, int fetchSize, Object params) {
            this.flags = flags;
            this.maxRows = maxRows;
            this.fetchSize = fetchSize;
            this.params = params;
            // params may be one V3ParameterList or an array of them. Anything else is stored but
            // adds nothing to the estimate.
            if (params instanceof V3ParameterList) {
                estimatedSize += ((V3ParameterList) params).estimatedSize();
            } else if (params instanceof V3ParameterList[]) {
                for (int i = 0; i < ((V3ParameterList[]) params).length; ++i) {
                    estimatedSize += ((V3ParameterList[]) params)[i].estimatedSize();
                }
            }
        }

        boolean isSameQuery(Query other) {
            // Compares by reference, not by SQL text.
            return query == other;
        }

        /**
         * @return the query
         */
        public Query getQuery() {
            return query;
        }

        /**
         * @return the queries
         */
        public Query[] getQueries() {
            return queries;
        }

        /**
         * @return the portal
         */
        public Portal getPortal() {
            return portal;
        }

        /**
         * @return the params
         */
        public Object getParams() {
            return params;
        }

        /**
         * @return the flags
         */
        public int getFlags() {
            return flags;
        }

        /**
         * @return the fetchSize
         */
        public int getFetchSize() {
            return fetchSize;
        }

        /**
         * @param fetchSize fetchSize
         */
        public void setFetchSize(int fetchSize) {
            this.fetchSize = fetchSize;
        }

        /**
         * @return the maxRows
         */
        public int getMaxRows() {
            return maxRows;
        }

        /**
         * @return the checksum
         */
        public long getChecksum() {
            return checksum;
        }

        /**
         * @param checksum checkSum
         * @param recentReceivedPacketTypes recentReceivedPacketTypes
         */
        void setChecksum(long checksum, long recentReceivedPacketTypes) {
            this.checksum = checksum;
            this.recentReceivedPacketTypes = recentReceivedPacketTypes;
        }

        /**
         * @return isUserCalledReleaseMemory
         */
        public boolean isUserCalledReleaseMemory() {
            return isUserCalledReleaseMemory;
        }

        /**
         * @param isUserCalledReleaseMemory Set isUserCalledReleaseMemory param
         */
        public void setUserCalledReleaseMemory(boolean isUserCalledReleaseMemory) {
            this.isUserCalledReleaseMemory = isUserCalledReleaseMemory;
        }

        /**
         * @return isFetch
         */
        public boolean isFetch() {
            return isFetch;
        }

        /**
         * @param isFetch Set isFetch param
         */
        public void setFetch(boolean isFetch) {
            this.isFetch = isFetch;
        }

        public boolean isDescribeOnly() {
            return (flags & 0x20) != 0;
        }

        /**
         * @param snapshot Set snapshot param
         */
        public void setSnapshot(byte[] snapshot) {
            // The first snapshot kept wins; later calls change nothing.
            if (this.snapshot != null) {
                return;
            }
            this.snapshot = snapshot;
        }

        /**
         * get snapshot
         *
         * @return byte []
         */
        public byte[] getSnapshot() {
            return snapshot;
        }

        boolean isBatchingQuery() {
            return batchNum > 0;
        }

        boolean isStreamingQuery() {
            // A fetch entry is never streaming, whatever its fetchSize.
            return !isFetch && fetchSize == Integer.MIN_VALUE;
        }

        void incStreamingFetchCnt() {
            ++streamingFetchCnt;
        }

        int getStreamingFetchCnt() {
            return streamingFetchCnt;
        }

        boolean isReceivedCZ() {
            // recentReceivedPacketTypes packs type bytes, one per byte; each whole byte is compared
            // with 'C' and 'Z'.
            for (long packetTypes = recentReceivedPacketTypes; packetTypes > 0; packetTypes >>= 8) {
                // Example: 0x4344 checks 0x44 ('D') first, then 0x43 ('C'), and returns true.
                if ((packetTypes & 0xFF) == 'C' || (packetTypes & 0xFF) == 'Z') {
                    return true;
                }
            }
            return false;
        }

        public long getEstimatedSize() {
            return estimatedSize;
        }

        int getMainQueryIndex() {
            return mainQueryIndex;
        }

        int getStatements() {
            // Weight for the running total: a batch counts batchNum, a single SYNC query 0, any
            // other single query 1, and an array entry its length. Example: a batch of 5 counts 5.
            if (isBatchingQuery()) {
                return batchNum;
            } else if (query != null) {
                return "SYNC".equals(query.getNativeSql()) ? 0 : 1;
            } else {
                return this.queries.length;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            QueryExt queryExt = (QueryExt) o;
            // Compares the execution facts recorded for a step; query and queries are compared by
            // reference. snapshot, params, recentReceivedPacketTypes and estimatedSize are not
            // compared.
            if (checksum != queryExt.checksum) {
                return false;
            }
            if (batchNum != queryExt.batchNum) {
                return false;
            }
            if (maxRows != queryExt.maxRows) {
                return false;
            }
            if (fetchSize != queryExt.fetchSize) {
                return false;
            }
            if (flags != queryExt.flags) {
                return false;
            }
            if (streamingFetchCnt != queryExt.streamingFetchCnt) {
                return false;
            }
            // If this entry has no portal, the other's portal is not examined. If it has one, the
            // other must have one too, and the names must match unless this portal's name is null.
            if (portal != null && (queryExt.portal == null ||
                    (portal.getPortalName() != null && !portal.getPortalName().equals(queryExt.portal.getPortalName())))) {
                return false;
            }
            if (query != queryExt.query) {
                return false;
            }
            if (queries != queryExt.queries) {
                return false;
            }
            if (isUserCalledReleaseMemory != queryExt.isUserCalledReleaseMemory) {
                return false;
            }
            return isFetch == queryExt.isFetch;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Rebuilds the packed packet types as characters, most significant non-zero byte
            // first.
            for (long packetTypes = recentReceivedPacketTypes; packetTypes > 0; packetTypes >>= 8) {
                builder.insert(0, (char) (packetTypes & 0xFF));
            }
            String statementName = "<unknown>";
            // Only a SimpleQuery supplies a statement name; every other entry prints <unknown>.
            if (query != null && query instanceof SimpleQuery) {
                statementName = ((SimpleQuery) query).getStatementName();
            }
            return "QueryExt{" +
                    "query=" + SqlConverter.maskSql(query == null ? "<empty>" : query.getNativeSql()) +
                    ", checksum=" + checksum +
                    ", recentReceivedPacketTypes=" + builder +
                    ", isUserCalledReleaseMemory=" + isUserCalledReleaseMemory +
                    ", batchNum=" + batchNum + ", params=" + params +
                    ", maxRows=" + maxRows + ", fetchSize=" + fetchSize +
                    ", flags=" + flags + ", portalName='" +
                    (portal == null ? "null" : portal.getPortalName()) + '\'' +
                    ", statementName='" + statementName + '\'' +
                    ", isFetch=" + isFetch +
                    ", snapshot=" + (snapshot == null ? "<null>" : Arrays.toString(snapshot)) +
                    ", streamingFetchCnt=" + streamingFetchCnt +
                    '}';
        }

    }
}
