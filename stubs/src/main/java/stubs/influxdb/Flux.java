/*
 * Parses a Flux pipeline into calls and requires it to start with from() and range(). It reads the
 * bucket's tables from the given Source over that range, then passes the whole list of tables
 * through each later call in turn. Every step works per table and keeps only tables that still
 * have rows. csv() renders the final list. Predicates for filter and stateCount become row lambdas
 * built by a small recursive-descent parser over the tokens that TOKEN yields.
 */
package stubs.influxdb;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Flux engine of InfluxDB 2 (none can be had here; see {@link FluxGateway}). It evaluates the
 * pipelines that the InfluxDB store sends, and only the functions they use: {@code from range filter group max
 * min sum mean first last spread median count stddev distinct stateCount sort aggregateWindow fill drop limit},
 * over Flux's data model (a stream of tables, one per series and field, with a group key), and writes the result
 * as annotated CSV. Any other function is an error, as on a real server.
 */
public final class Flux {

    /** Reads the points of a bucket ({@code db/rp}) in [start, stop) as tables, one per series and field. */
    public interface Source {
        List<Table> read(String bucket, Instant start, Instant stop) throws IOException;
    }

    /** A Flux table: ordered columns with their CSV data types, the group key columns and the rows. */
    public static final class Table {
        final List<String> columns = new ArrayList<>();
        final Map<String, String> types = new HashMap<>();
        final List<String> key = new ArrayList<>();
        final List<Map<String, Object>> rows = new ArrayList<>();

        public Table column(String name, String type, boolean inKey) {
            if (!columns.contains(name)) {
                columns.add(name);
            }
            types.put(name, type);
            if (inKey && !key.contains(name)) {
                key.add(name);
            }
            return this;
        }

        public void add(Map<String, Object> row) {
            rows.add(row);
        }

        Table like() {
            Table t = new Table();
            t.columns.addAll(columns);
            t.types.putAll(types);
            t.key.addAll(key);
            return t;
        }

        Map<String, Object> keyValues() {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : columns) {
                if (key.contains(column)) {
                    values.put(column, rows.isEmpty() ? null : rows.get(0).get(column));
                }
            }
            return values;
        }
    }

    /** An error in the query, answered as a bad request. */
    public static final class FluxException extends RuntimeException {
        public FluxException(String message) {
            super(message);
        }
    }

    private static final Set<String> SELECTORS = Set.of("first", "last", "min", "max");

    private final Source source;

    public Flux(Source source) {
        this.source = source;
    }

    /** Runs a pipeline {@code from(bucket:) |> range(…) |> …}. */
    public List<Table> query(String flux) throws IOException {
        List<Call> calls = new Parser(flux).pipeline();
        if (!"from".equals(calls.get(0).name)) {
            throw new FluxException("a query must begin with from()");
        }
        if (calls.size() < 2 || !"range".equals(calls.get(1).name)) {
            throw new FluxException("cannot submit unbounded read; try bounding 'from' with a call to 'range'");
        }
        Map<String, Object> range = calls.get(1).args;
        Instant stop = range.containsKey("stop") ? time(range.get("stop")) : Instant.now();
        List<Table> tables = source.read(string(calls.get(0).args, "bucket", null), time(range.get("start")), stop);
        for (Call call : calls.subList(2, calls.size())) {
            tables = apply(call.name, call.args, tables);
        }
        return tables;
    }

    private static Instant time(Object value) {
        if (value instanceof Long) {
            return Instant.ofEpochSecond((Long) value);
        }
        if (value instanceof Instant) {
            return (Instant) value;
        }
        if (value instanceof Duration) {
            return Instant.now().plus((Duration) value);
        }
        throw new FluxException("range() takes an integer, a time or a duration, not " + value);
    }

    /**
     * Only the arguments read here take effect. Any other argument a query passes, such as
     * filter's onEmpty, median's method or aggregateWindow's offset, is silently ignored, whereas
     * InfluxDB applies it.
     */
    private List<Table> apply(String name, Map<String, Object> args, List<Table> in) {
        switch (name) {
            case "filter":
                return filter(in, (Fn) args.get("fn"));
            case "group":
                return group(in, strings(args, "columns"));
            case "first":
            case "last":
            case "min":
            case "max":
                return select(in, name, string(args, "column", "_value"));
            case "sum":
            case "mean":
            case "spread":
            case "median":
            case "stddev":
            case "count":
                return aggregate(in, name, string(args, "column", "_value"));
            case "distinct":
                return distinct(in, string(args, "column", "_value"));
            case "stateCount":
                return stateCount(in, (Fn) args.get("fn"), string(args, "column", "stateCount"));
            case "sort":
                return sort(in, args.containsKey("columns") ? strings(args, "columns") : List.of("_value"),
                        Boolean.TRUE.equals(args.get("desc")));
            case "aggregateWindow":
                return aggregateWindow(in, (Duration) args.get("every"), ((FnRef) args.get("fn")).name,
                        !Boolean.FALSE.equals(args.get("createEmpty")));
            case "fill":
                return fill(in, string(args, "column", "_value"), Boolean.TRUE.equals(args.get("usePrevious")), args.get("value"));
            case "drop":
                return drop(in, strings(args, "columns"));
            case "limit":
                return limit(in, ((Number) args.get("n")).intValue(),
                        args.containsKey("offset") ? ((Number) args.get("offset")).intValue() : 0);
            default:
                throw new FluxException("undefined identifier " + name);
        }
    }

    private static String string(Map<String, Object> args, String name, String orElse) {
        Object value = args.get(name);
        if (value == null && orElse == null) {
            throw new FluxException("missing required argument " + name);
        }
        return value == null ? orElse : (String) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Map<String, Object> args, String name) {
        return args.containsKey(name) ? (List<String>) args.get(name) : List.of();
    }

    private static List<Table> perTable(List<Table> in, Function<Table, Table> fn) {
        List<Table> out = new ArrayList<>();
        for (Table table : in) {
            Table result = fn.apply(table);
            if (!result.rows.isEmpty()) {
                out.add(result);
            }
        }
        return out;
    }

    private static List<Table> filter(List<Table> in, Fn fn) {
        return perTable(in, table -> {
            Table out = table.like();
            table.rows.stream().filter(row -> Boolean.TRUE.equals(fn.body.eval(row))).forEach(out::add);
            return out;
        });
    }

    private static List<Table> group(List<Table> in, List<String> columns) {
        Map<List<Object>, Table> groups = new LinkedHashMap<>();
        for (Table table : in) {
            Set<Table> merged = new HashSet<>();
            for (Map<String, Object> row : table.rows) {
                List<Object> key = new ArrayList<>();
                columns.forEach(c -> key.add(row.get(c)));
                Table group = groups.computeIfAbsent(key, k -> new Table());
                if (merged.add(group)) {
                    for (String column : table.columns) {
                        String type = group.types.get(column);
                        if (type != null && !type.equals(table.types.get(column))) {
                            throw new FluxException("schema collision: cannot group " + column + " of type " + type
                                    + " with " + table.types.get(column));
                        }
                        group.column(column, table.types.get(column), columns.contains(column));
                    }
                }
                group.add(row);
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return Expr.compareSameType(a, b);
    }

    private static List<Table> select(List<Table> in, String name, String column) {
        return perTable(in, table -> {
            Table out = table.like();
            Map<String, Object> chosen = null;
            for (Map<String, Object> row : table.rows) {
                Object value = row.get(column);
                if (value == null) {
                    continue;
                }
                if (chosen == null || "last".equals(name)
                        || "max".equals(name) && compare(value, chosen.get(column)) > 0
                        || "min".equals(name) && compare(value, chosen.get(column)) < 0) {
                    chosen = row;
                }
            }
            if (chosen != null) {
                out.add(chosen);
            }
            return out;
        });
    }

    private static List<Table> aggregate(List<Table> in, String name, String column) {
        return perTable(in, table -> {
            String type = table.types.get(column);
            if (type == null && !"count".equals(name)) {
                throw new FluxException("column \"" + column + "\" does not exist");
            }
            List<Object> values = new ArrayList<>();
            table.rows.stream().map(r -> r.get(column)).filter(Objects::nonNull).forEach(values::add);
            if (!"count".equals(name) && !"double".equals(type) && !"long".equals(type)) {
                throw new FluxException("unsupported aggregate column type " + type + " for " + name + "()");
            }
            String outType = "count".equals(name) ? "long" : "sum".equals(name) || "spread".equals(name) ? type : "double";
            Table out = new Table();
            Map<String, Object> row = new LinkedHashMap<>(table.keyValues());
            for (String key : row.keySet()) {
                out.column(key, table.types.get(key), true);
            }
            out.column(column, outType, false);
            row.put(column, aggregateValue(name, values, "long".equals(outType)));
            out.add(row);
            return out;
        });
    }

    private static Object aggregateValue(String name, List<Object> values, boolean integral) {
        if ("count".equals(name)) {
            return (long) values.size();
        }
        if (values.isEmpty()) {
            return null;
        }
        double[] x = values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sorted().toArray();
        double sum = Arrays.stream(x).sum();
        double result;
        switch (name) {
            case "sum":
                result = sum;
                break;
            case "spread":
                result = x[x.length - 1] - x[0];
                break;
            case "mean":
                result = sum / x.length;
                break;
            // InfluxDB's median() defaults to the estimate_tdigest method, which gives an
            // estimate. On the same values its answer can therefore differ from the exact
            // interpolated one computed here.
            case "median":
                // the 0.5 quantile, interpolated between the two middle values of an even count
                double position = Math.min(Math.max(x.length / 2.0 - 0.5, 0), x.length - 1);
                int below = (int) Math.floor(position);
                result = x[below] + (x[Math.min(below + 1, x.length - 1)] - x[below]) * (position - below);
                break;
            default:
                // stddev in its default mode, sample
                if (x.length < 2) {
                    return null;
                }
                double mean = sum / x.length;
                result = Math.sqrt(Arrays.stream(x).map(v -> (v - mean) * (v - mean)).sum() / (x.length - 1));
        }
        return integral ? (Object) (long) result : (Object) result;
    }

    private static List<Table> distinct(List<Table> in, String column) {
        return perTable(in, table -> {
            Table out = new Table();
            Map<String, Object> key = table.keyValues();
            key.keySet().forEach(k -> out.column(k, table.types.get(k), true));
            out.column("_value", table.types.getOrDefault(column, "string"), false);
            Set<Object> seen = new LinkedHashSet<>();
            table.rows.forEach(r -> seen.add(r.get(column)));
            for (Object value : seen) {
                Map<String, Object> row = new LinkedHashMap<>(key);
                row.put("_value", value);
                out.add(row);
            }
            return out;
        });
    }

    private static List<Table> stateCount(List<Table> in, Fn fn, String column) {
        return perTable(in, table -> {
            Table out = table.like().column(column, "long", false);
            long count = -1;
            for (Map<String, Object> row : table.rows) {
                count = Boolean.TRUE.equals(fn.body.eval(row)) ? (count < 0 ? 1 : count + 1) : -1;
                Map<String, Object> copy = new LinkedHashMap<>(row);
                copy.put(column, count);
                out.add(copy);
            }
            return out;
        });
    }

    private static List<Table> sort(List<Table> in, List<String> columns, boolean desc) {
        return perTable(in, table -> {
            Table out = table.like();
            Comparator<Map<String, Object>> order = (a, b) -> {
                for (String column : columns) {
                    int c = compare(a.get(column), b.get(column));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            };
            table.rows.stream().sorted(desc ? order.reversed() : order).forEach(out::add);
            return out;
        });
    }

    /** Windows of {@code every} from the epoch, cut to the table's _start and _stop; _time is the window's stop. */
    private List<Table> aggregateWindow(List<Table> in, Duration every, String fn, boolean createEmpty) {
        long step = every.toNanos();
        return perTable(in, table -> {
            Map<String, Object> key = table.keyValues();
            long start = nanos((Instant) key.get("_start"));
            long stop = nanos((Instant) key.get("_stop"));
            TreeMap<Long, Table> windows = new TreeMap<>();
            boolean selector = SELECTORS.contains(fn);
            if (createEmpty && !selector) {
                for (long w = Math.floorDiv(start, step) * step; w < stop; w += step) {
                    windows.put(w, table.like());
                }
            }
            for (Map<String, Object> row : table.rows) {
                long w = Math.floorDiv(nanos((Instant) row.get("_time")), step) * step;
                windows.computeIfAbsent(w, k -> table.like()).add(row);
            }
            Table out = null;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map.Entry<Long, Table> window : windows.entrySet()) {
                List<Table> result = window.getValue().rows.isEmpty() ? List.of() : apply(fn, Map.of(), List.of(window.getValue()));
                Map<String, Object> row;
                if (result.isEmpty()) {
                    row = new LinkedHashMap<>(key);
                    row.put("_value", "count".equals(fn) ? (Object) 0L : null);
                } else {
                    row = new LinkedHashMap<>(result.get(0).rows.get(0));
                    out = out == null ? result.get(0).like() : out;
                }
                row.put("_time", instant(Math.min(window.getKey() + step, stop)));
                rows.add(row);
            }
            if (out == null) {
                out = new Table();
                for (String column : key.keySet()) {
                    out.column(column, table.types.get(column), true);
                }
                out.column("_value", "count".equals(fn) ? "long" : "double", false);
            }
            out.column("_time", "dateTime:RFC3339", false);
            rows.forEach(out::add);
            return out;
        });
    }

    private static long nanos(Instant time) {
        return time.getEpochSecond() * 1_000_000_000L + time.getNano();
    }

    private static Instant instant(long nanos) {
        return Instant.ofEpochSecond(Math.floorDiv(nanos, 1_000_000_000L), Math.floorMod(nanos, 1_000_000_000L));
    }

    private static List<Table> fill(List<Table> in, String column, boolean usePrevious, Object value) {
        return perTable(in, table -> {
            Table out = table.like();
            Object previous = null;
            for (Map<String, Object> row : table.rows) {
                Map<String, Object> copy = new LinkedHashMap<>(row);
                if (copy.get(column) == null) {
                    copy.put(column, usePrevious ? previous : value);
                }
                previous = copy.get(column);
                out.add(copy);
            }
            return out;
        });
    }

    private static List<Table> drop(List<Table> in, List<String> columns) {
        return perTable(in, table -> {
            Table out = table.like();
            out.columns.removeAll(columns);
            out.key.removeAll(columns);
            for (Map<String, Object> row : table.rows) {
                Map<String, Object> copy = new LinkedHashMap<>(row);
                copy.keySet().removeAll(columns);
                out.add(copy);
            }
            return out;
        });
    }

    private static List<Table> limit(List<Table> in, int n, int offset) {
        return perTable(in, table -> {
            Table out = table.like();
            table.rows.stream().skip(offset).limit(n).forEach(out::add);
            return out;
        });
    }

    /** The tables as annotated CSV ({@code #datatype}, {@code #group}, {@code #default}), as InfluxDB 2 answers. */
    public static String csv(List<Table> tables) {
        StringBuilder out = new StringBuilder();
        int id = 0;
        // Every table gets its own annotation and header block, preceded by a blank line. InfluxDB
        // repeats these rows only when the schema changes between consecutive tables; tables that
        // share a schema sit under one header.
        for (Table table : tables) {
            if (id > 0) {
                out.append("\r\n");
            }
            StringBuilder types = new StringBuilder("#datatype,string,long");
            StringBuilder group = new StringBuilder("#group,false,false");
            StringBuilder defaults = new StringBuilder("#default,_result,");
            StringBuilder header = new StringBuilder(",result,table");
            for (String column : table.columns) {
                types.append(',').append(table.types.get(column));
                group.append(',').append(table.key.contains(column));
                defaults.append(',');
                header.append(',').append(cell(column));
            }
            out.append(types).append("\r\n").append(group).append("\r\n").append(defaults).append("\r\n")
                    .append(header).append("\r\n");
            for (Map<String, Object> row : table.rows) {
                out.append(",,").append(id);
                for (String column : table.columns) {
                    out.append(',').append(cell(row.get(column)));
                }
                out.append("\r\n");
            }
            id++;
        }
        return out.toString();
    }

    private static String cell(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Instant) {
            return DateTimeFormatter.ISO_INSTANT.format((Instant) value);
        }
        String text = value instanceof Double && ((Double) value) == Math.rint((Double) value) && Math.abs((Double) value) < 1e15
                ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
        if (text.matches("(?s).*[,\"\r\n].*")) {
            return '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }

    // ---- parsing ----

    private static final class Call {
        final String name;
        final Map<String, Object> args = new HashMap<>();

        Call(String name) {
            this.name = name;
        }
    }

    /** {@code (r) => body}. */
    private static final class Fn {
        final Expr body;

        Fn(Expr body) {
            this.body = body;
        }
    }

    /** A function named as an argument, e.g. {@code fn: last}. */
    private static final class FnRef {
        final String name;

        FnRef(String name) {
            this.name = name;
        }
    }

    private interface Expr {
        Object eval(Map<String, Object> r);

        static int compareSameType(Object a, Object b) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).compareTo((String) b);
            }
            if (a instanceof Instant && b instanceof Instant) {
                return ((Instant) a).compareTo((Instant) b);
            }
            if (a instanceof Boolean && b instanceof Boolean) {
                return Boolean.compare((Boolean) a, (Boolean) b);
            }
            throw new FluxException("unsupported binary expression " + typeName(a) + " and " + typeName(b));
        }

        static String typeName(Object value) {
            return value instanceof Double ? "float" : value instanceof Long ? "int" : value instanceof Instant ? "time"
                    : value.getClass().getSimpleName().toLowerCase();
        }
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
            + "(?<time>\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2}))"
            + "|(?<duration>(?:\\d+(?:ns|us|µs|ms|mo|s|m|h|d|w|y))+)(?![A-Za-z0-9_])"
            + "|(?<float>\\d+\\.\\d*(?:[eE][+-]?\\d+)?)"
            + "|(?<int>\\d+)"
            + "|(?<string>\"(?:\\\\.|[^\"\\\\])*\")"
            + "|(?<ident>[A-Za-z_][A-Za-z0-9_]*)"
            + "|(?<op>\\|>|=>|==|!=|<=|>=|=~|!~|[()\\[\\],:.<>+\\-*/{}]))");

    private static final class Parser {
        private final List<Object[]> tokens = new ArrayList<>();
        private int at;

        Parser(String text) {
            Matcher m = TOKEN.matcher(text);
            int position = 0;
            while (position < text.length()) {
                if (text.substring(position).isBlank()) {
                    break;
                }
                if (!m.find(position) || m.start() != position) {
                    throw new FluxException("invalid Flux at " + position + ": " + text.substring(position));
                }
                for (String kind : new String[]{"time", "duration", "float", "int", "string", "ident", "op"}) {
                    if (m.group(kind) != null) {
                        tokens.add(new Object[]{kind, m.group(kind)});
                        break;
                    }
                }
                position = m.end();
            }
        }

        private String kind() {
            return at < tokens.size() ? (String) tokens.get(at)[0] : "eof";
        }

        private String text() {
            return at < tokens.size() ? (String) tokens.get(at)[1] : "";
        }

        private boolean accept(String op) {
            if (("op".equals(kind()) || "ident".equals(kind())) && op.equals(text())) {
                at++;
                return true;
            }
            return false;
        }

        private String expect(String kind) {
            if (!kind.equals(kind())) {
                throw new FluxException("expected " + kind + " but found '" + text() + "'");
            }
            return (String) tokens.get(at++)[1];
        }

        private void expectOp(String op) {
            if (!accept(op)) {
                throw new FluxException("expected '" + op + "' but found '" + text() + "'");
            }
        }

        List<Call> pipeline() {
            List<Call> calls = new ArrayList<>();
            do {
                Call call = new Call(expect("ident"));
                expectOp("(");
                while (!accept(")")) {
                    String name = expect("ident");
                    expectOp(":");
                    call.args.put(name, value());
                    accept(",");
                }
                calls.add(call);
            } while (accept("|>"));
            if (at < tokens.size()) {
                throw new FluxException("unexpected '" + text() + "'");
            }
            return calls;
        }

        private Object value() {
            if (accept("[")) {
                List<Object> values = new ArrayList<>();
                while (!accept("]")) {
                    values.add(value());
                    accept(",");
                }
                return values;
            }
            if ("op".equals(kind()) && "(".equals(text()) && at + 3 < tokens.size() && "=>".equals(tokens.get(at + 3)[1])) {
                at++;
                String parameter = expect("ident");
                expectOp(")");
                expectOp("=>");
                return new Fn(expression(parameter));
            }
            if ("ident".equals(kind()) && !"true".equals(text()) && !"false".equals(text())) {
                return new FnRef(expect("ident"));
            }
            return literal();
        }

        private Object literal() {
            boolean negative = accept("-");
            String kind = kind();
            String text = text();
            at++;
            switch (kind) {
                case "int":
                    return negative ? -Long.parseLong(text) : Long.parseLong(text);
                case "float":
                    return negative ? -Double.parseDouble(text) : Double.parseDouble(text);
                case "duration":
                    Duration d = duration(text);
                    return negative ? d.negated() : d;
                case "time":
                    return OffsetDateTime.parse(text).toInstant();
                case "string":
                    return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
                case "ident":
                    if ("true".equals(text) || "false".equals(text)) {
                        return Boolean.valueOf(text);
                    }
                    // fall through
                default:
                    throw new FluxException("unexpected '" + text + "'");
            }
        }

        private static Duration duration(String text) {
            Matcher m = Pattern.compile("(\\d+)(ns|us|µs|ms|mo|s|m|h|d|w|y)").matcher(text);
            Duration total = Duration.ZERO;
            while (m.find()) {
                long n = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "ns":
                        total = total.plusNanos(n);
                        break;
                    case "us":
                    case "µs":
                        total = total.plusNanos(n * 1000);
                        break;
                    case "ms":
                        total = total.plusMillis(n);
                        break;
                    case "s":
                        total = total.plusSeconds(n);
                        break;
                    case "m":
                        total = total.plusMinutes(n);
                        break;
                    case "h":
                        total = total.plusHours(n);
                        break;
                    case "d":
                        total = total.plusDays(n);
                        break;
                    case "w":
                        total = total.plusDays(7 * n);
                        break;
                    // The calendar units mo and y are refused here, while Flux accepts them in
                    // duration literals.
                    default:
                        throw new FluxException("calendar durations (mo, y) are not supported: " + text);
                }
            }
            return total;
        }

        private Expr expression(String parameter) {
            Expr left = conjunction(parameter);
            while (accept("or")) {
                Expr l = left;
                Expr r = conjunction(parameter);
                left = row -> Boolean.TRUE.equals(l.eval(row)) || Boolean.TRUE.equals(r.eval(row));
            }
            return left;
        }

        private Expr conjunction(String parameter) {
            Expr left = negation(parameter);
            while (accept("and")) {
                Expr l = left;
                Expr r = negation(parameter);
                left = row -> Boolean.TRUE.equals(l.eval(row)) && Boolean.TRUE.equals(r.eval(row));
            }
            return left;
        }

        private Expr negation(String parameter) {
            if (accept("not")) {
                Expr operand = negation(parameter);
                return row -> {
                    Object value = operand.eval(row);
                    return value == null ? null : !Boolean.TRUE.equals(value);
                };
            }
            Expr left = primary(parameter);
            // Only these comparisons and and, or and not are evaluated. The operators =~, !~, +,
            // -, * and / pass the tokenizer but make the pipeline fail to parse, and there are no
            // regex literals. Flux supports both regex matching and arithmetic in predicates.
            for (String op : new String[]{"==", "!=", "<=", ">=", "<", ">"}) {
                if (accept(op)) {
                    Expr right = primary(parameter);
                    return row -> comparison(op, left.eval(row), right.eval(row));
                }
            }
            return left;
        }

        private static Object comparison(String op, Object a, Object b) {
            if (a == null || b == null) {
                return null;
            }
            int c = a instanceof Number && b instanceof Number
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : Expr.compareSameType(a, b);
            switch (op) {
                case "==":
                    return c == 0;
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }

        private Expr primary(String parameter) {
            if (accept("(")) {
                Expr inner = expression(parameter);
                expectOp(")");
                return inner;
            }
            if ("ident".equals(kind()) && parameter.equals(text())) {
                at++;
                String column;
                if (accept(".")) {
                    column = expect("ident");
                } else {
                    expectOp("[");
                    column = (String) literal();
                    expectOp("]");
                }
                return row -> row.get(column);
            }
            Object value = literal();
            return row -> value;
        }
    }
}
