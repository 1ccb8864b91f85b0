/*
 * Lists the four adjacent-value operations, each tied to the function name used to find it.
 * isAdjacentFunction and of scan the constants in declaration order and compare that name exactly,
 * case included; of returns null when no name matches.
 */
package com.lanrilor.iiot.apps.gaussdbstore.common;

/**
 * 数据库相邻函数(AdjacentFun)类别
 */
public enum AdjacentType {
    /**
     * 相邻数据和：前一个与当前数据相加
     */
    ADJACENT_SUM("adjacentSum"),

    /**
     * 相邻数据差：当前数据减去前一个
     */
    ADJACENT_DIFF("adjacentDiff"),

    /**
     * 相邻数据乘积：当前数据乘以前一个
     */
    ADJACENT_MULTI("adjacentMulti"),

    /**
     * 相邻数据差分率：当前数据减去前一个除以前一个
     */
    ADJACENT_DIFF_RATE("adjacentDiffRate")
    ;

    private String functionName;

    AdjacentType() {
    }

    AdjacentType(String functionName) {
        this.functionName = functionName;
    }

    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType adjacentType : values()) {
            // equals is called on the constant's own name, so a null argument gives false or null
            // rather than an exception.
            if (adjacentType.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    public static AdjacentType of(String functionName) {
        for (AdjacentType adjacentType : values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return adjacentType;
            }
        }
        return null;
    }

    public String getFunctionName() {
        return functionName;
    }
}
