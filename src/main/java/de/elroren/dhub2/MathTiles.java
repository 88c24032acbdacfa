/*
 * Registers arithmetic, comparison and number-test tile behaviours under string keys in the map it
 * is given. Each behaviour reads its inputs through decimal and computes in BigDecimal. It writes
 * through write or setOutput, so a NUMBER result becomes a Long only at the last step. Division
 * and modulo first ask divisorIsZero, which logs an error, and the tile then emits nothing.
 */
package de.elroren.dhub2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.IntPredicate;

/**
 * Behaviours of the tiles TileRegistry registers in its registerMathTiles.
 * Results on NUMBER/DECIMAL ports are NUMBER (Long) when both inputs are NUMBER and DECIMAL
 * (BigDecimal) otherwise.
 */
final class MathTiles {
    private MathTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("math.add", context -> arithmetic(context, "sum", BigDecimal::add));
        nodes.put("math.sub", context -> arithmetic(context, "result", BigDecimal::subtract));
        nodes.put("math.mult", context -> arithmetic(context, "result", BigDecimal::multiply));
        // Division yields DECIMAL even for two NUMBER inputs. It is rounded to DECIMAL64 (16
        // significant digits), so a non-terminating quotient such as 1/3 does not throw.
        nodes.put("math.div", context -> {
            if (divisorIsZero(context)) {
                return;
            }
            write(context, "result", ValueType.DECIMAL,
                    decimal(context, "a").divide(decimal(context, "b"), MathContext.DECIMAL64));
        });
        nodes.put("math.mod", context -> {
            if (!divisorIsZero(context)) {
                // remainder keeps the sign of a, so -7 mod 3 gives -1, written as NUMBER when both
                // inputs are NUMBER.
                arithmetic(context, "result", BigDecimal::remainder);
            }
        });
        nodes.put("math.sqrt", context -> {
            BigDecimal value = decimal(context, "value");
            // sqrt throws on a negative operand, so the tile logs instead and emits no result.
            if (value.signum() < 0) {
                context.logMessage(Severity.ERROR, "Square root of a negative number: " + value.toPlainString() + ".");
                return;
            }
            write(context, "result", ValueType.DECIMAL, value.sqrt(MathContext.DECIMAL64));
        });
        // Digit sum of the integer part, e.g. 123.9 gives 6.
        nodes.put("math.cross-sum", context -> {
            long sum = 0;
            // toBigInteger truncates toward zero and abs drops the sign, so -45.7 gives the digits
            // 4 and 5, sum 9.
            for (char digit : decimal(context, "value").toBigInteger().abs().toString().toCharArray()) {
                sum += digit - '0';
            }
            write(context, "sum", ValueType.NUMBER, BigDecimal.valueOf(sum));
        });
        // Only whole numbers can be prime; a fraction such as 7.5 is not.
        nodes.put("math.prime", context -> {
            // stripTrailingZeros gives 7.0 scale 0, so it is tested like 7, while 7.5 keeps scale
            // 1 and is rejected. isProbablePrime(100) errs with probability at most 2^-100.
            BigDecimal value = decimal(context, "value").stripTrailingZeros();
            boolean prime = value.scale() <= 0 && value.signum() > 0 && value.toBigInteger().isProbablePrime(100);
            context.setOutput(context.getTile(), "prime", new TypedValue(ValueType.BOOLEAN, prime));
        });
        // min and max return one operand unchanged, but the type follows arithmetic's rule: min(3,
        // 4.5) is written as DECIMAL 3.
        nodes.put("math.minimum", context -> arithmetic(context, "minimum", BigDecimal::min));
        nodes.put("math.maximum", context -> arithmetic(context, "maximum", BigDecimal::max));
        // compareTo ignores scale, so 2 and 2.00 count as equal.
        nodes.put("math.equals", context -> compare(context, "equal", comparison -> comparison == 0));
        // Because && short-circuits, the equals input is read only when a and b compare equal, and
        // equality passes only if it holds Boolean.TRUE.
        nodes.put("math.smaller-equals", context -> compare(context, "result",
                comparison -> comparison < 0 || comparison == 0 && equalsAllowed(context)));
        nodes.put("math.greater-equals", context -> compare(context, "result",
                comparison -> comparison > 0 || comparison == 0 && equalsAllowed(context)));
        // HALF_UP rounds halves away from zero, so 2.5 gives 3 and -2.5 gives -3. write then needs
        // the result to fit a Long.
        nodes.put("math.round", context -> write(context, "rounded", ValueType.NUMBER,
                decimal(context, "value").setScale(0, RoundingMode.HALF_UP)));
    }

    /**
     * Reads a NUMBER or DECIMAL input as a BigDecimal; Doubles and text are tolerated.
     */
    static BigDecimal decimal(ExecutionContext context, String port) {
        Object value = context.getInput(port).getValue();
        if (value instanceof BigDecimal decimal) {
            return decimal;
        }
        if (value instanceof Long || value instanceof Integer) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 rather than its full
        // binary expansion.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Any other value is parsed as text, and a non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * The result is NUMBER only when both inputs are NUMBER. For example, 2 + 1.5 is DECIMAL 3.5,
     * while 6 * 2 is NUMBER 12.
     */
    private static void arithmetic(ExecutionContext context, String port, BinaryOperator<BigDecimal> operation) {
        boolean numbers = context.getInput("a").getType() == ValueType.NUMBER
                && context.getInput("b").getType() == ValueType.NUMBER;
        write(context, port, numbers ? ValueType.NUMBER : ValueType.DECIMAL,
                operation.apply(decimal(context, "a"), decimal(context, "b")));
    }

    /**
     * signum ignores scale, so both 0 and 0.00 count as zero. A true result means the error is
     * already logged and the caller must write nothing.
     */
    private static boolean divisorIsZero(ExecutionContext context) {
        if (decimal(context, "b").signum() != 0) {
            return false;
        }
        context.logMessage(Severity.ERROR, "Division by zero.");
        return true;
    }

    private static void compare(ExecutionContext context, String port, IntPredicate test) {
        boolean result = test.test(decimal(context, "a").compareTo(decimal(context, "b")));
        context.setOutput(context.getTile(), port, new TypedValue(ValueType.BOOLEAN, result));
    }

    private static boolean equalsAllowed(ExecutionContext context) {
        return Boolean.TRUE.equals(context.getInput("equals").getValue());
    }

    /**
     * A NUMBER result must be whole and fit a Long; longValueExact throws otherwise.
     */
    private static void write(ExecutionContext context, String port, ValueType type, BigDecimal value) {
        // longValueExact throws ArithmeticException on a fraction or on a value beyond Long's
        // range, so a NUMBER product that overflows ends in that exception rather than a wrapped
        // value.
        Object result = type == ValueType.NUMBER ? (Object) value.longValueExact() : value;
        context.setOutput(context.getTile(), port, new TypedValue(type, result));
    }
}
