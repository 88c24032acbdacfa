package de.elroren.dhub2;

/**
 * Run-time behaviour of a tile type. It keeps no state of its own: per-tile state lives in the
 * context's properties.
 */
@FunctionalInterface
public interface TileNode {
    void execute(ExecutionContext context);
}
