package com.huawei.gaussdb.jdbc.jdbc.alt.reset;

import java.util.Objects;
import java.util.Scanner;
import java.util.StringJoiner;

/**
 * guc param
 */
public class GucParam {

    /**
     * guc parameter name
     */
    private String name;

    /**
     * guc parameter setting
     */
    private String setting;

    /**
     * guc parameter var type
     */
    private String varType;

    /**
     * Constructor
     *
     * @param name name
     * @param setting setting
     * @param varType varType
     */
    public GucParam(String name, String setting, String varType) {
        this.name = name;
        this.setting = setting;
        this.varType = varType;
    }

    /**
     * Build GUC parameter SQL statements into a GUC composite SQL statement
     *
     * @param gucParams gucParams
     * @return statements
     */
    public static String buildGucParams(Iterable<GucParam> gucParams) {
        // Every statement, the last included, ends with ';' and the whole batch sits between begin
        // and commit, so the settings apply together; an empty input yields "begin;commit;".
        StringBuilder sb = new StringBuilder();
        sb.append("begin;");
        for (GucParam gucParam : gucParams) {
            sb.append(gucParam.convertToSql()).append(';');
        }
        sb.append("commit;");
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * set name
     *
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getSetting() {
        return setting;
    }

    /**
     * set setting
     *
     * @param setting setting
     */
    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getVarType() {
        return varType;
    }

    /**
     * set varType
     *
     * @param varType varType
     */
    public void setVarType(String varType) {
        this.varType = varType;
    }

    /**
     * Convert the GUC parameter into SQL statements
     *
     * @return a string representing a SQL statement
     */
    private String convertToSql() {
        // Throws NullPointerException when setting is null, even on the
        // uncontrolled_memory_context path that never reads tmpSetting.
        String tmpSetting = setting.trim();
        String format;

        // The value of this GUC parameter is not directly represented in a format like xxx=xxx.
        if ("uncontrolled_memory_context".equals(name)) {
            // The untrimmed setting is scanned here; the first line is dropped and the rest are
            // joined with commas, so "hdr\na\nb" becomes set name='a,b'. A setting with no line at
            // all makes nextLine throw NoSuchElementException.
            try (Scanner scanner = new Scanner(setting)) {
                StringJoiner sj = new StringJoiner(",");

                // Skip the first line.
                scanner.nextLine();
                while (scanner.hasNextLine()) {
                    sj.add(scanner.nextLine());
                }

                format = String.format("set %s='%s'", name, sj);
                return format;
            }
        }
        /*
         * Set the parameters with on or off to empty according to the syntax of the GUC rule.
         */
        if ("analysis_options".equals(name) || "logging_module".equals(name)) {
            // These are the first occurrences of "on" and "off", and the on part must come before
            // the off part, since sqlOn ends one character before indexOff.
            int indexOn = tmpSetting.indexOf("on");
            int indexOff = tmpSetting.indexOf("off");
            if (indexOn != -1 && indexOff != -1) {
                String sqlOn = tmpSetting.substring(indexOn, indexOff - 1);
                StringJoiner stringJoiner = new StringJoiner(";");

                // An empty on() or off() part yields no statement; with both empty the result is
                // an empty string, which the caller still follows with ';'.
                if (!"on()".equals(sqlOn)) {
                    stringJoiner.add(String.format("set %s='%s'", name, sqlOn));
                }

                String sqlOff = tmpSetting.substring(indexOff);
                if (!"off()".equals(sqlOff)) {
                    stringJoiner.add(String.format("set %s='%s'", name, sqlOff));
                }

                // Two parts come back joined by ';', so the caller's batch gets one statement for
                // each.
                return stringJoiner.toString();
            }
        }
        // Strip surrounding double quotes from the value.
        if ("ustore_attr".equals(name) || "analysis_options".equals(name) || "logging_module".equals(name)) {
            // Strips nested quote pairs, so "\"\"x\"\"" becomes x. A value shorter than two
            // characters is left as it is.
            while (tmpSetting.length() >= 2 && tmpSetting.charAt(0) == '"'
                && tmpSetting.charAt(tmpSetting.length() - 1) == '"') {
                tmpSetting = tmpSetting.substring(1, tmpSetting.length() - 1);
            }
        }

        // The value is inserted between single quotes as it stands, so a quote inside the value
        // ends the literal early.
        format = String.format("set %s='%s'", name, tmpSetting);
        return format;
    }

    @Override
    public String toString() {
        return "GucParam{" + "name='" + name + '\'' + ", setting='" + setting + '\'' + ", varType='" + varType + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GucParam)) {
            return false;
        }
        GucParam gucParam = (GucParam) o;
        return Objects.equals(name, gucParam.name)
            && Objects.equals(setting, gucParam.setting)
            && Objects.equals(varType, gucParam.varType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, setting, varType);
    }
}
