// Stand-in for the Kingdee Cosmic platform: the expressions of data set selects and filters: fields, 'text' and "text",
// numbers, cast(x as String), +, comparisons (=, <>, !=, <, >, <=, >=), in (...), is [not] null, case when .. then .. else .. end, and, or.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

class Expr {
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < text.length() && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>')) {
                tokens.add(text.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    /** An expression over a row's fields. */
    static Function<Row, Object> parse(String text) {
        Expr e = new Expr(text);
        Function<Row, Object> f = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String token) {
        if (peek().equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private Function<Row, Object> or() {
        Function<Row, Object> left = and();
        while (accept("or")) {
            Function<Row, Object> l = left, r = and();
            left = row -> truth(l.apply(row)) || truth(r.apply(row));
        }
        return left;
    }

    private Function<Row, Object> and() {
        Function<Row, Object> left = comparison();
        while (accept("and")) {
            Function<Row, Object> l = left, r = comparison();
            left = row -> truth(l.apply(row)) && truth(r.apply(row));
        }
        return left;
    }

    private Function<Row, Object> comparison() {
        Function<Row, Object> left = additive();
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return row -> (left.apply(row) == null) != not;
        }
        if (accept("in")) {
            accept("(");
            List<Function<Row, Object>> items = new ArrayList<>();
            while (!accept(")")) {
                items.add(additive());
                accept(",");
            }
            return row -> items.stream().anyMatch(i -> same(left.apply(row), i.apply(row)));
        }
        String op = peek();
        if (List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(op)) {
            pos++;
            Function<Row, Object> right = additive();
            return row -> {
                Object a = left.apply(row), b = right.apply(row);
                switch (op) {
                    case "=":
                        return same(a, b);
                    case "<>":
                    case "!=":
                        return !same(a, b);
                    default:
                        int c = compare(a, b);
                        return "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0 : "<=".equals(op) ? c <= 0 : c >= 0;
                }
            };
        }
        return left;
    }

    private Function<Row, Object> additive() {
        Function<Row, Object> left = primary();
        while (accept("+")) {
            Function<Row, Object> l = left, r = primary();
            left = row -> {
                Object a = l.apply(row), b = r.apply(row);
                if (a instanceof Number && b instanceof Number) {
                    return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
                }
                return String.valueOf(a) + b;
            };
        }
        return left;
    }

    private Function<Row, Object> primary() {
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Function<Row, Object> inner = or();
            accept(")");
            return inner;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            String text = t.substring(1, t.length() - 1);
            return row -> text;
        }
        if (t.equalsIgnoreCase("cast") && accept("(")) {
            Function<Row, Object> inner = or();
            accept("as");
            String type = tokens.get(pos++);
            accept(")");
            return row -> {
                Object v = inner.apply(row);
                return v == null ? null : "String".equalsIgnoreCase(type) ? v.toString() : Long.valueOf(v.toString());
            };
        }
        if (t.equalsIgnoreCase("case") && accept("when")) {
            Function<Row, Object> when = or();
            accept("then");
            Function<Row, Object> then = or();
            Function<Row, Object> otherwise = accept("else") ? or() : row -> null;
            accept("end");
            return row -> truth(when.apply(row)) ? then.apply(row) : otherwise.apply(row);
        }
        if (t.equalsIgnoreCase("null")) {
            return row -> null;
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            Object n = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return row -> n;
        }
        return row -> row.get(t);
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(v.toString()) && !"".equals(v.toString());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) String.valueOf(a)).compareTo(String.valueOf(b));
    }
}
