/*
 * Combines a previous and a current reading using an AdjacentType, returning fixed values when
 * either reading is missing so the first point of a series still yields a number.
 */
package com.lanrilor.iiot.apps.gaussdbstore.common;

/**
 * 计算相邻的两个数据
 */
public class AdjacentUtils {

    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue){
        // 当前数据为空
        if (currValue == null) {
            // A missing current value gives 0 for every type, before the type is even looked at.
            return 0D;
        }
        // 前一个数据为空
        if (preValue==null) {
            // With no previous value, sum, difference and product return the current value
            // unchanged, while the rate returns 0.
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0D;
            }
        }
        switch (adjacentType) {
            case ADJACENT_DIFF:
                return currValue - preValue;
            case ADJACENT_SUM:
                return  preValue + currValue;
            case ADJACENT_MULTI:
                return  currValue * preValue;
            case ADJACENT_DIFF_RATE:
                // A zero previous value returns 1 instead of dividing, e.g. 0 then 5 gives 1;
                // otherwise 10 then 15 gives 15/10 - 1 = 0.5.
                if (preValue == 0D) {
                    return 1D;
                }
                return  (currValue / preValue) - 1;
        }
        return null;
    }
}
