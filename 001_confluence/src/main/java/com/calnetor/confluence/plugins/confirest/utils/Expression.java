/*
 * Evaluates arithmetic text to a BigDecimal by recursive descent, with one method per precedence
 * level: sum for + and -, product for * / %, power for ^, and unary for signs, parentheses and
 * single operands. Each level calls the next one down, and parentheses call back into sum. All
 * levels move the shared cursor pos through take and skipSpaces. A bare operand is first looked up
 * by name in the working context of the loader's page (page 0 without a loader); otherwise it is
 * parsed as a number.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/**
 * An arithmetic expression over numbers, as left after [entry.x] values are filled in: + - * / %
 * and ^ (integer powers), unary minus and parentheses. A name such as _today or _now stands for
 * that value of the working context of the loader's page.
 */
public class Expression {
    private final String expression;
    private final RegEntryHelperLoader loader;
    /**
     * Index of the next unread character. eval resets it, so the same instance can be evaluated
     * again.
     */
    private int pos;

    public Expression(String expression, RegEntryHelperLoader loader) {
        this.expression = expression == null ? "" : expression;
        this.loader = loader;
    }

    /**
     * The value in plain notation, e.g. "(2+3)*1.5" gives 7.5. Text that is no valid expression
     * throws IllegalArgumentException.
     */
    public Object eval() {
        pos = 0;
        BigDecimal value = sum();
        skipSpaces();
        if (pos < expression.length()) {
            throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' in expression: " + expression);
        }
        // Stripping trailing zeros and reparsing the plain string gives a value without exponent
        // notation: 7.50 becomes 7.5, and 1E+2 becomes 100.
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (true) {
            if (take('+')) {
                value = value.add(product());
            } else if (take('-')) {
                value = value.subtract(product());
            } else {
                return value;
            }
        }
    }

    private BigDecimal product() {
        BigDecimal value = power();
        while (true) {
            if (take('*')) {
                value = value.multiply(power());
            } else if (take('/')) {
                // Division is rounded to 16 significant digits, so 1/3 gives 0.3333333333333333. A
                // zero divisor throws ArithmeticException.
                value = value.divide(power(), MathContext.DECIMAL64);
            } else if (take('%')) {
                // BigDecimal.remainder keeps the sign of the dividend, so -7%3 gives -1.
                value = value.remainder(power());
            } else {
                return value;
            }
        }
    }

    private BigDecimal power() {
        BigDecimal value = unary();
        // The exponent is parsed by calling power again, so ^ groups to the right: 2^3^2 is 2^9 =
        // 512. Signs bind tighter than ^, so -2^2 is (-2)^2 = 4. intValueExact throws
        // ArithmeticException for a fractional exponent.
        return take('^') ? value.pow(power().intValueExact(), MathContext.DECIMAL64) : value;
    }

    private BigDecimal unary() {
        if (take('-')) {
            return unary().negate();
        }
        if (take('+')) {
            return unary();
        }
        if (take('(')) {
            BigDecimal value = sum();
            if (!take(')')) {
                throw new IllegalArgumentException("Missing ')' in expression: " + expression);
            }
            return value;
        }
        skipSpaces();
        int start = pos;
        while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '.' || expression.charAt(pos) == '_')) {
            pos++;
        }
        String token = expression.substring(start, pos);
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Number expected at position " + start + " in expression: " + expression);
        }
        Map<String, String> context = ValueFinder.getWorkingContext(loader == null ? 0 : loader.getPageId());
        // A token that is neither a context name nor a number makes the BigDecimal constructor
        // throw NumberFormatException, which is an IllegalArgumentException.
        return new BigDecimal(context.containsKey(token) ? context.get(token) : token);
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < expression.length() && expression.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }
}
