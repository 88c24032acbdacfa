/*
 * Registers the boolean gate behaviours. gate.not inverts "in" onto "out", and each two-input gate
 * reads "a" and "b" through FlowTiles.isTrue, so a missing or non-TRUE input counts as false.
 * Every gate emits only when its output port is writable.
 */
package de.elroren.dhub2;

import java.util.Map;
import java.util.function.BinaryOperator;

/**
 * Behaviours of the tiles TileRegistry registers in its registerGateTiles.
 */
final class GateTiles {
    private GateTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("gate.not", context -> FlowTiles.emit(context, "out",
                new TypedValue(ValueType.BOOLEAN, !FlowTiles.isTrue(context.getInput("in")))));
        gate(nodes, "logic.and", (a, b) -> a && b);
        gate(nodes, "gate.nand", (a, b) -> !(a && b));
        gate(nodes, "gate.or", (a, b) -> a || b);
        gate(nodes, "gate.nor", (a, b) -> !(a || b));
        gate(nodes, "gate.xor", (a, b) -> a ^ b);
        // Equals on the two boxed booleans is true when both inputs agree.
        gate(nodes, "gate.xnor", (a, b) -> a.equals(b));
    }

    private static void gate(Map<String, TileNode> nodes, String id, BinaryOperator<Boolean> operator) {
        nodes.put(id, context -> FlowTiles.emit(context, "result", new TypedValue(ValueType.BOOLEAN,
                operator.apply(FlowTiles.isTrue(context.getInput("a")), FlowTiles.isTrue(context.getInput("b"))))));
    }
}
