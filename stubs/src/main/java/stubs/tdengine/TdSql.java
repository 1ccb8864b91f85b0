package stubs.tdengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Part of the TDengine stand-in: the tokens of a TDengine SQL statement. */
final class TdSql {
    enum Kind { WORD, QUOTED_NAME, STRING, NUMBER, SYMBOL }

    /** One token; for names and strings {@code text} is the content without quotes. */
    static final class Tok {
        final Kind kind;
        final String text;

        Tok(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String word) {
            return (kind == Kind.WORD || kind == Kind.SYMBOL) && text.equalsIgnoreCase(word);
        }

        boolean isName() {
            return kind == Kind.WORD || kind == Kind.QUOTED_NAME;
        }

        /** The token as H2 SQL: names bare, strings in single quotes. */
        String sql() {
            switch (kind) {
                case STRING:
                    return "'" + text.replace("'", "''") + "'";
                case QUOTED_NAME:
                    return text.matches("[A-Za-z_][A-Za-z0-9_]*") ? text : "\"" + text.toUpperCase(Locale.ROOT) + "\"";
                default:
                    return text;
            }
        }

        @Override
        public String toString() {
            return sql();
        }
    }

    private TdSql() {
    }

    static List<Tok> tokenize(String sql) {
        List<Tok> toks = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < n && sql.charAt(j) != c) {
                    if (sql.charAt(j) == '\\' && j + 1 < n) {
                        j++;
                    }
                    sb.append(sql.charAt(j++));
                }
                toks.add(new Tok(Kind.STRING, sb.toString()));
                i = j + 1;
            } else if (c == '`') {
                // An unclosed backtick leaves j at -1, so substring throws
                // StringIndexOutOfBoundsException here instead of giving the syntax error TDengine
                // reports.
                int j = sql.indexOf('`', i + 1);
                toks.add(new Tok(Kind.QUOTED_NAME, sql.substring(i + 1, j)));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Tok(Kind.NUMBER, sql.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                    j++;
                }
                toks.add(new Tok(Kind.WORD, sql.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals(">=") || two.equals("<=") || two.equals("!=") || two.equals("<>")) {
                    toks.add(new Tok(Kind.SYMBOL, two));
                    i += 2;
                } else {
                    toks.add(new Tok(Kind.SYMBOL, String.valueOf(c)));
                    i++;
                }
            }
        }
        return toks;
    }

    /** The index of the parenthesis that closes the one at {@code open}. */
    static int close(List<Tok> toks, int open) {
        int depth = 0;
        for (int i = open; i < toks.size(); i++) {
            if (toks.get(i).is("(")) {
                depth++;
            } else if (toks.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced parentheses");
    }

    static String join(List<Tok> toks) {
        StringBuilder sb = new StringBuilder();
        for (Tok t : toks) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(t.sql());
        }
        return sb.toString();
    }

    /** Splits a list at the top-level commas. */
    static List<List<Tok>> splitCommas(List<Tok> toks) {
        List<List<Tok>> parts = new ArrayList<>();
        List<Tok> current = new ArrayList<>();
        int depth = 0;
        for (Tok t : toks) {
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            }
            if (depth == 0 && t.is(",")) {
                parts.add(current);
                current = new ArrayList<>();
            } else {
                current.add(t);
            }
        }
        if (!current.isEmpty()) {
            parts.add(current);
        }
        return parts;
    }
}
