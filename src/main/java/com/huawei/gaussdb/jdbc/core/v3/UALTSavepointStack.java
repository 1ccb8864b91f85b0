/*
 * Pairs savepoint names with an index, newest last, so a rollback or release by name reports the
 * index stored for that savepoint. Names match case-insensitively, and the search runs from the
 * newest entry back. A rollback drops every newer savepoint but keeps the named one, while a
 * release drops the named one too. Both return -1 when nothing matches, and by then they have
 * emptied the stack.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import java.util.ArrayList;

/**
 * savepoint stack
 */
class UALTSavepointStack {
    private ArrayList<UALTSavepointStackElem> savepoints;

    /**
     * constructor
     */
    UALTSavepointStack() {
        this.savepoints = new ArrayList<>();
    }

    /**
     * SavepointStackElem
     */
    static class UALTSavepointStackElem {
        public final int index;
        public final String savepointName;

        /**
         * constructor
         *
         * @param index int
         * @param name  String
         */
        public UALTSavepointStackElem(int index, String name) {
            this.index = index;
            this.savepointName = name;
        }
    }

    void addSavepoint(int index, String name) {
        UALTSavepointStackElem elem = new UALTSavepointStackElem(index, name);
        savepoints.add(elem);
    }

    /**
     * Example: with stack [a@2, b@5, c@9], rollbackSavepoint("B") removes c and returns 5, leaving
     * [a, b].
     */
    int rollbackSavepoint(String name) {
        int targetIndex = -1;
        for (int i = savepoints.size() - 1; i >= 0; --i) {
            UALTSavepointStackElem curElem = savepoints.get(i);
            if (curElem.savepointName.equalsIgnoreCase(name)) {
                targetIndex = curElem.index;
                break;
            } else {
                savepoints.remove(i);
            }
        }
        return targetIndex;
    }

    /**
     * Example: with the same stack, releaseSavepoint("b") removes c and then b and returns 5,
     * leaving [a].
     */
    int releaseSavepoint(String name) {
        int targetIndex = -1;
        for (int i = savepoints.size() - 1; i >= 0; --i) {
            UALTSavepointStackElem curElem = savepoints.get(i);
            savepoints.remove(i);
            if (curElem.savepointName.equalsIgnoreCase(name)) {
                targetIndex = curElem.index;
                break;
            }
        }
        return targetIndex;
    }
}
