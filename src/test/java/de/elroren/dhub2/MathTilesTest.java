/*
 * Checks that math.add mixes NUMBER and DECIMAL inputs into a DECIMAL result, and that math.div
 * and math.mod treat a zero of either type as division by zero.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class MathTilesTest {
    @Test
    void addDecimalsAndNumbers() {
        TileTestGraph g = new TileTestGraph();
        Tile numbers = g.add("math.add");
        Tile mixed = g.add("math.add");
        g.feed(numbers, "a", ValueType.NUMBER, 2L);
        g.feed(numbers, "b", ValueType.NUMBER, 3L);
        // The first sum, 2 + 3 = 5 as a NUMBER, is linked into mixed; adding DECIMAL 1.25 gives
        // 6.25 and turns the result type into DECIMAL.
        g.link(numbers, "sum", mixed, "a");
        g.feed(mixed, "b", ValueType.DECIMAL, new BigDecimal("1.25"));
        g.run();

        assertEquals(ValueType.DECIMAL, g.out(mixed, "sum").getType());
        // compareTo ignores scale, so 6.25 matches however many decimal places the result has.
        assertEquals(0, new BigDecimal("6.25").compareTo((BigDecimal) g.value(mixed, "sum")));
    }

    @Test
    void divisionByZeroGivesMessageAndNoResult() {
        TileTestGraph g = new TileTestGraph();
        Tile div = g.add("math.div");
        g.feed(div, "a", ValueType.DECIMAL, new BigDecimal("1.5"));
        g.feed(div, "b", ValueType.NUMBER, 0L);
        Tile mod = g.add("math.mod");
        g.feed(mod, "a", ValueType.NUMBER, 5L);
        // Zero given as DECIMAL "0.0" counts as zero just like NUMBER 0 on the divider.
        g.feed(mod, "b", ValueType.DECIMAL, new BigDecimal("0.0"));
        g.run();

        // Division by zero leaves the result port empty rather than writing a value.
        assertNull(g.out(div, "result"));
        assertNull(g.out(mod, "result"));
        assertTrue(g.hasMessage(div, Severity.ERROR, "Division by zero"));
        assertTrue(g.hasMessage(mod, Severity.ERROR, "Division by zero"));
    }
}
