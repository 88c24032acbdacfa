package de.elroren.dhub2;

/**
 * One step of a plan: a tile and its behaviour.
 */
public class PlanNode {
    private final Tile tile;
    private final TileNode node;

    public PlanNode(Tile tile, TileNode node) {
        this.tile = tile;
        this.node = node;
    }

    public Tile getTile() {
        return tile;
    }

    /**
     * Only the context reaches the behaviour, not the tile.
     */
    public void execute(ExecutionContext context) {
        node.execute(context);
    }
}
