package com.lanrilor.snest.engine.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the snest platform's record filter (the platform cannot be had here). A filter is a list of
 * tokens in prefix notation: {@code "&"} (and), {@code "|"} (or) and {@link FilterOp} leaves. Operators:
 * {@code = != > < >= <= in like}.
 */
public class Filter implements Iterable<Object> {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|&&|\\|\\||==|!=|<>|>=|<=|=|>|<|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[A-Za-z0-9_.$\\-]+)");

    private final List<Object> tokens = new ArrayList<>();

    public Filter() {
    }

    /** A filter of one condition. */
    public Filter(String field, String op, Object value) {
        tokens.add(new FilterOp(field, op, value));
    }

    public static Filter equal(String field, Object value) {
        return new Filter(field, "=", value);
    }

    public static Filter equalNull(String field) {
        return new Filter(field, "=", null);
    }

    public static Filter AND(Filter... filters) {
        Filter result = new Filter();
        for (Filter filter : filters) {
            result.and(filter);
        }
        return result;
    }

    /** This filter and the other, in place. */
    public Filter and(Filter other) {
        return combine("&", other);
    }

    private Filter combine(String operator, Filter other) {
        if (other == null || other.tokens.isEmpty()) {
            return this;
        }
        if (!tokens.isEmpty()) {
            tokens.add(0, operator);
        }
        tokens.addAll(other.tokens);
        return this;
    }

    /** Reads a condition such as {@code p1 > 10 and (p2 == 1 or p3 != 'x')}. */
    public static Filter parse(String condition) {
        List<String> words = new ArrayList<>();
        Matcher m = TOKEN.matcher(condition);
        int at = 0;
        while (at < condition.length() && !condition.substring(at).isBlank()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("cannot read condition at: " + condition.substring(at));
            }
            words.add(m.group(1));
            at = m.end();
        }
        int[] pos = {0};
        Filter filter;
        try {
            filter = parseOr(words, pos);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("incomplete condition: " + condition);
        }
        if (pos[0] != words.size()) {
            throw new IllegalArgumentException("unexpected '" + words.get(pos[0]) + "' in condition: " + condition);
        }
        return filter;
    }

    private static Filter parseOr(List<String> words, int[] pos) {
        Filter left = parseAnd(words, pos);
        while (pos[0] < words.size() && isWord(words.get(pos[0]), "or", "||")) {
            pos[0]++;
            left = left.combine("|", parseAnd(words, pos));
        }
        return left;
    }

    private static Filter parseAnd(List<String> words, int[] pos) {
        Filter left = parseFactor(words, pos);
        while (pos[0] < words.size() && isWord(words.get(pos[0]), "and", "&&")) {
            pos[0]++;
            left = left.combine("&", parseFactor(words, pos));
        }
        return left;
    }

    private static Filter parseFactor(List<String> words, int[] pos) {
        String word = words.get(pos[0]++);
        if ("(".equals(word)) {
            Filter inner = parseOr(words, pos);
            if (!")".equals(words.get(pos[0]++))) {
                throw new IllegalArgumentException("missing ')'");
            }
            return inner;
        }
        String op = words.get(pos[0]++);
        op = "==".equals(op) ? "=" : "<>".equals(op) ? "!=" : op;
        if (!op.matches("=|!=|>|<|>=|<=")) {
            throw new IllegalArgumentException("not an operator: " + op);
        }
        return new Filter(word, op, literal(words.get(pos[0]++)));
    }

    private static boolean isWord(String word, String name, String symbol) {
        return word.equalsIgnoreCase(name) || word.equals(symbol);
    }

    private static Object literal(String word) {
        char first = word.charAt(0);
        if (first == '\'' || first == '"') {
            return word.substring(1, word.length() - 1).replace("" + first + first, "" + first);
        }
        if ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word)) {
            return Boolean.valueOf(word);
        }
        try {
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    @Override
    public Iterator<Object> iterator() {
        return tokens.iterator();
    }

    /** Whether a record (field name to value) satisfies this filter; an empty filter matches all. */
    public boolean matches(Map<String, Object> record) {
        if (tokens.isEmpty()) {
            return true;
        }
        int[] pos = {0};
        return evaluate(record, pos);
    }

    private boolean evaluate(Map<String, Object> record, int[] pos) {
        Object token = tokens.get(pos[0]++);
        if ("&".equals(token) || "|".equals(token)) {
            boolean left = evaluate(record, pos);
            boolean right = evaluate(record, pos);
            return "&".equals(token) ? left && right : left || right;
        }
        FilterOp op = (FilterOp) token;
        return op.test(record.get(op.getField()));
    }

    @Override
    public String toString() {
        return tokens.toString();
    }

    /** One condition: a field, an operator and a value. */
    public static class FilterOp {
        private final String field;
        private final String op;
        private final Object value;

        public FilterOp(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public String getOp() {
            return op;
        }

        public Object getValue() {
            return value;
        }

        boolean test(Object actual) {
            switch (op) {
                case "=":
                    return same(actual, value);
                case "!=":
                    return !same(actual, value);
                case "in":
                    return value instanceof Collection && ((Collection<?>) value).stream().anyMatch(v -> same(actual, v));
                case "like":
                    return actual != null && value != null && String.valueOf(actual).matches(
                            ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                default:
                    if (actual == null || value == null) {
                        return false;
                    }
                    int c = compare(actual, value);
                    return op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : c <= 0;
            }
        }

        private static boolean same(Object a, Object b) {
            if (a instanceof Number && b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
                return a != null && b != null && compare(a, b) == 0;
            }
            return Objects.equals(a == null ? null : String.valueOf(a), b == null ? null : String.valueOf(b));
        }

        private static int compare(Object a, Object b) {
            Double x = toDouble(a);
            Double y = toDouble(b);
            if (x != null && y != null) {
                return Double.compare(x, y);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }

        private static Double toDouble(Object o) {
            if (o instanceof Number) {
                return ((Number) o).doubleValue();
            }
            if (o instanceof Boolean) {
                return (Boolean) o ? 1.0 : 0.0;
            }
            try {
                return Double.valueOf(String.valueOf(o));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return field + " " + op + " " + value;
        }
    }
}
