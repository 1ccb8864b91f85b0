/*
 * Describes one statement reported for replay: its command type, a bit set of flags, an object
 * name such as a GUC or savepoint name, and the SQL text. Two mutable flags record what merging
 * decided. A false shouldReplay drops the statement from replay. A false isFinalValid with
 * shouldReplay still true keeps it replayable but no longer counts it as the final value of its
 * setting.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.util.SqlConverter;

public class UALTSessionStmt {
    // command type
    public static final short UALT_STMT_TYPE_BEGIN = 0;
    public static final short UALT_STMT_TYPE_COMMIT = 1;
    public static final short UALT_STMT_TYPE_ROLLBACK = 2;
    public static final short UALT_STMT_TYPE_SAVEPOINT = 3;
    public static final short UALT_STMT_TYPE_RELEASE_SAVEPOINT = 4;
    public static final short UALT_STMT_TYPE_RESTORE_SAVEPOINT = 5;
    public static final short UALT_STMT_TYPE_COMMON = 16;
    public static final short UALT_STMT_TYPE_SET_GUC = 17;
    public static final short UALT_STMT_TYPE_RESET_ALL = 18;
    public static final short UALT_STMT_TYPE_MAX = 255;

    // command flag
    public static final short UALT_STMT_FLAG_LOCAL_LEVEL = 1;
    /**
     * Like LOCAL_LEVEL (1), each flag is a single bit, combined with OR and tested with a mask;
     * flags 5 means LOCAL_LEVEL plus DEPEND_GUC.
     */
    public static final short UALT_STMT_FLAG_NOT_ROLLBACK = 2;
    public static final short UALT_STMT_FLAG_DEPEND_GUC = 4;
    public static final short UALT_STMT_FLAG_DEPENDED_BY_OTHER = 8;
    public static final short UALT_STMT_FLAG_IS_DELETE = 16;

    // replay mode
    public static final int UALT_REPLAY_MODE_NEW_QUERY = 0;
    public static final int UALT_REPLAY_MODE_HISTORY_QUERY = 1;
    public static final int UALT_REPLAY_MODE_INTERRUPT_QUERY = 2;
    public static final int UALT_REPLAY_MODE_RECOVER_QUERY = 3;

    // replay report state
    public static final int UALT_REPORT_STATE_SESS_ROLL = 1;
    public static final int UALT_REPORT_STATE_SESS_NOROLL = 2;
    public static final int UALT_REPORT_STATE_XACT = 4;
    /**
     * Equals SESS_ROLL | SESS_NOROLL (1 | 2).
     */
    public static final int UALT_REPORT_STATE_SESS = 3;

    public final short cmdType; // command type
    public final short flags;   // command flag
    public final String objId;  // object id (such as guc name, savepoint name, etc)
    public final String rawStmt;  // sql statement

    boolean shouldReplay;  // statement valid flag. If replay is optimized, isFinalValid=false and shouldReplay=false

    // For UALT replay
    private boolean isFinalValid;    // if statement final value is valid with left set.

    UALTSessionStmt(short reportCmdType, short reportFlag, String reportObjId, String reportSql) {
        cmdType = reportCmdType;
        flags = reportFlag;
        objId = reportObjId;
        rawStmt = reportSql;

        // A new statement starts replayable and final-valid until merging decides otherwise.
        isFinalValid = true;
        shouldReplay = true;
    }

    boolean isXactBeginStmt() {
        return (cmdType == UALT_STMT_TYPE_BEGIN);
    }

    boolean isXactEndStmt() {
        return (cmdType == UALT_STMT_TYPE_COMMIT || cmdType == UALT_STMT_TYPE_ROLLBACK);
    }
    
    /**
     * Clears both flags together, so a dropped statement never counts as a final value.
     */
    void disableReplay() {
        isFinalValid = false;
        shouldReplay = false;
    }

    public boolean isFinalValid() {
        return isFinalValid;
    }

    public boolean isShouldReplay() {
        return shouldReplay;
    }

    public void setIsFinalValid(boolean isFinalValid) {
        this.isFinalValid = isFinalValid;
    }

    @Override
    public String toString() {
        // The SQL passes through SqlConverter.maskSql before it is printed or logged.
        return "isFinalValid: " + isFinalValid + " needReplay: " + shouldReplay +
            " cmdType: " + cmdType + " flags: " + flags + " objId: " + objId + " sql: " +
            SqlConverter.maskSql(rawStmt);
    }
}
