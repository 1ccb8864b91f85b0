/*
 * Pairs a small mutable record with a static lookup from names to integer codes. An instance
 * stores a function name, an alias, a boolean flag and an entry kind code. The set method writes
 * all four together, and individual getters read them back, with no validation or link between
 * them. The static parseAggregationFunctionName turns an SQL aggregate function name into an
 * integer code by asking five private helpers in a fixed order. Each helper compares the name,
 * ignoring case, against its own group of string constants and answers 0 when nothing matches. The
 * lookup reads no instance state, so it can be called without an object and always gives the same
 * answer for the same input.
 */
package com.huawei.gaussdb.jdbc.jdbc.clientlogic;

public class TargetColumnMetaData {

    /**
     * Entry kind codes stored in entryType, with 0 as the default until set is called. They are
     * numbered separately from the aggregate codes below, which also use 2 (for avg), so the two
     * groups of numbers cannot be told apart by value alone.
     */
    public static final int TARGET_COLUMN_META_DATA_TYPE_NOT_DEFINED = 0;

    public static final int TARGET_COLUMN_META_DATA_TYPE_COLUMN = 1;

    public static final int TARGET_COLUMN_META_DATA_TYPE_AGGREGATION_FUNCTION = 2;

    /**
     * Only the aggregate codes for avg, count, max, min and sum are public, so outside callers can
     * compare a parse result against these five. Every other code is private and can only be
     * matched by its literal number.
     */
    public static final int AGGREGATION_FUNCTION_AVG = 2;

    public static final int AGGREGATION_FUNCTION_COUNT = 7;

    public static final int AGGREGATION_FUNCTION_MAX = 13;

    public static final int AGGREGATION_FUNCTION_MIN = 14;

    public static final int AGGREGATION_FUNCTION_SUM = 16;

    /**
     * Every parse helper returns this when no name matches, and parseAggregationFunctionName
     * treats it as the signal to try the next group. A real function given 0 would be
     * indistinguishable from an unrecognized name.
     */
    private static final int AGGREGATION_FUNCTION_UNKNOWN = 0;

    // General purpose aggregate functions
    private static final String AGGREGATION_FUNCTION_ARRAY_ARG_STR = "array_agg";

    /**
     * Each code from 1 to 44 is assigned to exactly one name string, so a returned code identifies
     * a single function. The name and code constants are not always declared next to each other,
     * as with avg (2) being declared beside bit_and (3).
     */
    private static final int AGGREGATION_FUNCTION_ARRAY_ARG = 1;

    private static final String AGGREGATION_FUNCTION_BIT_AND_STR = "bit_and";

    private static final String AGGREGATION_FUNCTION_AVG_STR = "avg";
    private static final int AGGREGATION_FUNCTION_BIT_AND = 3;

    private static final String AGGREGATION_FUNCTION_BIT_OR_STR = "bit_or";

    private static final int AGGREGATION_FUNCTION_BIT_OR = 4;

    private static final String AGGREGATION_FUNCTION_BOOL_AND_STR = "bool_and";

    private static final int AGGREGATION_FUNCTION_BOOL_AND = 5;

    private static final String AGGREGATION_FUNCTION_BOOL_OR_STR = "bool_or";

    private static final int AGGREGATION_FUNCTION_BOOL_OR = 6;

    private static final String AGGREGATION_FUNCTION_EVERY_STR = "every";

    private static final String AGGREGATION_FUNCTION_COUNT_STR = "count";

    private static final int AGGREGATION_FUNCTION_EVERY = 8;

    private static final String AGGREGATION_FUNCTION_JSON_AGG_STR = "json_agg";

    private static final int AGGREGATION_FUNCTION_JSON_AGG = 9;

    private static final String AGGREGATION_FUNCTION_JSONB_AGG_STR = "jsonb_agg";

    private static final int AGGREGATION_FUNCTION_JSONB_AGG = 10;

    private static final String AGGREGATION_FUNCTION_JSON_OBJECT_AGG_STR = "json_object_agg";

    private static final int AGGREGATION_FUNCTION_JSON_OBJECT_AGG = 11;

    private static final String AGGREGATION_FUNCTION_JSONB_OBJECT_AGG_STR = "jsonb_object_agg";

    private static final int AGGREGATION_FUNCTION_JSONB_OBJECT_AGG = 12;

    private static final String AGGREGATION_FUNCTION_MAX_STR = "max";

    private static final String AGGREGATION_FUNCTION_MIN_STR = "min";

    private static final String AGGREGATION_FUNCTION_STRING_AGG_STR = "string_agg";

    private static final int AGGREGATION_FUNCTION_STRING_AGG = 15;

    private static final String AGGREGATION_FUNCTION_SUM_STR = "sum";

    private static final String AGGREGATION_FUNCTION_XMLAGG_STR = "xmlagg";

    private static final int AGGREGATION_FUNCTION_XMLAGG = 17;

    // Statistics aggregate functions
    private static final String AGGREGATION_FUNCTION_CORR_STR = "corr";

    private static final int AGGREGATION_FUNCTION_CORR = 18;

    private static final String AGGREGATION_FUNCTION_COVAR_POP_STR = "covar_pop";

    private static final int AGGREGATION_FUNCTION_COVAR_POP = 19;

    private static final String AGGREGATION_FUNCTION_COVAR_SAMP_STR = "covar_samp";

    private static final int AGGREGATION_FUNCTION_COVAR_SAMP = 20;

    private static final String AGGREGATION_FUNCTION_REGR_AVGX_STR = "regr_avgx";

    private static final int AGGREGATION_FUNCTION_REGR_AVGX = 21;

    private static final String AGGREGATION_FUNCTION_REGR_AVGY_STR = "regr_avgy";

    private static final int AGGREGATION_FUNCTION_REGR_AVGY = 22;

    private static final String AGGREGATION_FUNCTION_REGR_COUNT_STR = "regr_count";

    private static final int AGGREGATION_FUNCTION_REGR_COUNT = 23;

    private static final String AGGREGATION_FUNCTION_REGR_INTERCEPT_STR = "regr_intercept";

    private static final int AGGREGATION_FUNCTION_REGR_INTERCEPT = 24;

    private static final String AGGREGATION_FUNCTION_REGR_R2_STR = "regr_r2";

    private static final int AGGREGATION_FUNCTION_REGR_R2 = 25;

    private static final String AGGREGATION_FUNCTION_REGR_SLOPE_STR = "regr_slope";

    private static final int AGGREGATION_FUNCTION_REGR_SLOPE = 26;

    private static final String AGGREGATION_FUNCTION_REGR_SXX_STR = "regr_sxx";

    private static final int AGGREGATION_FUNCTION_REGR_SXX = 27;

    private static final String AGGREGATION_FUNCTION_REGR_SXY_STR = "regr_sxy";

    private static final int AGGREGATION_FUNCTION_REGR_SXY = 28;

    private static final String AGGREGATION_FUNCTION_REGR_SYY_STR = "regr_syy";

    private static final int AGGREGATION_FUNCTION_REGR_SYY = 29;

    private static final String AGGREGATION_FUNCTION_STDDEV_STR = "stddev";

    private static final int AGGREGATION_FUNCTION_STDDEV = 30;

    private static final String AGGREGATION_FUNCTION_STDDEV_POP_STR = "stddev_pop";

    private static final int AGGREGATION_FUNCTION_STDDEV_POP = 31;

    private static final String AGGREGATION_FUNCTION_STDDEV_SAMP_STR = "stddev_samp";

    private static final int AGGREGATION_FUNCTION_STDDEV_SAMP = 32;

    private static final String AGGREGATION_FUNCTION_VARIANCE_STR = "variance";

    private static final int AGGREGATION_FUNCTION_VARIANCE = 33;

    private static final String AGGREGATION_FUNCTION_VAR_POP_STR = "var_pop";

    private static final int AGGREGATION_FUNCTION_VAR_POP = 34;

    private static final String AGGREGATION_FUNCTION_VAR_SAMP_STR = "var_samp";

    private static final int AGGREGATION_FUNCTION_VAR_SAMP = 35;

    // Ordered-set aggregate functions
    private static final String AGGREGATION_FUNCTION_MODE_STR = "mode";

    private static final int AGGREGATION_FUNCTION_MODE = 36;

    private static final String AGGREGATION_FUNCTION_PERCENTILE_COUNT_STR = "percentile_count";

    private static final int AGGREGATION_FUNCTION_PERCENTILE_COUNT = 37;

    private static final String AGGREGATION_FUNCTION_PERCENTILE_CONT_STR = "percentile_cont";

    private static final int AGGREGATION_FUNCTION_PERCENTILE_CONT = 38;

    private static final String AGGREGATION_FUNCTION_PERCENTILE_DISC_STR = "percentile_disc";

    private static final int AGGREGATION_FUNCTION_PERCENTILE_DISC = 39;

    private static final String AGGREGATION_FUNCTION_RANK_STR = "rank";

    private static final int AGGREGATION_FUNCTION_RANK = 40;

    private static final String AGGREGATION_FUNCTION_DENSE_RANK_STR = "dense_rank";

    private static final int AGGREGATION_FUNCTION_DENSE_RANK = 41;

    private static final String AGGREGATION_FUNCTION_PERCENT_RANK_STR = "percent_rank";

    private static final int AGGREGATION_FUNCTION_PERCENT_RANK = 42;

    private static final String AGGREGATION_FUNCTION_CUME_DIST_STR = "cume_dist";

    private static final int AGGREGATION_FUNCTION_CUME_DIST = 43;

    private static final String AGGREGATION_FUNCTION_GROUPING_STR = "grouping";

    private static final int AGGREGATION_FUNCTION_GROUPING = 44;

    /**
     * Stays null until set is called; nothing in this class derives it from the parse codes or
     * checks it against them.
     */
    private String function = null;

    /**
     * Alias paired with function; it has no initializer, so it is null until set runs.
     */
    private String functionAliasName;

    /**
     * Carried unchanged from set to getRemoveAfterPostProcessing; this class never reads it
     * itself.
     */
    private boolean removeAfterPostProcessing = false;

    /**
     * Starts as NOT_DEFINED (0), so an object that was never given set reports an undefined kind
     * rather than column or aggregation.
     */
    private int entryType = TARGET_COLUMN_META_DATA_TYPE_NOT_DEFINED;

    /**
     * Set parameter values.
     * @param functionName string function
     * @param funcAliasName string function alias name
     * @param removeAfterPostProcessingValue boolean
     * @param entryTypeValue entry type value
     */
    public void set(String functionName, String funcAliasName, boolean removeAfterPostProcessingValue,
                    int entryTypeValue) {
        // Each call overwrites all four fields, so a second call fully replaces the first. No
        // argument is checked: null strings are stored as given, and entryTypeValue may be any
        // int.
        this.function = functionName;
        this.functionAliasName = funcAliasName;
        this.removeAfterPostProcessing = removeAfterPostProcessingValue;
        this.entryType = entryTypeValue;
    }

    public String getFunction() {
        return function;
    }

    public String getFunctionAliasName() {
        return functionAliasName;
    }

    public boolean getRemoveAfterPostProcessing() {
        return removeAfterPostProcessing;
    }

    /**
     * Returns whatever int set last stored, which need not be one of the three
     * TARGET_COLUMN_META_DATA_TYPE constants because set does not check it.
     */
    public int getEntryType() {
        return entryType;
    }

    /**
     * Parse the aggregation function name into an enum value
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    public static int parseAggregationFunctionName(String name) {
        int retVal = AGGREGATION_FUNCTION_UNKNOWN;
        // Groups are tried in this order: general purpose, JSON, statistics, stddev/variance,
        // ordered-set. Every name string is unique across the groups, so the order only decides
        // how many comparisons run, not the answer. For example, "VAR_POP" misses the first two
        // groups and returns 34 from the statistics group.
        retVal = parseGeneralPurposeAggregationFunctionName(name);
        if (retVal != AGGREGATION_FUNCTION_UNKNOWN) {
            return retVal;
        }
        retVal = parseJsonAggregationFunctionName(name);
        if (retVal != AGGREGATION_FUNCTION_UNKNOWN) {
            return retVal;
        }
        retVal = parseStatisticsAggregationFunctionName(name);
        if (retVal != AGGREGATION_FUNCTION_UNKNOWN) {
            return retVal;
        }
        retVal = parseStddevAggregationFunctionName(name);
        if (retVal != AGGREGATION_FUNCTION_UNKNOWN) {
            return retVal;
        }
        retVal = parseSetAggregationFunctionName(name);
        if (retVal != AGGREGATION_FUNCTION_UNKNOWN) {
            return retVal;
        }
        // Reached when all five groups miss. This happens for an unlisted name such as "median",
        // for a name with surrounding spaces such as " sum" (equalsIgnoreCase does not trim), for
        // an empty string, and for null, since equalsIgnoreCase returns false for a null argument.
        return AGGREGATION_FUNCTION_UNKNOWN;
    }

    /**
     * Parse the aggregation function name into an enum value
     * General purpose aggregate functions
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    private static int parseGeneralPurposeAggregationFunctionName(String name) {
        // Each check calls equalsIgnoreCase on the constant rather than on name, so a null name
        // makes every check false instead of throwing. Matching is whole-string and
        // case-insensitive, so "Count" gives 7 but "count(*)" gives 0.
        if (AGGREGATION_FUNCTION_ARRAY_ARG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_ARRAY_ARG;
        }
        if (AGGREGATION_FUNCTION_AVG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_AVG;
        }
        if (AGGREGATION_FUNCTION_BIT_AND_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_BIT_AND;
        }
        if (AGGREGATION_FUNCTION_BIT_OR_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_BIT_OR;
        }
        if (AGGREGATION_FUNCTION_BOOL_AND_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_BOOL_AND;
        }
        if (AGGREGATION_FUNCTION_BOOL_OR_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_BOOL_OR;
        }
        if (AGGREGATION_FUNCTION_COUNT_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_COUNT;
        }
        if (AGGREGATION_FUNCTION_EVERY_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_EVERY;
        }
        // max and min return the same codes as the public constants (13 and 14), so a caller can
        // test the result against AGGREGATION_FUNCTION_MAX or AGGREGATION_FUNCTION_MIN directly.
        if (AGGREGATION_FUNCTION_MAX_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_MAX;
        }
        if (AGGREGATION_FUNCTION_MIN_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_MIN;
        }
        if (AGGREGATION_FUNCTION_STRING_AGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_STRING_AGG;
        }
        if (AGGREGATION_FUNCTION_SUM_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_SUM;
        }
        if (AGGREGATION_FUNCTION_XMLAGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_XMLAGG;
        }
        // A miss here hands control back to parseAggregationFunctionName, which moves on to the
        // JSON group.
        return AGGREGATION_FUNCTION_UNKNOWN;
    }

    /**
     * Parse the aggregation function name into an enum value
     * JSON aggregate functions
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    private static int parseJsonAggregationFunctionName(String name) {
        // The json and jsonb variants are distinct names with distinct codes (9 versus 10, 11
        // versus 12). There is no prefix matching, so "json_agg" never matches "jsonb_agg".
        if (AGGREGATION_FUNCTION_JSON_AGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_JSON_AGG;
        }
        if (AGGREGATION_FUNCTION_JSONB_AGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_JSONB_AGG;
        }
        if (AGGREGATION_FUNCTION_JSON_OBJECT_AGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_JSON_OBJECT_AGG;
        }
        if (AGGREGATION_FUNCTION_JSONB_OBJECT_AGG_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_JSONB_OBJECT_AGG;
        }
        return AGGREGATION_FUNCTION_UNKNOWN;
    }

    /**
     * Parse the aggregation function name into an enum value
     * Statistics aggregate functions
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    private static int parseStatisticsAggregationFunctionName(String name) {
        // Covers correlation, covariance, the regr_ family, plain stddev, var_pop and var_samp.
        // The names stddev_pop, stddev_samp and variance are checked in
        // parseStddevAggregationFunctionName instead.
        if (AGGREGATION_FUNCTION_CORR_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_CORR;
        }
        if (AGGREGATION_FUNCTION_COVAR_POP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_COVAR_POP;
        }
        if (AGGREGATION_FUNCTION_COVAR_SAMP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_COVAR_SAMP;
        }
        if (AGGREGATION_FUNCTION_REGR_AVGX_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_AVGX;
        }
        if (AGGREGATION_FUNCTION_REGR_AVGY_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_AVGY;
        }
        if (AGGREGATION_FUNCTION_REGR_COUNT_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_COUNT;
        }
        if (AGGREGATION_FUNCTION_REGR_INTERCEPT_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_INTERCEPT;
        }
        if (AGGREGATION_FUNCTION_REGR_R2_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_R2;
        }
        if (AGGREGATION_FUNCTION_REGR_SLOPE_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_SLOPE;
        }
        if (AGGREGATION_FUNCTION_REGR_SXX_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_SXX;
        }
        if (AGGREGATION_FUNCTION_REGR_SXY_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_SXY;
        }
        if (AGGREGATION_FUNCTION_REGR_SYY_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_REGR_SYY;
        }
        // Only the exact name stddev matches here, giving 30. "stddev_pop" fails this whole-string
        // test and falls through to the next group, where it yields 31.
        if (AGGREGATION_FUNCTION_STDDEV_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_STDDEV;
        }
        if (AGGREGATION_FUNCTION_VAR_POP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_VAR_POP;
        }
        if (AGGREGATION_FUNCTION_VAR_SAMP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_VAR_SAMP;
        }
        return AGGREGATION_FUNCTION_UNKNOWN;
    }

    /**
     * Parse the aggregation function name into an enum value
     * Statistics aggregate functions
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    private static int parseStddevAggregationFunctionName(String name) {
        // Reached only after the statistics group has missed; it holds codes 31, 32 and 33.
        if (AGGREGATION_FUNCTION_STDDEV_POP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_STDDEV_POP;
        }
        if (AGGREGATION_FUNCTION_STDDEV_SAMP_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_STDDEV_SAMP;
        }
        if (AGGREGATION_FUNCTION_VARIANCE_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_VARIANCE;
        }
        return AGGREGATION_FUNCTION_UNKNOWN;
    }

    /**
     * Parse the aggregation function name into an enum value
     * Ordered-set aggregate functions
     *
     * @param name aggregate function name
     * @return aggregate function identifier
     */
    private static int parseSetAggregationFunctionName(String name) {
        // The last group tried; a miss here makes parseAggregationFunctionName return 0. Because
        // each comparison is whole-string, "rank" yields 40 and "dense_rank" yields 41 with no
        // overlap between them.
        if (AGGREGATION_FUNCTION_PERCENTILE_COUNT_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_PERCENTILE_COUNT;
        }
        if (AGGREGATION_FUNCTION_PERCENTILE_CONT_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_PERCENTILE_CONT;
        }
        if (AGGREGATION_FUNCTION_PERCENTILE_DISC_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_PERCENTILE_DISC;
        }
        if (AGGREGATION_FUNCTION_RANK_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_RANK;
        }
        if (AGGREGATION_FUNCTION_DENSE_RANK_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_DENSE_RANK;
        }
        if (AGGREGATION_FUNCTION_PERCENT_RANK_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_PERCENT_RANK;
        }
        if (AGGREGATION_FUNCTION_CUME_DIST_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_CUME_DIST;
        }
        if (AGGREGATION_FUNCTION_GROUPING_STR.equalsIgnoreCase(name)) {
            return AGGREGATION_FUNCTION_GROUPING;
        }
        return AGGREGATION_FUNCTION_UNKNOWN;
    }
}
