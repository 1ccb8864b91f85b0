/*
 * Runs TDengine SQL on one in-memory H2 connection. execute is synchronized, so statements run one
 * at a time. The dbs map holds the catalog: databases, tables with their columns and tags, and
 * sub-tables with their tag values. Each DDL statement updates that map and the H2 schema
 * together. After database or super-table changes, refreshInformationSchema rewrites the two
 * information-schema tables. SELECT is tokenized, rewritten by translate into H2 SQL, run, and
 * turned into a Result. When the outer query has INTERVAL with FILL, the extra __ws and __pk
 * columns are passed to fill, which adds the missing windows and then drops those two columns.
 */
package stubs.tdengine;

import stubs.tdengine.TdSql.Kind;
import stubs.tdengine.TdSql.Tok;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the TDengine stand-in: runs the TDengine SQL that the stores send on an in-process H2 database.
 * A TDengine database is an H2 schema; a super table (or normal table) is an H2 table with a {@code tbname}
 * column and its tags, keyed by sub-table and time; DDL, SHOW, DESCRIBE and INSERT are handled here, SELECT
 * and DELETE are translated to H2 (first/last, spread, STATE_WINDOW, PARTITION BY, INTERVAL with FILL, epoch
 * millisecond literals, ...).
 */
public final class TdEngine {
    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList(
            "FIRST_TD", "LAST_TD", "MAX", "MIN", "SUM", "AVG", "COUNT", "STDDEV_POP"));
    private static final Pattern DURATION = Pattern.compile("(\\d+)([a-zA-Z]*)");

    private final Connection h2;
    private final Map<String, Db> dbs = new LinkedHashMap<>();

    /** A query result, or the affected row count of a statement (rows null). */
    public static final class Result {
        public final List<String[]> meta = new ArrayList<>();
        public final List<List<Object>> rows = new ArrayList<>();
        public int affected = -1;
    }

    private static final class Db {
        final String name;
        /**
         * KEEP is only recorded and reported. Rows older than it are never removed here, whereas
         * TDengine deletes data that has passed its KEEP duration.
         */
        long keepMinutes = 3650L * 1440;
        final Map<String, Table> tables = new LinkedHashMap<>();
        /** sub-table name to its super table and tag values */
        final Map<String, Object[]> subTables = new LinkedHashMap<>();

        Db(String name) {
            this.name = name;
        }
    }

    private static final class Table {
        final String name;
        final boolean stable;
        final List<Col> cols = new ArrayList<>();
        final List<Col> tags = new ArrayList<>();

        Table(String name, boolean stable) {
            this.name = name;
            this.stable = stable;
        }

        Col find(String column) {
            for (Col c : all()) {
                if (c.name.equalsIgnoreCase(column)) {
                    return c;
                }
            }
            return null;
        }

        List<Col> all() {
            List<Col> all = new ArrayList<>(cols);
            all.addAll(tags);
            return all;
        }
    }

    private static final class Col {
        final String name;
        final String type;
        final int length;

        Col(String name, String type, int length) {
            this.name = name;
            this.type = type;
            this.length = length;
        }

        String ddl() {
            return "`" + name + "` " + type + (type.equals("VARCHAR") || type.equals("NCHAR") || type.equals("VARBINARY") ? "(" + length + ")" : "");
        }

        String h2Type() {
            switch (type) {
                case "TIMESTAMP":
                    // Every timestamp is stored to the millisecond, whatever PRECISION the
                    // database was created with. TDengine also supports microsecond and nanosecond
                    // databases.
                    return "TIMESTAMP(3)";
                case "BOOL":
                    return "BOOLEAN";
                case "TINYINT":
                case "SMALLINT":
                case "UTINYINT":
                    return "SMALLINT";
                case "INT":
                case "USMALLINT":
                    return "INTEGER";
                case "BIGINT":
                case "UINT":
                case "UBIGINT":
                    return "BIGINT";
                case "FLOAT":
                    return "REAL";
                case "DOUBLE":
                    return "DOUBLE PRECISION";
                case "VARBINARY":
                case "GEOMETRY":
                    return "VARBINARY(" + length + ")";
                default:
                    return "VARCHAR(" + Math.max(length, 1) + ")";
            }
        }
    }

    public TdEngine() throws SQLException {
        h2 = DriverManager.getConnection("jdbc:h2:mem:tdengine" + INSTANCES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        try (Statement st = h2.createStatement()) {
            st.execute("SET NON_KEYWORDS VALUE, KEY, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND");
            st.execute("CREATE ALIAS TS DETERMINISTIC FOR \"stubs.tdengine.TdFunctions.ts\"");
            st.execute("CREATE ALIAS MS DETERMINISTIC FOR \"stubs.tdengine.TdFunctions.ms\"");
            st.execute("CREATE ALIAS TO_ISO8601 DETERMINISTIC FOR \"stubs.tdengine.TdFunctions.toIso8601\"");
            st.execute("CREATE AGGREGATE FIRST_TD FOR \"stubs.tdengine.TdFunctions$First\"");
            st.execute("CREATE AGGREGATE LAST_TD FOR \"stubs.tdengine.TdFunctions$Last\"");
            // Only ins_databases and ins_stables exist here, with two columns each. TDengine's
            // information_schema has many more tables and columns.
            st.execute("CREATE SCHEMA TD_INFORMATION_SCHEMA");
            st.execute("CREATE TABLE TD_INFORMATION_SCHEMA.INS_DATABASES (name VARCHAR(64), keep_minutes BIGINT)");
            st.execute("CREATE TABLE TD_INFORMATION_SCHEMA.INS_STABLES (stable_name VARCHAR(192), db_name VARCHAR(64))");
        }
    }

    /** Runs one statement with the given default database (may be null). */
    public synchronized Result execute(String sqlText, String defaultDb) throws SQLException {
        String sql = sqlText.trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        List<Tok> t = TdSql.tokenize(sql);
        if (t.isEmpty()) {
            throw new SQLException("syntax error near empty statement");
        }
        String first = t.get(0).text.toUpperCase(Locale.ROOT);
        String second = t.size() > 1 ? t.get(1).text.toUpperCase(Locale.ROOT) : "";
        switch (first) {
            case "USE":
                db(t.get(1).text);
                return affected(0);
            case "CREATE":
                if (second.equals("DATABASE")) {
                    return createDatabase(t);
                }
                return createTable(t, defaultDb);
            case "DROP":
                return drop(t, defaultDb);
            case "ALTER":
                return alter(t, defaultDb);
            case "SHOW":
                return show(t, defaultDb);
            case "DESCRIBE":
            case "DESC":
                return describe(t, defaultDb);
            case "INSERT":
                return insert(t, defaultDb);
            case "DELETE":
                return delete(t, defaultDb);
            case "SELECT":
            case "(":
                return select(t, defaultDb);
            default:
                throw new SQLException("syntax error near \"" + t.get(0).text + "\"");
        }
    }

    // ---- catalog -------------------------------------------------------------------------------------------

    private Db db(String name) throws SQLException {
        if (name == null) {
            throw new SQLException("Database not specified");
        }
        Db db = dbs.get(name.toLowerCase(Locale.ROOT));
        if (db == null && !name.equalsIgnoreCase("information_schema")) {
            throw new SQLException("Database not exist: " + name);
        }
        return db;
    }

    /** [db, name] of a possibly qualified name starting at index i; the index after it in next[0]. */
    private static String[] qualified(List<Tok> t, int i, String defaultDb, int[] next) {
        if (i + 2 < t.size() && t.get(i + 1).is(".")) {
            next[0] = i + 3;
            return new String[]{t.get(i).text, t.get(i + 2).text};
        }
        next[0] = i + 1;
        return new String[]{defaultDb, t.get(i).text};
    }

    private Table table(Db db, String name) throws SQLException {
        Table table = db.tables.get(name.toLowerCase(Locale.ROOT));
        if (table == null) {
            throw new SQLException("Table does not exist: " + name);
        }
        return table;
    }

    private void refreshInformationSchema() throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute("DELETE FROM TD_INFORMATION_SCHEMA.INS_DATABASES");
            st.execute("DELETE FROM TD_INFORMATION_SCHEMA.INS_STABLES");
        }
        try (PreparedStatement dbPs = h2.prepareStatement("INSERT INTO TD_INFORMATION_SCHEMA.INS_DATABASES VALUES (?, ?)");
             PreparedStatement stPs = h2.prepareStatement("INSERT INTO TD_INFORMATION_SCHEMA.INS_STABLES VALUES (?, ?)")) {
            for (Db db : dbs.values()) {
                dbPs.setString(1, db.name);
                dbPs.setLong(2, db.keepMinutes);
                dbPs.executeUpdate();
                for (Table table : db.tables.values()) {
                    if (table.stable) {
                        stPs.setString(1, table.name);
                        stPs.setString(2, db.name);
                        stPs.executeUpdate();
                    }
                }
            }
        }
    }

    private void h2(String sql) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute(sql);
        }
    }

    private static Result affected(int rows) {
        Result r = new Result();
        r.affected = rows;
        return r;
    }

    /**
     * Every column of these SHOW results is reported as VARCHAR(1024), whereas TDengine gives
     * typed columns such as timestamps and integers.
     */
    private static Result rows(String[] names, List<List<Object>> data) {
        Result r = new Result();
        for (String name : names) {
            r.meta.add(new String[]{name, "VARCHAR", "1024"});
        }
        r.rows.addAll(data);
        return r;
    }

    // ---- DDL -----------------------------------------------------------------------------------------------

    private Result createDatabase(List<Tok> t) throws SQLException {
        // Every option after the database name is ignored, including KEEP, PRECISION and VGROUPS.
        // Only a later ALTER DATABASE ... KEEP changes anything, while TDengine applies these
        // options at creation.
        int i = 2;
        boolean ifNotExists = t.get(i).is("IF");
        if (ifNotExists) {
            i += 3;
        }
        String name = t.get(i).text;
        if (dbs.containsKey(name.toLowerCase(Locale.ROOT))) {
            if (ifNotExists) {
                return affected(0);
            }
            throw new SQLException("Database already exists: " + name);
        }
        dbs.put(name.toLowerCase(Locale.ROOT), new Db(name));
        h2("CREATE SCHEMA " + name);
        refreshInformationSchema();
        return affected(0);
    }

    private Result createTable(List<Tok> t, String defaultDb) throws SQLException {
        int i = 2;
        boolean ifNotExists = t.get(i).is("IF");
        if (ifNotExists) {
            i += 3;
        }
        int[] next = new int[1];
        String[] name = qualified(t, i, defaultDb, next);
        Db db = db(name[0]);
        i = next[0];
        int close = TdSql.close(t, i);
        List<Col> cols = columns(t.subList(i + 1, close));
        List<Col> tags = new ArrayList<>();
        i = close + 1;
        if (i < t.size() && t.get(i).is("TAGS")) {
            tags = columns(t.subList(i + 2, TdSql.close(t, i + 1)));
        }
        if (db.tables.containsKey(name[1].toLowerCase(Locale.ROOT))) {
            if (ifNotExists) {
                return affected(0);
            }
            throw new SQLException("Table already exists: " + name[1]);
        }
        Table table = new Table(name[1], !tags.isEmpty() || t.get(1).is("STABLE"));
        table.cols.addAll(cols);
        table.tags.addAll(tags);
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + db.name + "." + name[1] + " (tbname VARCHAR(192) INVISIBLE");
        for (Col c : table.all()) {
            ddl.append(", ").append(c.name).append(' ').append(c.h2Type());
        }
        ddl.append(", PRIMARY KEY (tbname, ").append(cols.get(0).name).append("))");
        h2(ddl.toString());
        db.tables.put(name[1].toLowerCase(Locale.ROOT), table);
        refreshInformationSchema();
        return affected(0);
    }

    /** Column definitions: name type[(length)] [UNSIGNED], ... */
    private static List<Col> columns(List<Tok> defs) {
        List<Col> cols = new ArrayList<>();
        for (List<Tok> def : TdSql.splitCommas(defs)) {
            cols.add(column(def));
        }
        return cols;
    }

    private static Col column(List<Tok> def) {
        String type = def.get(1).text.toUpperCase(Locale.ROOT);
        int length = 8;
        if (def.size() > 3 && def.get(2).is("(")) {
            length = Integer.parseInt(def.get(3).text);
        }
        if (def.stream().anyMatch(x -> x.is("UNSIGNED"))) {
            type = "U" + type;
        }
        if (type.equals("BINARY")) {
            type = "VARCHAR";
        }
        return new Col(def.get(0).text, type, length);
    }

    private Result drop(List<Tok> t, String defaultDb) throws SQLException {
        int i = 2;
        boolean ifExists = i < t.size() && t.get(i).is("IF");
        if (ifExists) {
            i += 2;
        }
        if (t.get(1).is("DATABASE")) {
            Db db = dbs.remove(t.get(i).text.toLowerCase(Locale.ROOT));
            if (db == null) {
                if (ifExists) {
                    return affected(0);
                }
                throw new SQLException("Database not exist: " + t.get(i).text);
            }
            h2("DROP SCHEMA " + db.name + " CASCADE");
            refreshInformationSchema();
            return affected(0);
        }
        int[] next = new int[1];
        String[] name = qualified(t, i, defaultDb, next);
        Db db = db(name[0]);
        Object[] sub = db.subTables.remove(name[1].toLowerCase(Locale.ROOT));
        if (sub != null) {
            h2("DELETE FROM " + db.name + "." + sub[0] + " WHERE tbname = '" + name[1].replace("'", "''") + "'");
            return affected(0);
        }
        Table table = db.tables.remove(name[1].toLowerCase(Locale.ROOT));
        if (table == null) {
            if (ifExists) {
                return affected(0);
            }
            throw new SQLException("Table does not exist: " + name[1]);
        }
        db.subTables.values().removeIf(s -> ((String) s[0]).equalsIgnoreCase(table.name));
        h2("DROP TABLE " + db.name + "." + table.name);
        refreshInformationSchema();
        return affected(0);
    }

    private Result alter(List<Tok> t, String defaultDb) throws SQLException {
        // ALTER DATABASE applies only KEEP; every other option is accepted and ignored. For
        // tables, only ADD and DROP take effect. MODIFY, RENAME and SET TAG changes are skipped
        // silently and still report success, whereas TDengine carries them out.
        if (t.get(1).is("DATABASE")) {
            Db db = db(t.get(2).text);
            for (int i = 3; i + 1 < t.size(); i++) {
                if (t.get(i).is("KEEP")) {
                    db.keepMinutes = minutes(t.get(i + 1).text);
                }
            }
            refreshInformationSchema();
            return affected(0);
        }
        int[] next = new int[1];
        String[] name = qualified(t, 2, defaultDb, next);
        Db db = db(name[0]);
        Table table = table(db, name[1]);
        int i = next[0];
        for (List<Tok> change : TdSql.splitCommas(t.subList(i, t.size()))) {
            if (change.get(0).is("ADD")) {
                Col col = column(change.subList(2, change.size()));
                if (table.find(col.name) != null) {
                    throw new SQLException("Duplicated column names: " + col.name);
                }
                (change.get(1).is("TAG") ? table.tags : table.cols).add(col);
                h2("ALTER TABLE " + db.name + "." + table.name + " ADD COLUMN " + col.name + " " + col.h2Type());
            } else if (change.get(0).is("DROP")) {
                Col col = table.find(change.get(2).text);
                table.cols.remove(col);
                table.tags.remove(col);
                h2("ALTER TABLE " + db.name + "." + table.name + " DROP COLUMN " + col.name);
            }
        }
        return affected(0);
    }

    /** A KEEP duration in minutes: a number with unit d, h or m (days without a unit). */
    private static long minutes(String duration) {
        Matcher m = DURATION.matcher(duration);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid keep value: " + duration);
        }
        long n = Long.parseLong(m.group(1));
        switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "m":
                return n;
            case "h":
                return n * 60;
            default:
                return n * 1440;
        }
    }

    private Result show(List<Tok> t, String defaultDb) throws SQLException {
        if (t.get(1).is("CREATE") && t.get(2).is("DATABASE")) {
            Db db = db(t.get(3).text);
            if (db == null) {
                throw new SQLException("Database not exist: " + t.get(3).text);
            }
            String keep = db.keepMinutes + "m";
            // Apart from the name and KEEP, the options in this text are fixed. They do not
            // reflect how the database was created.
            String text = "CREATE DATABASE `" + db.name + "` BUFFER 256 CACHESIZE 1 CACHEMODEL 'none' COMP 2 DURATION 14400m "
                    + "WAL_FSYNC_PERIOD 3000 MAXROWS 4096 MINROWS 100 KEEP " + keep + "," + keep + "," + keep
                    + " PAGES 256 PAGESIZE 4 PRECISION 'ms' REPLICA 1 WAL_LEVEL 1 VGROUPS 2 SINGLE_STABLE 0";
            return rows(new String[]{"Database", "Create Database"}, List.of(List.of(db.name, text)));
        }
        if (t.get(1).is("CREATE")) {
            int[] next = new int[1];
            String[] name = qualified(t, 3, defaultDb, next);
            Table table = table(db(name[0]), name[1]);
            StringBuilder text = new StringBuilder("CREATE " + (table.stable ? "STABLE" : "TABLE") + " `" + table.name + "` (");
            text.append(String.join(", ", table.cols.stream().map(Col::ddl).toArray(String[]::new))).append(")");
            if (!table.tags.isEmpty()) {
                text.append(" TAGS (").append(String.join(", ", table.tags.stream().map(Col::ddl).toArray(String[]::new))).append(")");
            }
            return rows(new String[]{"Table", "Create Table"}, List.of(List.of(table.name, text.toString())));
        }
        if (t.get(1).is("DATABASES")) {
            List<List<Object>> data = new ArrayList<>();
            // Only information_schema is listed before the user databases. TDengine also lists
            // performance_schema.
            data.add(List.of("information_schema"));
            for (Db db : dbs.values()) {
                data.add(List.of(db.name));
            }
            return rows(new String[]{"name"}, data);
        }
        if (t.get(1).is("DNODES")) {
            // A single ready dnode is always reported, with three columns. TDengine reports the
            // real cluster nodes with more columns.
            return rows(new String[]{"id", "endpoint", "status"}, List.of(List.of("1", "localhost:6030", "ready")));
        }
        if (t.get(t.size() - 1).is("STABLES")) {
            Db db = db(t.size() > 2 ? t.get(1).text : defaultDb);
            List<List<Object>> data = new ArrayList<>();
            for (Table table : db.tables.values()) {
                if (table.stable) {
                    data.add(List.of(table.name));
                }
            }
            return rows(new String[]{"stable_name"}, data);
        }
        throw new SQLException("syntax error near \"" + t.get(1).text + "\"");
    }

    private Result describe(List<Tok> t, String defaultDb) throws SQLException {
        int[] next = new int[1];
        String[] name = qualified(t, 1, defaultDb, next);
        Db db = db(name[0]);
        Object[] sub = db.subTables.get(name[1].toLowerCase(Locale.ROOT));
        Table table = table(db, sub == null ? name[1] : (String) sub[0]);
        Result r = new Result();
        r.meta.add(new String[]{"field", "VARCHAR", "64"});
        r.meta.add(new String[]{"type", "VARCHAR", "32"});
        r.meta.add(new String[]{"length", "INT", "4"});
        r.meta.add(new String[]{"note", "VARCHAR", "16"});
        for (Col c : table.all()) {
            String type = c.type.startsWith("U") && !c.type.equals("UNSIGNED") ? c.type.substring(1) + " UNSIGNED" : c.type;
            r.rows.add(Arrays.asList(c.name, type, c.length, table.tags.contains(c) ? "TAG" : ""));
        }
        return r;
    }

    // ---- INSERT and DELETE ---------------------------------------------------------------------------------

    private Result insert(List<Tok> t, String defaultDb) throws SQLException {
        int i = 2;
        int count = 0;
        int[] next = new int[1];
        while (i < t.size()) {
            String[] name = qualified(t, i, defaultDb, next);
            i = next[0];
            Db db = db(name[0]);
            Table table;
            String subName = null;
            Map<String, Object> tagValues = new LinkedHashMap<>();
            if (i < t.size() && t.get(i).is("USING")) {
                String[] stableName = qualified(t, i + 1, name[0], next);
                i = next[0];
                table = table(db(stableName[0]), stableName[1]);
                List<String> tagNames = new ArrayList<>();
                if (t.get(i).is("(")) {
                    int close = TdSql.close(t, i);
                    t.subList(i + 1, close).stream().filter(Tok::isName).forEach(x -> tagNames.add(x.text));
                    i = close + 1;
                } else {
                    table.tags.forEach(c -> tagNames.add(c.name));
                }
                int close = TdSql.close(t, i + 1);
                List<List<Tok>> values = TdSql.splitCommas(t.subList(i + 2, close));
                for (int k = 0; k < tagNames.size(); k++) {
                    tagValues.put(tagNames.get(k), literal(values.get(k)));
                }
                i = close + 1;
                subName = name[1];
                db.subTables.putIfAbsent(subName.toLowerCase(Locale.ROOT), new Object[]{table.name, tagValues});
            } else {
                Object[] sub = db.subTables.get(name[1].toLowerCase(Locale.ROOT));
                if (sub != null) {
                    subName = name[1];
                    table = table(db, (String) sub[0]);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> known = (Map<String, Object>) sub[1];
                    tagValues.putAll(known);
                } else {
                    table = table(db, name[1]);
                    if (!table.stable) {
                        subName = table.name;
                    }
                }
            }
            List<String> columnNames = new ArrayList<>();
            if (t.get(i).is("(")) {
                int close = TdSql.close(t, i);
                t.subList(i + 1, close).stream().filter(x -> x.isName()).forEach(x -> columnNames.add(x.text));
                i = close + 1;
            } else {
                table.cols.forEach(c -> columnNames.add(c.name));
            }
            if (!t.get(i).is("VALUES")) {
                throw new SQLException("syntax error near \"" + t.get(i).text + "\"");
            }
            i++;
            while (i < t.size() && t.get(i).is("(")) {
                int close = TdSql.close(t, i);
                List<List<Tok>> values = TdSql.splitCommas(t.subList(i + 1, close));
                Map<String, Object> row = new LinkedHashMap<>(tagValues);
                for (int k = 0; k < columnNames.size(); k++) {
                    row.put(columnNames.get(k), literal(values.get(k)));
                }
                if (subName != null) {
                    row.put("tbname", subName);
                } else if (!row.containsKey("tbname")) {
                    throw new SQLException("tbname must be given when inserting into super table " + table.name);
                }
                write(db, table, row);
                count++;
                i = close + 1;
            }
        }
        return affected(count);
    }

    /** Writes one row, replacing the row of the same sub-table and time. */
    void write(String dbName, String tableName, Map<String, Object> row) throws SQLException {
        Db db = db(dbName);
        write(db, table(db, tableName), row);
    }

    private void write(Db db, Table table, Map<String, Object> row) throws SQLException {
        String tbname = String.valueOf(row.get("tbname"));
        if (table.stable && !db.subTables.containsKey(tbname.toLowerCase(Locale.ROOT))) {
            Map<String, Object> tags = new LinkedHashMap<>();
            table.tags.forEach(c -> tags.put(c.name, row.get(c.name)));
            db.subTables.put(tbname.toLowerCase(Locale.ROOT), new Object[]{table.name, tags});
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        names.add("tbname");
        values.add(tbname);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Col col = table.find(e.getKey());
            if (col != null) {
                names.add(col.name);
                values.add(convert(e.getValue(), col));
            } else if (!e.getKey().equalsIgnoreCase("tbname")) {
                throw new SQLException("Invalid column name: " + e.getKey());
            }
        }
        String sql = "MERGE INTO " + db.name + "." + table.name + " (" + String.join(", ", names) + ") KEY (tbname, "
                + table.cols.get(0).name + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement ps = h2.prepareStatement(sql)) {
            for (int k = 0; k < values.size(); k++) {
                ps.setObject(k + 1, values.get(k));
            }
            ps.executeUpdate();
        }
    }

    /** A literal of an INSERT: number, string, bool, null or now. */
    private static Object literal(List<Tok> value) {
        Tok first = value.get(0);
        if (first.kind == Kind.STRING) {
            return first.text;
        }
        if (first.is("NULL")) {
            return null;
        }
        if (first.is("TRUE") || first.is("FALSE")) {
            return Boolean.valueOf(first.text);
        }
        if (first.is("NOW")) {
            return new Timestamp(System.currentTimeMillis());
        }
        String number = first.is("-") ? "-" + value.get(1).text : first.text;
        return number.contains(".") || number.contains("e") || number.contains("E") ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
    }

    private static Object convert(Object value, Col col) {
        if (value == null) {
            return null;
        }
        switch (col.type) {
            case "TIMESTAMP":
                if (value instanceof Timestamp) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Timestamp(((Number) value).longValue());
                }
                String text = value.toString();
                return text.matches("-?\\d+") ? new Timestamp(Long.parseLong(text)) : Timestamp.valueOf(text);
            case "BOOL":
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return Boolean.valueOf(value.toString());
            case "VARCHAR":
            case "NCHAR":
            case "JSON":
                return value instanceof byte[] ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) : value.toString();
            case "FLOAT":
            case "DOUBLE":
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
            case "VARBINARY":
            case "GEOMETRY":
                return value instanceof byte[] ? value : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            default:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
    }

    private Result delete(List<Tok> t, String defaultDb) throws SQLException {
        int[] next = new int[1];
        String[] name = qualified(t, 2, defaultDb, next);
        Db db = db(name[0]);
        Object[] sub = db.subTables.get(name[1].toLowerCase(Locale.ROOT));
        Table table = table(db, sub == null ? name[1] : (String) sub[0]);
        String where = next[0] < t.size() ? expression(t.subList(next[0] + 1, t.size()), null) : "1=1";
        String sql = "DELETE FROM " + db.name + "." + table.name + " WHERE " + (sub == null ? "" : "tbname = '" + name[1].replace("'", "''") + "' AND ") + "(" + where + ")";
        try (Statement st = h2.createStatement()) {
            return affected(st.executeUpdate(sql));
        }
    }

    // ---- SELECT --------------------------------------------------------------------------------------------

    private Result select(List<Tok> t, String defaultDb) throws SQLException {
        Query q = new Query(defaultDb);
        String sql = translate(t, q);
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return q.fill == null ? result(rs) : fill(result(rs), q);
        }
    }

    /** What the outer query of a statement needs after it runs: FILL of INTERVAL windows. */
    private static final class Query {
        final String defaultDb;
        String fill;
        long interval;
        Long from;
        Long to;
        final List<Integer> windowColumns = new ArrayList<>();
        final List<Integer> partitionColumns = new ArrayList<>();

        Query(String defaultDb) {
            this.defaultDb = defaultDb;
        }
    }

    /** Translates SELECT ... [UNION ALL SELECT ...] into H2 SQL. */
    private String translate(List<Tok> t, Query q) throws SQLException {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).is("(")) {
                depth++;
            } else if (t.get(i).is(")")) {
                depth--;
            } else if (depth == 0 && t.get(i).is("UNION")) {
                parts.add(selectBlock(t.subList(start, i), q));
                start = i + (i + 1 < t.size() && t.get(i + 1).is("ALL") ? 2 : 1);
            }
        }
        parts.add(selectBlock(t.subList(start, t.size()), q));
        return String.join(" UNION ALL ", parts);
    }

    private static final String[] CLAUSES = {"FROM", "WHERE", "PARTITION", "INTERVAL", "FILL", "STATE_WINDOW", "GROUP", "ORDER", "LIMIT"};

    private String selectBlock(List<Tok> t, Query q) throws SQLException {
        if (t.get(0).is("(") && TdSql.close(t, 0) == t.size() - 1) {
            return "(" + translate(t.subList(1, t.size() - 1), q) + ")";
        }
        Map<String, List<Tok>> c = new LinkedHashMap<>();
        String current = "SELECT";
        c.put(current, new ArrayList<>());
        int depth = 0;
        for (int i = 1; i < t.size(); i++) {
            Tok tok = t.get(i);
            if (tok.is("(")) {
                depth++;
            } else if (tok.is(")")) {
                depth--;
            }
            String clause = depth == 0 && tok.kind == Kind.WORD ? clauseOf(tok) : null;
            if (clause != null && !c.containsKey(clause)) {
                current = clause;
                c.put(current, new ArrayList<>());
                if (tok.is("PARTITION") || tok.is("GROUP") || tok.is("ORDER")) {
                    i++;
                }
                continue;
            }
            c.get(current).add(tok);
        }
        // grouping refers to the source's columns by its alias, which no select alias can shadow
        String[] source = {null};
        String from = c.containsKey("FROM") ? from(c.get("FROM"), q, source) : null;
        List<String> partitionNames = new ArrayList<>();
        List<String> partitionCols = new ArrayList<>();
        for (List<Tok> p : TdSql.splitCommas(c.getOrDefault("PARTITION", new ArrayList<>()))) {
            partitionNames.add(expression(p, q));
            partitionCols.add(p.size() == 1 && p.get(0).isName() ? source[0] + "." + p.get(0).sql() : expression(p, q));
        }
        String where = c.containsKey("WHERE") ? expression(c.get("WHERE"), q) : null;
        boolean outer = q.fill == null && c.containsKey("FILL");
        if (c.containsKey("STATE_WINDOW")) {
            List<Tok> arg = c.get("STATE_WINDOW");
            String col = expression(arg.subList(1, arg.size() - 1), q);
            String inner = "SELECT __t.*, LAG(__t." + col + ") OVER (ORDER BY __t.time) AS __prev FROM (SELECT * FROM " + from
                    + (where == null ? "" : " WHERE " + where) + ") __t";
            String numbered = "SELECT __s.*, SUM(CASE WHEN __s.__prev IS NOT DISTINCT FROM __s." + col
                    + " THEN 0 ELSE 1 END) OVER (ORDER BY __s.time ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) AS __sw FROM ("
                    + inner + ") __s";
            return "SELECT " + selectList(c.get("SELECT"), q, null, partitionNames, null) + " FROM (" + numbered
                    + ") __w GROUP BY __sw, " + col;
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        String window = null;
        if (c.containsKey("INTERVAL")) {
            List<Tok> arg = c.get("INTERVAL");
            long interval = durationMillis(arg.get(1).text);
            window = "TS(FLOOR(MS(" + source[0] + ".time) / " + interval + ") * " + interval + ")";
            sql.append(selectList(c.get("SELECT"), q, window, partitionNames, outer ? q : null));
            if (outer) {
                List<Tok> fill = c.get("FILL");
                q.fill = fill.get(1).text.toUpperCase(Locale.ROOT);
                q.interval = interval;
                timeBounds(c.getOrDefault("WHERE", List.of()), q);
                List<String> keys = new ArrayList<>();
                partitionCols.forEach(p -> keys.add("COALESCE(CAST(" + p + " AS VARCHAR), '')"));
                sql.append(", MS(MIN(").append(window).append(")) AS __ws, ")
                        .append(keys.isEmpty() ? "''" : String.join(" || '|' || ", keys)).append(" AS __pk");
            }
        } else {
            sql.append(selectList(c.get("SELECT"), q, null, partitionNames, null));
        }
        if (from != null) {
            sql.append(" FROM ").append(from);
        }
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        List<String> groupBy = new ArrayList<>(partitionCols);
        if (c.containsKey("GROUP")) {
            for (List<Tok> g : TdSql.splitCommas(c.get("GROUP"))) {
                groupBy.add(expression(g, q));
            }
        }
        if (window != null) {
            groupBy.add(window);
        }
        if (!groupBy.isEmpty()) {
            sql.append(" GROUP BY ").append(String.join(", ", groupBy));
        }
        if (c.containsKey("ORDER")) {
            List<Tok> order = new ArrayList<>(c.get("ORDER"));
            boolean windowed = window != null;
            order.replaceAll(tok -> windowed && tok.is("time") ? new Tok(Kind.WORD, "_wstart") : tok);
            sql.append(" ORDER BY ").append(expression(order, q, window));
        } else if (window != null) {
            List<String> order = new ArrayList<>(partitionCols);
            order.add("MIN(" + window + ")");
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (c.containsKey("LIMIT")) {
            sql.append(" LIMIT ").append(TdSql.join(c.get("LIMIT")));
        }
        return sql.toString();
    }

    private static String clauseOf(Tok tok) {
        for (String clause : CLAUSES) {
            if (tok.is(clause)) {
                return clause;
            }
        }
        return null;
    }

    /** An INTERVAL duration in milliseconds: number with unit a, s, m, h, d or w (milliseconds without one). */
    private static long durationMillis(String text) {
        Matcher m = DURATION.matcher(text.replace("'", ""));
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid interval: " + text);
        }
        long n = Long.parseLong(m.group(1));
        // Units n (month) and y (year), and also u and b, fall through to milliseconds here. In
        // TDengine they mean months, years, microseconds and nanoseconds. For example,
        // INTERVAL(1n) becomes a 1 ms window.
        switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "s":
                return n * 1000;
            case "m":
                return n * 60_000;
            case "h":
                return n * 3_600_000;
            case "d":
                return n * 86_400_000;
            case "w":
                return n * 7 * 86_400_000;
            default:
                return n;
        }
    }

    /** The query's time range from top-level conditions time >= / > / < / <= number. */
    private static void timeBounds(List<Tok> where, Query q) {
        for (int i = 0; i + 2 < where.size(); i++) {
            if (where.get(i).is("time") && where.get(i + 2).kind == Kind.NUMBER) {
                long value = Long.parseLong(where.get(i + 2).text);
                String op = where.get(i + 1).text;
                if (op.equals(">=") || op.equals(">")) {
                    q.from = value + (op.equals(">") ? 1 : 0);
                } else if (op.equals("<") || op.equals("<=")) {
                    q.to = value + (op.equals("<=") ? 1 : 0);
                }
            }
        }
    }

    /** The FROM source with an alias (its own, or __src), which is written to alias[0]. */
    private String from(List<Tok> t, Query q, String[] alias) throws SQLException {
        int end = t.get(0).is("(") ? TdSql.close(t, 0) + 1 : t.size() > 1 && t.get(1).is(".") ? 3 : 1;
        alias[0] = end < t.size() ? t.get(t.size() - 1).sql() : "__src";
        if (t.get(0).is("(")) {
            return "(" + translate(t.subList(1, end - 1), new Query(q.defaultDb)) + ") " + alias[0];
        }
        int[] next = new int[1];
        String[] name = qualified(t, 0, q.defaultDb, next);
        if (name[0] != null && name[0].equalsIgnoreCase("information_schema")) {
            return "TD_INFORMATION_SCHEMA." + name[1] + " " + alias[0];
        }
        if (name[0] != null) {
            Db db = db(name[0]);
            Object[] sub = db.subTables.get(name[1].toLowerCase(Locale.ROOT));
            if (sub != null) {
                return "(SELECT * FROM " + db.name + "." + sub[0] + " WHERE tbname = '" + name[1].replace("'", "''") + "') " + alias[0];
            }
            table(db, name[1]);
            return db.name + "." + name[1] + " " + alias[0];
        }
        return name[1] + " " + alias[0];
    }

    /**
     * The select list: in an INTERVAL query (window not null) _wstart and a bare time are the window start,
     * a bare column that is not a partition column is the last value of the window.
     */
    private String selectList(List<Tok> t, Query q, String window, List<String> partitionCols, Query fill)
            throws SQLException {
        List<String> items = new ArrayList<>();
        List<List<Tok>> parts = TdSql.splitCommas(t);
        for (int k = 0; k < parts.size(); k++) {
            List<Tok> item = parts.get(k);
            if (fill != null && item.get(0).is("_wstart")) {
                fill.windowColumns.add(k);
            }
            boolean firstOrLast = item.size() > 3 && (item.get(0).is("first") || item.get(0).is("last")) && item.get(3).is(")");
            if (fill != null && partitionCols.contains(item.get(firstOrLast ? 2 : 0).sql())) {
                fill.partitionColumns.add(k);
            }
            if (window != null) {
                List<Tok> rewritten = new ArrayList<>();
                if (item.size() == 1 && item.get(0).isName() && !item.get(0).is("_wstart")) {
                    item = new ArrayList<>(item);
                    item.addAll(TdSql.tokenize("AS " + item.get(0).sql()));
                }
                for (int i = 0; i < item.size(); i++) {
                    Tok tok = item.get(i);
                    boolean call = i + 1 < item.size() && item.get(i + 1).is("(");
                    if (call && isAggregate(tok.text)) {
                        int close = TdSql.close(item, i + 1);
                        rewritten.addAll(item.subList(i, close + 1));
                        i = close;
                        continue;
                    }
                    boolean alias = i > 0 && item.get(i - 1).is("AS") || i == item.size() - 1 && i > 0 && item.get(i - 1).isName();
                    if (tok.isName() && !call && !alias && !partitionCols.contains(tok.sql())
                            && !isKeyword(tok) && !tok.is("_wstart")) {
                        rewritten.addAll(TdSql.tokenize(tok.is("time") ? "_wstart" : "last(" + tok.sql() + ")"));
                        continue;
                    }
                    rewritten.add(tok);
                }
                item = rewritten;
            }
            items.add(expression(item, q, window));
        }
        return String.join(", ", items);
    }

    private static boolean isAggregate(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return AGGREGATES.contains(n) || n.equals("FIRST") || n.equals("LAST") || n.equals("SPREAD") || n.equals("STDDEV");
    }

    private static boolean isKeyword(Tok tok) {
        return tok.kind == Kind.WORD && Arrays.asList("AS", "CASE", "WHEN", "THEN", "ELSE", "END", "AND", "OR", "NOT",
                "NULL", "IS", "IN", "LIKE", "DISTINCT", "TRUE", "FALSE").contains(tok.text.toUpperCase(Locale.ROOT));
    }

    private String expression(List<Tok> t, Query q) throws SQLException {
        return expression(t, q, null);
    }

    /** An expression with TDengine functions, epoch-millisecond time literals and subqueries turned into H2's. */
    private String expression(List<Tok> t, Query q, String window) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.size(); i++) {
            Tok tok = t.get(i);
            String out = tok.sql();
            boolean call = i + 1 < t.size() && t.get(i + 1).is("(");
            if (tok.is("(") && i + 1 < t.size() && t.get(i + 1).is("SELECT")) {
                int close = TdSql.close(t, i);
                out = "(" + translate(t.subList(i + 1, close), new Query(q.defaultDb)) + ")";
                i = close;
            } else if (call && (tok.is("first") || tok.is("last"))) {
                int close = TdSql.close(t, i + 1);
                out = (tok.is("first") ? "FIRST_TD(" : "LAST_TD(") + expression(t.subList(i + 2, close), q, window) + ", time)";
                i = close;
            } else if (call && tok.is("spread")) {
                int close = TdSql.close(t, i + 1);
                String arg = expression(t.subList(i + 2, close), q, window);
                out = "(MAX(" + arg + ") - MIN(" + arg + "))";
                i = close;
            } else if (call && tok.is("stddev")) {
                out = "STDDEV_POP";
            } else if (call && tok.is("now")) {
                out = "LOCALTIMESTAMP(3)";
                i += 2;
            } else if (call && tok.is("cast")) {
                int close = TdSql.close(t, i + 1);
                List<Tok> inner = new ArrayList<>(t.subList(i + 2, close));
                for (int k = 0; k < inner.size(); k++) {
                    if (inner.get(k).is("AS") && k + 1 < inner.size()) {
                        String type = inner.get(k + 1).text.toUpperCase(Locale.ROOT);
                        if (type.equals("BINARY") || type.equals("NCHAR")) {
                            inner.set(k + 1, new Tok(Kind.WORD, "VARCHAR"));
                        }
                    }
                }
                out = "CAST(" + expression(inner, q, window) + ")";
                i = close;
            } else if (tok.is("_wstart") && window != null) {
                // the window start is the same for every row of the group; as an aggregate H2 takes it anywhere
                out = "MIN(" + window + ")";
            } else if (tok.kind == Kind.NUMBER && i >= 2 && isTimeName(t.get(i - 2)) && isComparison(t.get(i - 1))) {
                out = "TS(" + tok.text + ")";
            } else if (tok.is("IN") && i > 0 && isTimeName(t.get(i - 1)) && i + 1 < t.size() && t.get(i + 1).is("(")) {
                int close = TdSql.close(t, i + 1);
                List<String> values = new ArrayList<>();
                for (List<Tok> v : TdSql.splitCommas(t.subList(i + 2, close))) {
                    String text = v.get(0).text;
                    values.add(text.matches("\\d+") ? "TS(" + text + ")" : v.get(0).sql());
                }
                out = "IN (" + String.join(", ", values) + ")";
                i = close;
            } else if (tok.is("information_schema") && i + 1 < t.size() && t.get(i + 1).is(".")) {
                out = "TD_INFORMATION_SCHEMA";
            }
            if (sb.length() > 0 && !out.equals(".") && sb.charAt(sb.length() - 1) != '.') {
                sb.append(' ');
            }
            sb.append(out);
        }
        return sb.toString();
    }

    private static boolean isTimeName(Tok tok) {
        return tok.isName() && (tok.text.equalsIgnoreCase("time") || tok.text.toLowerCase(Locale.ROOT).endsWith("_time")
                || tok.text.equalsIgnoreCase("_wstart") || tok.text.equalsIgnoreCase("ts"));
    }

    private static boolean isComparison(Tok tok) {
        return tok.kind == Kind.SYMBOL && Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=").contains(tok.text);
    }

    // ---- results -------------------------------------------------------------------------------------------

    private static Result result(ResultSet rs) throws SQLException {
        Result r = new Result();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            r.meta.add(new String[]{md.getColumnLabel(i).toLowerCase(Locale.ROOT), tdType(md.getColumnType(i)),
                    String.valueOf(length(md, i))});
        }
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                Object value = md.getColumnType(i) == Types.TIMESTAMP ? rs.getTimestamp(i) : rs.getObject(i);
                row.add(value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value);
            }
            r.rows.add(row);
        }
        return r;
    }

    private static String tdType(int sqlType) {
        switch (sqlType) {
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.BOOLEAN:
                return "BOOL";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "FLOAT";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DOUBLE";
            case Types.VARBINARY:
            case Types.BINARY:
                return "VARBINARY";
            default:
                return "VARCHAR";
        }
    }

    private static int length(ResultSetMetaData md, int i) throws SQLException {
        switch (tdType(md.getColumnType(i))) {
            case "VARCHAR":
            case "VARBINARY":
                return Math.min(Math.max(md.getPrecision(i), 1), 65517);
            case "BOOL":
            case "TINYINT":
                return 1;
            case "SMALLINT":
                return 2;
            case "INT":
            case "FLOAT":
                return 4;
            default:
                return 8;
        }
    }

    /**
     * FILL(NULL|PREV) of INTERVAL windows: every window of the query's time range for each partition, the
     * missing ones empty or a copy of the partition's previous window.
     */
    private static Result fill(Result r, Query q) {
        int ws = r.meta.size() - 2;
        int pk = r.meta.size() - 1;
        Map<Object, List<List<Object>>> byPartition = new LinkedHashMap<>();
        for (List<Object> row : r.rows) {
            byPartition.computeIfAbsent(row.get(pk), k -> new ArrayList<>()).add(row);
        }
        Result out = new Result();
        out.meta.addAll(r.meta.subList(0, ws));
        for (List<List<Object>> rows : byPartition.values()) {
            long from = q.from != null ? Math.floorDiv(q.from, q.interval) * q.interval : ((Number) rows.get(0).get(ws)).longValue();
            long to = q.to != null ? q.to : ((Number) rows.get(rows.size() - 1).get(ws)).longValue() + 1;
            Map<Long, List<Object>> byWindow = new LinkedHashMap<>();
            rows.forEach(row -> byWindow.put(((Number) row.get(ws)).longValue(), row));
            List<Object> previous = null;
            for (long w = from; w < to; w += q.interval) {
                List<Object> row = byWindow.get(w);
                if (row == null) {
                    // Only PREV copies an earlier window. Every other FILL mode, including VALUE,
                    // LINEAR and NEXT, leaves a missing window's values null, whereas TDengine
                    // fills them with the given value, by interpolation, or from the next window.
                    row = new ArrayList<>(previous != null && q.fill.equals("PREV") ? previous : java.util.Collections.nCopies(r.meta.size(), null));
                    for (int k : q.partitionColumns) {
                        row.set(k, rows.get(0).get(k));
                    }
                    for (int k : q.windowColumns) {
                        row.set(k, new Timestamp(w));
                    }
                }
                previous = row;
                out.rows.add(new ArrayList<>(row.subList(0, ws)));
            }
        }
        return out;
    }
}
