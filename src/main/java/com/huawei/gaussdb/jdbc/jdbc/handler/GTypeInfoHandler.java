/*
 * Answers column-metadata questions (signedness, case sensitivity, scale, precision, display size)
 * for a numeric type oid and a type modifier. Two maps filled in the constructor give fixed
 * precision and display sizes and are checked before any switch, so oids in them ignore the
 * modifier. Other oids decode the modifier in a switch. getPrecision hands several time-like oids
 * to getDisplaySize, which in turn hands most of them to getValueOfTime. The maps are written only
 * in the constructor, and equals and hashCode compare only those maps.
 */
package com.huawei.gaussdb.jdbc.jdbc.handler;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class GTypeInfoHandler implements TypeInfoHandler{

    // fixed precision per type oid
    private ConcurrentHashMap<Integer, Integer> precisionToInteger = new ConcurrentHashMap<>();

    // fixed display size per type oid
    private ConcurrentHashMap<Integer, Integer> oidToInteger = new ConcurrentHashMap<>();

    /**
     * Table values win over the switch cases; for example, oid 23 always gives precision 10 and
     * display size 11. For oids 21, 23 and 20, the display size is one more than the precision.
     */
    public GTypeInfoHandler(){
        precisionToInteger.put(5545, 3);
        precisionToInteger.put(21, 5);
        precisionToInteger.put(26, 10);
        precisionToInteger.put(23, 10);
        precisionToInteger.put(20, 19);
        precisionToInteger.put(700, 8);
        precisionToInteger.put(701, 17);
        precisionToInteger.put(18, 1);
        precisionToInteger.put(16, 1);

        oidToInteger.put(5545, 3);
        oidToInteger.put(21, 6);
        oidToInteger.put(23, 11);
        oidToInteger.put(26, 10);
        oidToInteger.put(20, 20);
        oidToInteger.put(700, 15);
        oidToInteger.put(701, 25);
        oidToInteger.put(18, 1);
        oidToInteger.put(16, 1);
        oidToInteger.put(1082, 13);
        oidToInteger.put(1186, 49);
    }

    @Override
    public boolean isSigned(int oid) {
        // Any oid not listed, including an unknown one, reports unsigned.
        switch (oid) {
            case 21:
            case 23:
            case 20:
            case 700:
            case 701:
            case 1700:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isCaseSensitive(int oid) {
        // Unlike isSigned, the default here is true, so any oid not listed is reported case
        // sensitive.
        switch (oid) {
            case 16:
            case 20:
            case 21:
            case 23:
            case 26:
            case 700:
            case 701:
            case 1082:
            case 1083:
            case 1114:
            case 1116:
            case 1184:
            case 1186:
            case 1266:
            case 1560:
            case 1562:
            case 1700:
            case 5545:
            case 9003:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int getScale(int oid, int mod) {
        switch (oid) {
            case 1700:
                // The scale is the low 16 bits of mod - 4. For example, mod 655366 gives 655362,
                // whose low 16 bits are 2. A mod of -1 gives scale 0.
                return (mod == -1) ? 0 : (mod - 4) & 0xFFFF;
            case 1083:
            case 1114:
            case 1266:
            case 1184:
                // A mod of -1 gives 6; otherwise the modifier is returned as the scale unchanged.
                return (mod == -1) ? 6 : mod;
            case 700:
                return 8;
            case 701:
                return 17;
            case 1186:
                return (mod == -1) ? 6 : (mod & 0xFFFF);
            default:
                return 0;
        }
    }

    @Override
    public int getPrecision(int oid, int mod, int defaultLength) {
        // Oids 1082 and 1186 are not in this map, so they reach the case below that calls
        // getDisplaySize, and that method's table returns 13 and 49 for them.
        if (precisionToInteger.containsKey(oid))
            return precisionToInteger.get(oid);
        switch (oid) {
            case 1042:
            case 1043:
                // A mod above 33554432 keeps only its low 24 bits before 4 is subtracted. For
                // example, mod 24 gives 20, and -1 falls back to defaultLength.
                return (mod == -1) ? defaultLength : ((mod > (8388608 * 4)) ? (mod & 0xFFFFFF) - 4 : mod - 4);
            case 1700:
                // The precision is the high 16 bits of mod - 4; with mod 655366 this gives 655362
                // >> 16 = 10.
                return (mod == -1) ? 0 : (((mod - 4) & 0xFFFF0000) >> 16);
            case 1082:
            case 1083:
            case 1114:
            case 1116:
            case 1184:
            case 1186:
            case 1266:
            case 9003:
                return getDisplaySize(oid, mod, defaultLength);
            case 1562:
                return (mod == -1) ? defaultLength : mod;
            case 1560:
                // The modifier is returned as is, so -1 comes back as -1.
                return mod;
            case 3969:
                return (mod == -1) ? defaultLength : mod-4;
            default:
                return defaultLength;
        }
    }

    @Override
    public int getDisplaySize(int oid, int mod, int defaultLength) {
        if (oidToInteger.containsKey(oid))
            return oidToInteger.get(oid);

        switch (oid) {
            case 1042:
            case 1043:
                return (mod == -1) ? defaultLength : ((mod > (8388608 * 4)) ? (mod & 0xFFFFFF) - 4 : mod - 4);
            case 1700:
                // The display size is precision plus 1, plus 1 more when the scale is nonzero.
                // With mod 655366 this gives 10 + 1 + 1 = 12, and -1 gives 131089.
                return (mod == -1) ? 131089 : (((mod - 4) & 0xffff0000) >> 16) + 1 + ((((mod - 4) & 0xffff) != 0) ? 1 : 0);
            case 1083:
            case 1114:
            case 1116:
            case 1184:
            case 1266:
            case 9003:
                return getValueOfTime(oid, mod);
            case 1562:
                return (mod == -1) ? defaultLength : mod;
            case 1560:
                return mod;
            default:
                return defaultLength;
        }
    }

    /**
     * Returns a base width for the oid plus a fractional-seconds width from mod: -1 adds 7, 0 adds
     * 0, 1 adds 3, and any other n adds n + 1. For example, oid 1114 with mod 3 gives 22 + 4 = 26.
     */
    private int getValueOfTime(int oid, int mod) {
        int deltaLen = 0;
        int digit = 0;
        switch (mod) {
            case -1:
                deltaLen = 7;
                break;
            case 0:
                deltaLen = 0;
                break;
            case 1:
                deltaLen = 3;
                break;
            default:
                deltaLen = mod + 1;
                break;
        }
        switch (oid) {
            case 1114:
            case 1116:
                digit = 22;
                break;
            case 1266:
                digit = 14;
                break;
            case 1083:
                digit = 8;
                break;
            case 9003:
                // fixed width, fractional seconds not counted
                return 22;
            default:
                // Of the oids that getDisplaySize passes here, only 1184 reaches this default.
                // With mod 6 it yields 28 + 7 = 35.
                digit = 22 + 6;
                break;
        }
        return digit + deltaLen;
    }

    @Override
    public String toString() {
        return "GTypeInfoHandler{" +
            "precisionToInteger=" + precisionToInteger +
            ", oidToInteger=" + oidToInteger +
            '}';
    }

    /**
     * Both maps are private and filled identically by the constructor, so any two instances
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GTypeInfoHandler)) {
            return false;
        }
        GTypeInfoHandler that = (GTypeInfoHandler) o;
        return Objects.equals(precisionToInteger, that.precisionToInteger) &&
            Objects.equals(oidToInteger, that.oidToInteger);
    }

    @Override
    public int hashCode() {
        return Objects.hash(precisionToInteger, oidToInteger);
    }
}
