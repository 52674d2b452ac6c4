/*
 * Evaluates a formula while parsing it, by recursive descent. Each parse method handles one
 * precedence level and calls the next tighter one: from || through &&, comparisons, + -, * / %,
 * unary signs and !, then ^, down to numbers, names, calls and parentheses. All methods share the
 * cursor pos, which eval resets, and each returns the value of what it consumed. Logic uses 1 for
 * true and 0 for false.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The formula engine: evaluates an arithmetic formula whose field references are already
 * replaced by their values, e.g. "(12 + 3.5) * 2", "IF(5 > 3, 1, 0)", "ROUND(10 / 3, 2)".
 * Operators: + - * / % ^, comparisons (= == != <> < <= > >=, true is 1), && || and !;
 * functions: IF, MIN, MAX, ABS, ROUND, FLOOR, CEILING, SQRT, NOT; constants TRUE, FALSE, PI.
 */
public class Expression {
    /**
     * DECIMAL64 keeps 16 significant digits with half-even rounding, so 10 / 3 gives
     * 3.333333333333333.
     */
    private static final MathContext MC = MathContext.DECIMAL64;

    private final String expression;
    /**
     * Read position in expression. Every parse step moves it, so one instance runs one evaluation
     * at a time.
     */
    private int pos;

    /**
     * @param expression the formula
     * @param userServiceContext the context the formula is evaluated for (its values are already in the text)
     */
    public Expression(String expression, UserServiceContext userServiceContext) {
        // A null formula becomes empty, which eval rejects with "Value expected".
        this.expression = expression == null ? "" : expression.trim();
    }

    /** The value of the formula; fails with IllegalArgumentException on a malformed formula. */
    public BigDecimal eval() {
        pos = 0;
        BigDecimal value = parseOr();
        skipSpaces();
        // Text left after a whole formula is an error: in "2 3" the parse stops after 2 and fails
        // on '3'.
        if (pos < expression.length()) {
            throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' at " + pos + " in: " + expression);
        }
        // Trailing zeros are dropped, but a negative scale is set back to 0. So 2.50 gives 2.5,
        // while 100, which strips to 1E+2, gives 100.
        return value.stripTrailingZeros().scale() < 0 ? value.setScale(0) : value.stripTrailingZeros();
    }

    private BigDecimal parseOr() {
        BigDecimal left = parseAnd();
        // Both sides are parsed, and so evaluated, before the test; only IF leaves a branch
        // unevaluated.
        while (take("||")) {
            BigDecimal right = parseAnd();
            left = bool(isTrue(left) || isTrue(right));
        }
        return left;
    }

    private BigDecimal parseAnd() {
        BigDecimal left = parseComparison();
        while (take("&&")) {
            BigDecimal right = parseComparison();
            left = bool(isTrue(left) && isTrue(right));
        }
        return left;
    }

    private BigDecimal parseComparison() {
        BigDecimal left = parseSum();
        while (true) {
            // Longer tokens are tried first because take matches prefixes: taking "=" first from
            // "==5" would leave "=5" and fail. Comparisons chain left to right, so 1 < 2 < 3 is (1
            // < 2) < 3, which is 1.
            if (take("==") || take("=")) {
                left = bool(left.compareTo(parseSum()) == 0);
            } else if (take("!=") || take("<>")) {
                left = bool(left.compareTo(parseSum()) != 0);
            } else if (take("<=")) {
                left = bool(left.compareTo(parseSum()) <= 0);
            } else if (take(">=")) {
                left = bool(left.compareTo(parseSum()) >= 0);
            } else if (take("<")) {
                left = bool(left.compareTo(parseSum()) < 0);
            } else if (take(">")) {
                left = bool(left.compareTo(parseSum()) > 0);
            } else {
                return left;
            }
        }
    }

    private BigDecimal parseSum() {
        BigDecimal left = parseProduct();
        while (true) {
            if (take("+")) {
                left = left.add(parseProduct(), MC);
            } else if (take("-")) {
                left = left.subtract(parseProduct(), MC);
            } else {
                return left;
            }
        }
    }

    private BigDecimal parseProduct() {
        BigDecimal left = parseUnary();
        while (true) {
            if (take("*")) {
                left = left.multiply(parseUnary(), MC);
            } else if (take("/")) {
                // The quotient is rounded to MC, so a non-terminating result does not fail. A zero
                // divisor throws ArithmeticException.
                left = left.divide(parseUnary(), MC);
            } else if (take("%")) {
                // The remainder takes the sign of the left value: -7 % 3 is -1.
                left = left.remainder(parseUnary(), MC);
            } else {
                return left;
            }
        }
    }

    private BigDecimal parseUnary() {
        // Signs and ! bind looser than ^ because they wrap parsePower: -2^2 is -(2^2) = -4.
        if (take("-")) {
            return parseUnary().negate();
        }
        if (take("+")) {
            return parseUnary();
        }
        if (take("!")) {
            return bool(!isTrue(parseUnary()));
        }
        return parsePower();
    }

    private BigDecimal parsePower() {
        BigDecimal base = parseAtom();
        if (take("^")) {
            // The exponent is parsed with parseUnary, so ^ groups to the right and accepts a sign:
            // 2^3^2 is 2^9 = 512, and 2^-1 is 0.5.
            BigDecimal exponent = parseUnary();
            // Whole exponents up to 999 in size are computed in BigDecimal, and 0 to a negative
            // whole power throws on the division. Others, such as 2^0.5, go through Math.pow and
            // are exact only to double precision.
            if (exponent.stripTrailingZeros().scale() <= 0 && exponent.abs().compareTo(BigDecimal.valueOf(999)) <= 0) {
                int n = exponent.intValue();
                return n >= 0 ? base.pow(n, MC) : BigDecimal.ONE.divide(base.pow(-n, MC), MC);
            }
            return new BigDecimal(Math.pow(base.doubleValue(), exponent.doubleValue()), MC);
        }
        return base;
    }

    private BigDecimal parseAtom() {
        skipSpaces();
        if (take("(")) {
            BigDecimal value = parseOr();
            expect(")");
            return value;
        }
        int start = pos;
        // A number is a run of digits and dots with an optional e or E exponent, so ".5" and "1e3"
        // are read. A run such as "1.2.3" makes the BigDecimal constructor throw
        // NumberFormatException, which is an IllegalArgumentException.
        if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < expression.length() && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E')) {
                pos++;
                if (pos < expression.length() && (expression.charAt(pos) == '+' || expression.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
                    pos++;
                }
            }
            return new BigDecimal(expression.substring(start, pos), MC);
        }
        // Names are letters, digits and underscores, upper-cased so "round" matches ROUND. An
        // empty name means no value can start here, as after the * in "2 * )".
        while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) {
            pos++;
        }
        String name = expression.substring(start, pos).toUpperCase();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Value expected at " + pos + " in: " + expression);
        }
        // A name without "(" must be a constant. PI is the double Math.PI rounded to MC.
        if (!take("(")) {
            switch (name) {
                case "TRUE": return BigDecimal.ONE;
                case "FALSE": return BigDecimal.ZERO;
                case "PI": return new BigDecimal(Math.PI, MC);
                default: throw new IllegalArgumentException("Unknown name '" + name + "' in: " + expression);
            }
        }
        // IF is parsed separately so that the branch not taken is skipped instead of evaluated.
        if ("IF".equals(name)) {
            return parseIf();
        }
        List<BigDecimal> args = new ArrayList<>();
        if (!take(")")) {
            do {
                args.add(parseOr());
            } while (take(","));
            expect(")");
        }
        return call(name, args);
    }

    private BigDecimal parseIf() {
        BigDecimal condition = parseOr();
        expect(",");
        BigDecimal result;
        // IF(0, 1/0, 2) is 2: the first branch is only scanned, never divided.
        if (isTrue(condition)) {
            result = parseOr();
            expect(",");
            skipArgument();
        } else {
            skipArgument();
            expect(",");
            result = parseOr();
        }
        expect(")");
        return result;
    }

    private void skipArgument() {
        // Moves pos to the comma or ")" that ends the argument at depth 0, so a nested call inside
        // a branch is passed over whole. At the end of the text it just stops, and the expect that
        // follows fails.
        int depth = 0;
        while (pos < expression.length()) {
            char c = expression.charAt(pos);
            if (depth == 0 && (c == ',' || c == ')')) {
                return;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            pos++;
        }
    }

    private BigDecimal call(String name, List<BigDecimal> args) {
        switch (name) {
            case "IF":
                arity(name, args, 3);
                return isTrue(args.get(0)) ? args.get(1) : args.get(2);
            case "MIN":
            case "MAX":
                if (args.isEmpty()) {
                    throw new IllegalArgumentException(name + " needs at least one value");
                }
                BigDecimal result = args.get(0);
                for (BigDecimal arg : args) {
                    result = "MIN".equals(name) ? result.min(arg) : result.max(arg);
                }
                return result;
            case "ABS":
                arity(name, args, 1);
                return args.get(0).abs();
            case "ROUND":
                if (args.isEmpty() || args.size() > 2) {
                    throw new IllegalArgumentException(name + " takes 1 or 2 values");
                }
                // HALF_UP rounds halves away from zero: ROUND(2.5) is 3, ROUND(-2.5) is -3 and
                // ROUND(10 / 3, 2) is 3.33. A second value is cut to an int.
                return args.get(0).setScale(args.size() > 1 ? args.get(1).intValue() : 0, RoundingMode.HALF_UP);
            case "FLOOR":
                arity(name, args, 1);
                // FLOOR(-1.5) is -2 and CEILING(-1.5) is -1, each rounding toward its own infinity
                // rather than toward zero.
                return args.get(0).setScale(0, RoundingMode.FLOOR);
            case "CEILING":
                arity(name, args, 1);
                return args.get(0).setScale(0, RoundingMode.CEILING);
            case "SQRT":
                arity(name, args, 1);
                // A negative value makes BigDecimal.sqrt throw ArithmeticException.
                return args.get(0).sqrt(MC);
            case "NOT":
                arity(name, args, 1);
                return bool(!isTrue(args.get(0)));
            default:
                throw new IllegalArgumentException("Unknown function '" + name + "' in: " + expression);
        }
    }

    private static void arity(String name, List<BigDecimal> args, int count) {
        if (args.size() != count) {
            throw new IllegalArgumentException(name + " takes " + count + " values");
        }
    }

    private static boolean isTrue(BigDecimal value) {
        // Any non-zero value is true, so -0.5 counts as true in IF, && and ||.
        return value.signum() != 0;
    }

    private static BigDecimal bool(boolean value) {
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private boolean take(String token) {
        // Spaces are skipped before every token, so they may stand between any two tokens.
        skipSpaces();
        if (expression.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!take(token)) {
            throw new IllegalArgumentException("'" + token + "' expected at " + pos + " in: " + expression);
        }
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }
}
