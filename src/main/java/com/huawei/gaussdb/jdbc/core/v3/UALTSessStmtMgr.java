/*
 * Collects the statements reported during each query into an in-progress list and, once the query
 * completes, folds them into a long-lived replay list from which redundant work has been pruned.
 * mergeSessStmts drives the pipeline. First, transaction blocks in the in-progress list are
 * analysed so that BEGIN, COMMIT, ROLLBACK, savepoints and SET LOCAL statements with no lasting
 * effect are disabled. Then surviving statements are appended to the replay list, RESET ALL and
 * superseded GUC settings are pruned, and the list is compacted. Passes never remove statements;
 * they only flag them through disableReplay or setIsFinalValid, so stored indices stay valid until
 * the final compaction.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class UALTSessStmtMgr {
    private static Log LOGGER = Logger.getLogger(UALTSessStmtMgr.class.getName());

    /**
     * Statements kept for replay. It is not final because compaction swaps in a new list, so a
     * list obtained earlier from getReplaySessStmts stops reflecting later merges once that
     * happens.
     */
    private ArrayList<UALTSessionStmt> replaySessStmts;
    /**
     * Statements of the query now running, in report order. mergeSessStmts empties it after
     * copying, and clearInProgressSessStmts empties it without merging.
     */
    private final ArrayList<UALTSessionStmt> inProgressSessStmts;

    public UALTSessStmtMgr() {
        replaySessStmts = new ArrayList<UALTSessionStmt>();
        inProgressSessStmts = new ArrayList<UALTSessionStmt>();
    }

    /**
     * Returns the live list rather than a copy, so callers see later flag changes until compaction
     * replaces it.
     */
    public ArrayList<UALTSessionStmt> getReplaySessStmts() {
        return this.replaySessStmts;
    }

    void clearInProgressSessStmts() {
        inProgressSessStmts.clear();
    }

    public void addStmt(UALTSessionStmt stmt) {
        inProgressSessStmts.add(stmt);
    }

    public void addStmt(short reportCmdType, short reportFlag, String reportObjId,
            String reportSql) {
        UALTSessionStmt stmt = new UALTSessionStmt(reportCmdType, reportFlag, reportObjId,
                reportSql);
        addStmt(stmt);
    }

    public void addCommit() {
        // supplement a commit sql after the query with AutoCommit enabled
        if (!inProgressSessStmts.isEmpty()) {
            UALTSessionStmt lastStmt = inProgressSessStmts.get(inProgressSessStmts.size() - 1);
            // Only the final reported statement is checked; if it is already COMMIT or ROLLBACK,
            // no second terminator is added.
            if (!lastStmt.isXactEndStmt()) {
                // The supplemented commit carries no flags and an empty object id, so
                // tryRemoveXactCtlStmt treats it like a reported COMMIT.
                UALTSessionStmt endStmt = new UALTSessionStmt(UALTSessionStmt.UALT_STMT_TYPE_COMMIT, (short) 0, "", "commit");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("supplementing sql to inProgressSessStmts: " + endStmt);
                }
                inProgressSessStmts.add(endStmt);
            }
        }
    }

    /**
     * Remove BEGIN, COMMIT and ROLLBACK from a transaction block
     *
     * @throws UALTReplayException if a savepoint cannot be resolved
     */
    private void tryRemoveXactCtlStmt() throws UALTReplayException {
        // -1 means no block is open; otherwise it holds the index of the open block's first
        // statement.
        int xactBeginIndex = -1;
        boolean isXactBlock = false;
        for (int i = 0; i < inProgressSessStmts.size(); ++i) {
            UALTSessionStmt curSessionStmt = inProgressSessStmts.get(i);
            // Start of a new block: remember its first statement.
            if (xactBeginIndex == -1) {
                xactBeginIndex = i;
                // Only a block opened by BEGIN spans several statements; any other statement forms
                // a block of its own and closes it at once below.
                if (curSessionStmt.isXactBeginStmt()) {
                    isXactBlock = true;
                }
            }
            if (!isXactBlock) {
                // No BEGIN precedes this COMMIT or ROLLBACK in the list, as with the one addCommit
                // appends, so it is dropped from replay.
                if (curSessionStmt.isXactEndStmt()) {
                    curSessionStmt.disableReplay();
                }
            } else if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_COMMIT) {
                // The block spans xactBeginIndex to i inclusive; for example, BEGIN at 2 and
                // COMMIT at 5 cover indices 2 to 5.
                removeCommitControlStmt(inProgressSessStmts, xactBeginIndex, i);
            } else if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_ROLLBACK) {
                removeRollbackControlStmt(inProgressSessStmts, xactBeginIndex, i);
            } else {
                // Still inside the block, so scanning continues without resetting state; a block
                // whose end never arrives is left untouched.
                continue;
            }

            // the end of a transaction block, start to process next block.
            xactBeginIndex = -1;
            isXactBlock = false;
        }
    }

    /**
     * To merge all GUC settings in the global transaction level and dependent stmts in a local transaction level
     * @param newCommandStartIndex index of the first newly added statement in the replay list
     */
    private void mergeAllGucSettings(int newCommandStartIndex) {
        // Maps a GUC name to the index of its latest final-valid SET seen since the last
        // GUC-dependent command.
        HashMap<String, Integer> latestGucSettings = new HashMap<String, Integer>();
        // -2 means the older part of the list has not been searched yet.
        // findLatestGucDependentCommand returns -1 when it finds nothing, and merges then start at
        // index 0.
        int latestGucDependentCmd = -2;
        for (int i = newCommandStartIndex; i < replaySessStmts.size(); i++) {
            UALTSessionStmt curSessStmt = replaySessStmts.get(i);
            if (curSessStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC && curSessStmt.isFinalValid()) {
                latestGucSettings.put(curSessStmt.objId, i);
            } else if ((curSessStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_DEPEND_GUC) != 0
                && curSessStmt.isFinalValid()) {
                // With no pending SETs there is nothing to merge, only the dependent command's
                // position to remember.
                if (latestGucSettings.isEmpty()) {
                    // Mark the Guc dependent command
                    latestGucDependentCmd = i;
                } else {
                    // Merge latest GUC and dependent commands
                    if (latestGucDependentCmd == -2) {
                        // Searched lazily, at most once, over the statements already in the replay
                        // list before this merge; with 4 old statements the range is 0 to 3.
                        latestGucDependentCmd = findLatestGucDependentCommand(replaySessStmts, 0, newCommandStartIndex - 1);
                    }
                    // Earlier SETs of a name are redundant only up to the dependent command that
                    // still needs them. For example, SET a at 6, SET a at 8, a dependent command
                    // at 9 and a previous one at 3 give a range of 4 to 8, which disables index 6
                    // and keeps 8.
                    mergeGucSettings(replaySessStmts, latestGucDependentCmd + 1, i - 1, latestGucSettings);
                    // Mark the new Guc dependent command
                    latestGucDependentCmd = i;
                    // A fresh window starts after this command, so SETs before it are never merged
                    // against later ones.
                    latestGucSettings.clear();
                }
            }
        }

        // Process the remained guc setting
        if (!latestGucSettings.isEmpty()) {
            if (latestGucDependentCmd == -2) {
                latestGucDependentCmd = findLatestGucDependentCommand(replaySessStmts, 0, newCommandStartIndex - 1);
            }
            // Trailing SETs with no later dependent command are merged up to the end of the list.
            mergeGucSettings(replaySessStmts, latestGucDependentCmd + 1, replaySessStmts.size() - 1, latestGucSettings);
        }
    }

    /**
     * Update message of replay stack after query completed. 
     * 1. Remove begin-commit/rollback combination block. 
     * 2. Remove discarded statement; 
     * 3. Aggregate GUC statements. 
     * 4. Optimize stack. If discarded statement is measure in multi, replay stack will be reconstructed.
     * @throws UALTReplayException if a savepoint cannot be resolved
     */
    public void mergeSessStmts() throws UALTReplayException {
        if (inProgressSessStmts.isEmpty()) {
            return;
        }

        // Runs on the in-progress list before copying, so statements it disables never reach the
        // replay list.
        tryRemoveXactCtlStmt();

        // First index of this query's statements in the replay list, used to restrict the GUC
        // passes below.
        int newCommandStartIndex = replaySessStmts.size();
        // Copy the session statements to global replay repository
        for (int i = 0; i < inProgressSessStmts.size(); i++) {
            UALTSessionStmt curSessStmt = inProgressSessStmts.get(i);
            // Only statements still marked for replay are copied; disabled ones are discarded
            // here.
            if (curSessStmt.shouldReplay) {
                replaySessStmts.add(curSessStmt);
            }
        }
        inProgressSessStmts.clear();

        // Process reset all and set guc in transaction-level.
        for (int i = newCommandStartIndex; i < replaySessStmts.size(); i++) {
            UALTSessionStmt curSessStmt = replaySessStmts.get(i);

            // If a RESET ALL stmt doesn't depend on previous statements, it can be removed.
            if (curSessStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RESET_ALL && curSessStmt.isFinalValid()) {
                // Checks every earlier replay statement, old and new. A true result means no SET
                // before the RESET ALL has to be kept, so the RESET ALL itself is redundant too.
                if (resetAllGuc(replaySessStmts, 0, i - 1)) {
                    curSessStmt.disableReplay();
                }
            }
        }

        // Runs after the RESET ALL pass, so SETs that pass disabled are no longer final-valid and
        // are ignored.
        mergeAllGucSettings(newCommandStartIndex);

        // Optimize: if most of stmts is invalid, re-construct the list to reduce the memory occupation.
        reconstructTacSessionStmts();
    }

    /**
     * Handles a RELEASE SAVEPOINT at releaseIndex by asking the stack for the savepoint's index.
     * If no ROLLBACK TO SAVEPOINT is still replayable between that index and the release, it
     * disables every replayable SAVEPOINT in that range together with the release and returns
     * true. Otherwise it changes nothing and returns false. It throws UALTReplayException when the
     * returned index falls before xactBeginIndex.
     */
    private boolean processReleaseSavepointStmt(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex,
            int releaseIndex, UALTSavepointStack savepointStack) throws UALTReplayException {
        UALTSessionStmt releaseStmt = inputStmts.get(releaseIndex);
        int targetSavepointIndex = savepointStack.releaseSavepoint(releaseStmt.objId);
        if (targetSavepointIndex < xactBeginIndex) {
            LOGGER.fatal("invalid savepoint name to release: " + releaseStmt.objId);
            throw new UALTReplayException("cannot release the specified savepoint " + releaseStmt.objId, false);
        }
        // Statements are collected first and disabled only after the scan, so an early return
        // leaves every statement untouched.
        ArrayList<UALTSessionStmt> invalidStmts = new ArrayList<UALTSessionStmt>();

        // Scans backwards down to and including the savepoint itself, so SAVEPOINTs created after
        // it are dropped as well.
        for (int i = releaseIndex - 1; i >= targetSavepointIndex; i--) {
            UALTSessionStmt curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RESTORE_SAVEPOINT) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("cannot remove release savepoint because there is a rollback savepoint operation left");
                }
                return false;
            }
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SAVEPOINT) {
                invalidStmts.add(curSessionStmt);
            }
        }
        for (int i = 0; i < invalidStmts.size(); i++) {
            UALTSessionStmt curSessionStmt = invalidStmts.get(i);
            curSessionStmt.disableReplay();
        }
        releaseStmt.disableReplay();
        return true;

    }

    /**
     * Handles a ROLLBACK TO SAVEPOINT at rollbackIndex, walking back to just after the savepoint,
     * which stays. Statements later than the last one that survives a rollback are disabled, while
     * earlier ones stay replayable but are marked not final-valid. It returns true, and disables
     * the rollback statement, only when no surviving statement exists. It throws
     * UALTReplayException when the stack's index falls before xactBeginIndex.
     */
    private boolean processRollbackSavepointStmt(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex,
            int rollbackIndex, UALTSavepointStack savepointStack) throws UALTReplayException {
        UALTSessionStmt rollbackStmt = inputStmts.get(rollbackIndex);
        int targetSavepointIndex = savepointStack.rollbackSavepoint(rollbackStmt.objId);
        if (targetSavepointIndex < xactBeginIndex) {
            LOGGER.fatal("invalid savepoint name to rollback: " + rollbackStmt.objId);
            throw new UALTReplayException("cannot rollback the specified savepoint " + rollbackStmt.objId, false);
        }
        boolean hasNonRollbackStmt = false;

        for (int i = rollbackIndex - 1; i > targetSavepointIndex; i--) {
            UALTSessionStmt curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }
            // Savepoint control statements and those flagged NOT_ROLLBACK survive the rollback, so
            // they and everything before them must still be replayed.
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RESTORE_SAVEPOINT
                    || curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RELEASE_SAVEPOINT
                    || ((curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_NOT_ROLLBACK) != 0)) {
                hasNonRollbackStmt = true;
                continue;
            }
            if (hasNonRollbackStmt) {
                // For example, with statements at 3, 4 and 5 where 4 is NOT_ROLLBACK, 5 is
                // disabled, 4 is kept, and 3 is kept but no longer final-valid.
                curSessionStmt.setIsFinalValid(false);
            } else {
                curSessionStmt.disableReplay();
            }
        }
        if (!hasNonRollbackStmt) {
            rollbackStmt.disableReplay();
        }
        return !hasNonRollbackStmt;
    }

    /**
     * Process the savepoint related stmts in a transaction block ending with commit
     * @param inputStmts statements to process
     * @param xactBeginIndex index of the first statement of the block
     * @param xactEndIndex index of the last statement of the block
     * @return true if savepoint statements must be kept
     * @throws UALTReplayException if a savepoint cannot be resolved
     */
    private boolean processSavepointForCommit(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex,
            int xactEndIndex) throws UALTReplayException {
        // Created fresh for each block, so savepoint names resolve only against SAVEPOINTs seen
        // earlier in this block.
        UALTSavepointStack savepoints = new UALTSavepointStack();
        boolean shouldReserveSavepoint = false;
        UALTSessionStmt curSessionStmt;

        for (int i = xactBeginIndex; i <= xactEndIndex; i++) {
            curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SAVEPOINT) {
                // Registered before the checks below so that a later RELEASE or ROLLBACK TO in the
                // same block can find it.
                savepoints.addSavepoint(i, curSessionStmt.objId);
            }
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC
                    && (curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_LOCAL_LEVEL) != 0
                    && curSessionStmt.isFinalValid()) {
                // A SET LOCAL lasts only until the commit, so its value is no longer the session's
                // final one, though it stays replayable for now.
                curSessionStmt.setIsFinalValid(false);
            } else if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RELEASE_SAVEPOINT) {
                // One savepoint statement that cannot be removed forces the whole block to be
                // kept, but the remaining ones are still processed.
                if (!processReleaseSavepointStmt(inputStmts, xactBeginIndex, i, savepoints)) {
                    shouldReserveSavepoint = true;
                }
            } else if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_RESTORE_SAVEPOINT) {
                if (!processRollbackSavepointStmt(inputStmts, xactBeginIndex, i, savepoints)) {
                    shouldReserveSavepoint = true;
                }
            }
        }
        return shouldReserveSavepoint;
    }

    /**
     * Prunes a BEGIN..COMMIT block. It returns false and leaves control statements in place when
     * savepoints must be kept, or when a SET LOCAL marked DEPENDED_BY_OTHER meets a GUC-dependent
     * statement in the same block. Otherwise it disables the BEGIN, COMMIT, SAVEPOINT and SET
     * LOCAL statements, keeps the others replayable, and returns true.
     */
    private boolean removeCommitControlStmt(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex, int xactEndIndex)
            throws UALTReplayException {
        UALTSessionStmt curSessionStmt;
        boolean hasLocalDependencySet;
        boolean hasGucDependentStmt;

        boolean shouldReserveSavepoint = processSavepointForCommit(inputStmts, xactBeginIndex, xactEndIndex);
        if (shouldReserveSavepoint) {
            return false;
        }

        // Scenario: set local a -> use nextval('seq') -> set currval. For this case, 
        // we cannot disable the ‘use nextval('seq')’
        hasLocalDependencySet = false;
        hasGucDependentStmt = false;
        for (int i = xactBeginIndex; i <= xactEndIndex; i++) {
            curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }
            // Both flags must be set: masking with LOCAL_LEVEL|DEPENDED_BY_OTHER (1|8 = 9) and
            // comparing with 9 rejects a SET that carries only one of them.
            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC
                    && (curSessionStmt.flags & (UALTSessionStmt.UALT_STMT_FLAG_LOCAL_LEVEL
                    | UALTSessionStmt.UALT_STMT_FLAG_DEPENDED_BY_OTHER)) == (
                    UALTSessionStmt.UALT_STMT_FLAG_LOCAL_LEVEL
                        | UALTSessionStmt.UALT_STMT_FLAG_DEPENDED_BY_OTHER)) {
                hasLocalDependencySet = true;
            } else if ((curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_DEPEND_GUC) != 0) {
                hasGucDependentStmt = true;
            }
        }
        if (hasLocalDependencySet && hasGucDependentStmt) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("skip commit control block stmt with local set and dependent stmt");
            }
            return false;
        }
        for (int i = xactBeginIndex; i <= xactEndIndex; i++) {
            curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }

            boolean isXactControlStmt = (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_BEGIN
                    || curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_COMMIT
                    || curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SAVEPOINT
                    || (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC
                    && (curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_LOCAL_LEVEL) != 0));

            if (isXactControlStmt) {
                curSessionStmt.disableReplay();
            }
        }
        return true;
    }

    /**
     * Prunes a BEGIN..ROLLBACK block by scanning its inner statements backwards. Those after the
     * last NOT_ROLLBACK statement are disabled, earlier ones are kept but marked not final-valid,
     * and NOT_ROLLBACK statements are left as they are. Only when none is flagged NOT_ROLLBACK are
     * BEGIN and ROLLBACK disabled too, so the whole block disappears.
     */
    private void removeRollbackControlStmt(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex,
            int xactEndIndex) {
        boolean hasNonRollback = false;
        for (int i = xactEndIndex - 1; i > xactBeginIndex; i--) {
            UALTSessionStmt curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }

            if ((curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_NOT_ROLLBACK) != 0) {
                hasNonRollback = true;
                continue;
            }

            if (hasNonRollback) {
                curSessionStmt.setIsFinalValid(false);
            } else {
                curSessionStmt.disableReplay();
            }
        }

        if (!hasNonRollback) { // every SQL is rollback stmt.
            inputStmts.get(xactBeginIndex).disableReplay();
            inputStmts.get(xactEndIndex).disableReplay();
        }
    }

    /**
     * If too many statements are disabled for replay, reconstruct the replay stack to reduce the memory
     * occupation.
     */
    void reconstructTacSessionStmts() {
        UALTSessionStmt curSessionStmt;
        int invalidCount = 0;
        for (int i = 0; i < replaySessStmts.size(); ++i) {
            curSessionStmt = replaySessStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                invalidCount++;
            }
        }
        // Compacts only when strictly more than 20 percent are disabled, using integer division: 3
        // of 10 gives 30 and compacts, while 2 of 10 gives 20 and does not. The invalidCount > 0
        // test also keeps an empty list from reaching the division.
        if (invalidCount > 0 && invalidCount * 100 / replaySessStmts.size() > 20) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("reconstructing with stmt count: " + invalidCount + "/" + replaySessStmts.size());
            }
            ArrayList<UALTSessionStmt> tmpStmts = new ArrayList<UALTSessionStmt>();
            for (int i = 0; i < replaySessStmts.size(); ++i) {
                curSessionStmt = replaySessStmts.get(i);
                if (!curSessionStmt.shouldReplay) {
                    continue;
                }
                tmpStmts.add(curSessionStmt);
            }
            // Swapping in a new list shifts indices, so this must run after every index-based
            // pass.
            replaySessStmts = tmpStmts;
        }
    }

    /**
     * Disables each replayable SET in cmdBeginIndex..cmdEndIndex whose name maps to a later index
     * in latestGucSettings. A name missing from the map compares i with itself and is kept, as is
     * the SET at the mapped index.
     */
    void mergeGucSettings(ArrayList<UALTSessionStmt> inputStmts, int cmdBeginIndex, int cmdEndIndex,
            HashMap<String, Integer> latestGucSettings) {
        Integer t;
        for (int i = cmdBeginIndex; i <= cmdEndIndex; i++) {
            UALTSessionStmt curSessionStmt = inputStmts.get(i);
            if (curSessionStmt.shouldReplay && curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC) {
                t = latestGucSettings.get(curSessionStmt.objId);
                if (i < (t == null ? i : t)) {
                    curSessionStmt.disableReplay();
                }
            }
        }
    }

    /**
     * Scans backwards and returns the highest index of a replayable DEPEND_GUC statement, or -1 if
     * there is none; an empty range such as 0..-1 returns -1 at once.
     */
    int findLatestGucDependentCommand(ArrayList<UALTSessionStmt> inputStmts, int cmdBeginIndex, int cmdEndIndex) {
        for (int i = cmdEndIndex; i >= cmdBeginIndex; i--) {
            UALTSessionStmt curSessionStmt = inputStmts.get(i);
            if (curSessionStmt.shouldReplay && (curSessionStmt.flags & UALTSessionStmt.UALT_STMT_FLAG_DEPEND_GUC) != 0) {
                return i;
            }
        }
        return -1; // no command depends on guc
    }

    /**
     * Whether all GUCs can be reset
     * 
     * @param inputStmts statements to process
     * @param xactBeginIndex index of the first statement to check
     * @param xactEndIndex index of the last statement to check
     * @return true if no GUC setting has to be kept
     */
    private boolean resetAllGuc(ArrayList<UALTSessionStmt> inputStmts, int xactBeginIndex, int xactEndIndex) {
        UALTSessionStmt curSessionStmt;
        boolean isAllCleared;
        int lastGucDependentCommandIndex;

        // All GUCs in a transaction level can be reset when no command depends on GUC
        lastGucDependentCommandIndex = findLatestGucDependentCommand(inputStmts, xactBeginIndex, xactEndIndex);
        isAllCleared = true; // assume has cleared all
        for (int i = xactBeginIndex; i <= xactEndIndex; i++) {
            curSessionStmt = inputStmts.get(i);
            if (!curSessionStmt.shouldReplay) {
                continue;
            }

            if (curSessionStmt.cmdType == UALTSessionStmt.UALT_STMT_TYPE_SET_GUC) {
                // SETs after the last dependent command are needed by nothing before the RESET
                // ALL, which overrides them, so they are dropped; with no dependent command the
                // index is -1 and every SET goes. For example, with SET a at 0, a dependent
                // command at 1 and SET b at 2, b is disabled, a is kept but not final-valid, and
                // false is returned.
                if (i > lastGucDependentCommandIndex) {
                    curSessionStmt.disableReplay(); // valid but no need to replay stmt, disable replay only
                } else {
                    // Kept for the dependent command, but no longer the final value once RESET ALL
                    // runs.
                    if (curSessionStmt.isFinalValid()) {
                        curSessionStmt.setIsFinalValid(false);
                    }
                    if (isAllCleared) {
                        isAllCleared = false;
                    }
                }
            }
        }
        return isAllCleared;
    }
}
